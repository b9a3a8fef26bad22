/**
 * Receiver of a probe's events, handed to the perf collector by the start; the collector keeps
 * none of them yet.
 */
public class ProbeEventSink {
}
