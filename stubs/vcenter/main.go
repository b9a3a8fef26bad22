// Stand-in for VMware vCenter Server, for tests and tries only: it serves the vCenter simulator
// of govmomi (Debian's golang-github-vmware-govmomi-dev) on https, so the probe logs in and reads
// the inventory, events and performance counters over the real SOAP API. It is not vCenter.
package main

import (
	"bytes"
	"crypto/tls"
	"flag"
	"fmt"
	"log"
	"net/http"
	"net/url"
	"os"
	"os/signal"
	"reflect"
	"regexp"
	"strings"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/vpx"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/types"
)

// Elements of vSphere 6.5 and later that the probe's vSphere 6.0 client refuses; they are
// cleared in the model before it is served.
var newerFields = map[string]bool{
	"vStorageObjectManager": true, "healthUpdateManager": true, "failoverClusterConfigurator": true,
	"failoverClusterManager": true, "guestCustomizationManager": true, "hostSpecManager": true,
	"siteInfoManager": true, "storageQueryManager": true, "tenantManager": true, "cryptoManager": true,
	"deploymentInfo": true, "graphicsConfig": true, "ioFilterInfo": true, "scsiDiskType": true,
}

// a pointer already walked: the address with its type, as a struct and its first field share one
type walked struct {
	address uintptr
	kind    reflect.Type
}

// clear walks the model from v: it zeroes the newer fields and gives every reference to a
// distributed switch VMware's type.
func clear(v reflect.Value, seen map[walked]bool) {
	switch v.Kind() {
	case reflect.Ptr:
		if v.IsNil() || seen[walked{v.Pointer(), v.Type()}] {
			return
		}
		seen[walked{v.Pointer(), v.Type()}] = true
		clear(v.Elem(), seen)
	case reflect.Interface:
		if !v.IsNil() {
			clear(v.Elem(), seen)
		}
	case reflect.Slice:
		for i := 0; i < v.Len(); i++ {
			clear(v.Index(i), seen)
		}
	case reflect.Struct:
		if v.Type() == reflect.TypeOf(types.ManagedObjectReference{}) && v.CanSet() && v.Field(0).String() == "DistributedVirtualSwitch" {
			v.Field(0).SetString("VmwareDistributedVirtualSwitch")
		}
		for i := 0; i < v.NumField(); i++ {
			field := v.Type().Field(i)
			name := strings.Split(field.Tag.Get("xml"), ",")[0]
			if newerFields[name] && v.Field(i).CanSet() {
				v.Field(i).Set(reflect.Zero(field.Type))
			} else if field.IsExported() {
				clear(v.Field(i), seen)
			}
		}
	}
}

// The simulator writes a reference held in an xsd:anyType value as
// <val xsi:type="ManagedObjectReference" type="Folder">; the probe's client takes the first
// attribute named type as the reference's type, as a real vCenter writes type first. So the two
// change places in every answer.
var referenceType = regexp.MustCompile(`([\w-]+:type="ManagedObjectReference") (type="[^"]*")`)

// Asked for the instance "*", the simulator echoes "*" in its perf answer and leaves out the
// samples of a counter it has no data for, where vCenter answers the aggregate under the instance
// "" with a value for every sample: the answer is mended so, with 0 for the missing samples.
var anyInstance = regexp.MustCompile(`<instance>\*</instance>`)
var entityMetric = regexp.MustCompile(`<returnval[^>]*"PerfEntityMetric">.*?</returnval>`)

func vcenterAnswer(body []byte) []byte {
	body = referenceType.ReplaceAll(body, []byte("$2 $1"))
	body = anyInstance.ReplaceAll(body, []byte("<instance></instance>"))
	return entityMetric.ReplaceAllFunc(body, func(metric []byte) []byte {
		zeros := strings.Repeat("<value>0</value>", bytes.Count(metric, []byte("<sampleInfo>")))
		return bytes.ReplaceAll(metric, []byte("</id></value>"), []byte("</id>"+zeros+"</value>"))
	})
}

type bufferedWriter struct {
	http.ResponseWriter
	body bytes.Buffer
	code int
}

func (b *bufferedWriter) Write(p []byte) (int, error) { return b.body.Write(p) }
func (b *bufferedWriter) WriteHeader(code int)        { b.code = code }

func main() {
	listen := os.Getenv("VCENTER_LISTEN")
	if listen == "" {
		listen = "127.0.0.1:8989"
	}
	flag.StringVar(&listen, "listen", listen, "host:port to serve on")
	flag.Parse()

	// vCenter keeps the counters of a standalone host's compute resource as of a cluster; the
	// simulator has none for that type and fails a query that names one
	vpx.MetricData["ComputeResource"] = vpx.ClusterMetricData

	model := simulator.VPX()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	// What a vCenter has and the simulator leaves out: a host's resource settings, network
	// configuration and advanced options, a VMFS datastore on the hosts' disk, and a distributed switch of VMware's type
	// (the simulator's, registered anew under that type).
	unlimited, none := int64(-1), int64(0)
	allocation := &types.ResourceAllocationInfo{Limit: &unlimited, Reservation: &none}
	for _, e := range simulator.Map.All("HostSystem") {
		host := e.(*simulator.HostSystem)
		host.SystemResources = &types.HostSystemResourceInfo{Key: "host/system",
			Config: &types.ResourceConfigSpec{CpuAllocation: *allocation, MemoryAllocation: *allocation}}
		network := simulator.Map.Get(*host.ConfigManager.NetworkSystem).(*simulator.HostNetworkSystem)
		config := &types.HostNetworkConfig{}
		for _, vswitch := range network.NetworkInfo.Vswitch {
			spec := vswitch.Spec
			config.Vswitch = append(config.Vswitch, types.HostVirtualSwitchConfig{Name: vswitch.Name, Spec: &spec})
		}
		for _, portgroup := range network.NetworkInfo.Portgroup {
			spec := portgroup.Spec
			config.Portgroup = append(config.Portgroup, types.HostPortGroupConfig{Spec: &spec})
		}
		for _, pnic := range host.Config.Network.Pnic {
			config.Pnic = append(config.Pnic, types.PhysicalNicConfig{Device: pnic.Device, Spec: pnic.Spec})
		}
		network.NetworkConfig = config
		for _, key := range []string{"DataMover.HardwareAcceleratedMove", "DataMover.HardwareAcceleratedInit", "VMFS3.HardwareAcceleratedLocking"} {
			host.Config.Option = append(host.Config.Option, &types.OptionValue{Key: key, Value: int32(1)})
		}
	}
	for _, e := range simulator.Map.All("Datastore") {
		ds := e.(*simulator.Datastore)
		info := ds.Info.GetDatastoreInfo()
		ds.Info = &types.VmfsDatastoreInfo{DatastoreInfo: *info, Vmfs: &types.HostVmfsVolume{
			HostFileSystemVolume: types.HostFileSystemVolume{Type: "VMFS", Name: info.Name, Capacity: ds.Summary.Capacity},
			BlockSizeMb:          1, MajorVersion: 6, Version: "6.81", Uuid: ds.Self.Value,
			Extent: []types.HostScsiDiskPartition{{DiskName: "mpx.vmhba0:C0:T0:L0", Partition: 1}}}}
		ds.Summary.Type = "VMFS"
	}
	for _, e := range simulator.Map.All("DistributedVirtualSwitch") {
		simulator.Map.Remove(e.Reference())
		dvs := e.(*simulator.DistributedVirtualSwitch)
		dvs.Self.Type = "VmwareDistributedVirtualSwitch"
		// its member hosts as vCenter lists them: vmnic1 is the uplink of each but the first,
		// which has none assigned
		config := dvs.Config.GetDVSConfigInfo()
		for i := range dvs.Summary.HostMember {
			backing := &types.DistributedVirtualSwitchHostMemberPnicBacking{}
			if i > 0 {
				backing.PnicSpec = []types.DistributedVirtualSwitchHostMemberPnicSpec{{PnicDevice: "vmnic1"}}
			}
			config.Host = append(config.Host, types.DistributedVirtualSwitchHostMember{Status: "up",
				Config: types.DistributedVirtualSwitchHostMemberConfigInfo{Host: &dvs.Summary.HostMember[i], Backing: backing}})
		}
		simulator.Map.Put(e)
	}
	seen := map[walked]bool{}
	for _, e := range simulator.Map.All("") {
		clear(reflect.ValueOf(e), seen)
	}
	clear(reflect.ValueOf(simulator.Map.Get(vim25.ServiceInstance)), seen)

	model.Service.Listen = &url.URL{Host: listen, User: url.UserPassword("user", "pass")}
	model.Service.TLS = new(tls.Config)
	server := model.Service.NewServer()
	handler := server.Config.Handler
	server.Config.Handler = http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		b := &bufferedWriter{ResponseWriter: w, code: http.StatusOK}
		handler.ServeHTTP(b, r)
		w.Header().Del("Content-Length")
		w.WriteHeader(b.code)
		w.Write(vcenterAnswer(b.body.Bytes()))
	})
	fmt.Println("vCenter stand-in serving", server.URL.String())

	stop := make(chan os.Signal, 1)
	signal.Notify(stop, os.Interrupt, syscall.SIGTERM)
	<-stop
	server.Close()
	model.Remove()
}
