#!/usr/bin/env bash
# Runs a command with the vCenter stand-in (main.go beside this script, govmomi's simulator) up:
# installs Debian's Go and govmomi when they are missing, builds and starts the stand-in, waits
# until it answers, runs the command, stops the stand-in and exits with the command's status.
# Usage: stubs/vcenter/with-vcenter.sh COMMAND [ARGS...]   (VCENTER_LISTEN, default 127.0.0.1:8989)
set -u
here=$(cd "$(dirname "$0")" && pwd)
export VCENTER_LISTEN=${VCENTER_LISTEN:-127.0.0.1:8989}
if ! command -v go >/dev/null || [ ! -d /usr/share/gocode/src/github.com/vmware/govmomi/simulator ]; then
	apt-get update -qq && apt-get install -y -qq golang-go golang-github-vmware-govmomi-dev >/dev/null || exit 1
fi
build=$(mktemp -d)
bin=$build/vcenter-stand-in
# govmomi 0.24's simulator fills a new event collector's page walking away from the newest
# events: it is built with that walk turned, so the page holds the newest events, newest first,
# as vCenter's does
events=/usr/share/gocode/src/github.com/vmware/govmomi/simulator/event_manager.go
sed -e 's/mpage = mpage.Prev()/mpage = mpage.Next()/' -e 's/page = page.Prev()/page = page.Next()/' "$events" > "$build/event_manager.go"
printf '{"Replace":{"%s":"%s"}}' "$events" "$build/event_manager.go" > "$build/overlay.json"
(cd "$here" && GOPATH=/usr/share/gocode GO111MODULE=off GOCACHE=${GOCACHE:-/tmp/vcenter-stand-in-cache} go build -overlay "$build/overlay.json" -o "$bin" .) || exit 1
"$bin" &
pid=$!
for i in $(seq 1 60); do
	(exec 3<>"/dev/tcp/${VCENTER_LISTEN%:*}/${VCENTER_LISTEN##*:}") 2>/dev/null && break
	kill -0 "$pid" 2>/dev/null || { echo "vCenter stand-in did not start" >&2; exit 1; }
	sleep 0.5
done
"$@"
status=$?
kill "$pid"
wait "$pid" 2>/dev/null
exit $status
