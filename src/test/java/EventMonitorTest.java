/*
 * Exercises EventMonitor.monitorEvents on a server reached through the settings from StandIn, with
 * files in a fresh temporary root. Each test gets a new monitor on a connection of its own, plus a
 * second session used to read entities, power vm-60 off and on, and post events. The tests expect
 * a run with skip set to write nothing, and a later run without skip to write the events that
 * followed. They check the file's header, the record line before each event message, repeat runs,
 * a failed reconnect and a wrong password.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.Event;
import com.vmware.vim25.HostEventArgument;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VMFSDatastoreCreatedEvent;
import com.vmware.vim25.VmEventArgument;
import com.vmware.vim25.VmReconfiguredEvent;
import com.vmware.vim25.VmResourcePoolMovedEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event runs as the start makes them: a monitor on a connection of its own, reading the
 * inventory of the events through a connection that stays logged in.
 */
class EventMonitorTest {

	@TempDir
	Path root;

	private VcenterSession inventory;
	private VcenterConnection connection;
	private EventMonitor monitor;
	private ManagedObjectReference vm;

	/**
	 * Both connections come from the same settings; the monitor owns the second, and the reconnect
	 * test edits that connection's options.
	 */
	@BeforeEach
	void connect() throws Exception {
		DumpUtil settings = StandIn.settings(root);
		inventory = StandIn.connect(settings).getSession();
		connection = StandIn.connect(settings);
		monitor = new EventMonitor(connection, "Site1", "127.0.0.1:8989", "10", 10);
		vm = new ManagedObjectReference();
		vm.setType("VirtualMachine");
		vm.set_value("vm-60");
	}

	/**
	 * Entity reads go through the inventory session, which stays logged in even while the
	 * monitor's own connection reconnects.
	 */
	private void run(File file, boolean skip) throws Exception {
		monitor.monitorEvents(file.getPath(), skip, inventory.getService(), inventory.getServiceContent(), true);
	}

	/**
	 * Power operations through the inventory session generate the stopping, powered-off and
	 * powered-on events that the assertions look for.
	 */
	private void powerOffAndOn() throws Exception {
		inventory.getService().powerOffVM_Task(vm);
		inventory.getService().powerOnVM_Task(vm, null);
	}

	@Test
	void aRunWritesTheEventsAfterTheMarkerOldestFirst() throws Exception {
		File events = root.resolve("events.csv").toFile();
		// A skip run sets the starting point without creating the file.
		run(events, true);
		assertFalse(events.exists());
		powerOffAndOn();
		run(events, false);

		List<String> lines = Files.readAllLines(events.toPath());
		// Seven header lines between %meta markers; the probe id is the site and server joined by
		// "_".
		assertEquals(List.of("%meta", "probe_id:Site1_127.0.0.1:8989", "probe_type:VMWare", "probe_site:Site1", "probe_server:127.0.0.1:8989",
				"probe_version:10", "%meta"), lines.subList(0, 7));
		String record = "R:vm#Site1_127.0.0.1:8989_VirtualMachine:vm-60";
		// VmStopping is only reported; VmPoweredOff and VmPoweredOn load the VM anew
		int stopping = lines.indexOf("$:VmStopping  DC0_H0_VM1 on host DC0_H0 in DC0 is stopping");
		int off = lines.indexOf("$:VmPoweredOffEvent DC0_H0_VM1 on DC0_H0 in DC0 is powered off");
		int on = lines.indexOf("$:VmPoweredOnEvent DC0_H0_VM1 on DC0_H0 in DC0 is powered on");
		// nothing from before the marker: the first record is the first event after it
		assertEquals(9, stopping);
		assertTrue(lines.get(7).startsWith("t:") && lines.get(8).equals(record), lines.toString());
		assertTrue(stopping < off && off < on, lines.toString());
		// Each event message sits right after its entity's record, with that entity's attribute
		// lines following it.
		assertEquals(record, lines.get(off - 1));
		assertEquals("a:name=DC0_H0_VM1", lines.get(off + 1));
		assertTrue(lines.contains("R:vcpu#Site1_127.0.0.1:8989_VirtualMachine:vm-60^0"));

		// a run with nothing new leaves the file as it was
		long size = events.length();
		run(events, false);
		assertEquals(size, events.length());
	}

	@Test
	void skippingMovesTheMarkerAndWritesNothing() throws Exception {
		File events = root.resolve("events.csv").toFile();
		// Two skip runs around the power events leave nothing pending, so the third run writes no
		// file either.
		run(events, true);
		powerOffAndOn();
		run(events, true);
		assertFalse(events.exists());
		run(events, false);
		assertFalse(events.exists());
	}

	@Test
	void withNoMarkerARunWritesTheWholePage() throws Exception {
		File events = root.resolve("events.csv").toFile();
		powerOffAndOn();
		run(events, false);
		// the stand-in's page, its 10 newest events, holds these four
		assertTrue(Files.readAllLines(events.toPath()).contains("$:VmPoweredOnEvent DC0_H0_VM1 on DC0_H0 in DC0 is powered on"));
	}

	@Test
	void aRunThatCannotReconnectKeepsTheMarker() throws Exception {
		File events = root.resolve("events.csv").toFile();
		run(events, true);
		powerOffAndOn();
		run(events, false);
		long size = events.length();
		// Reflection swaps the password inside the monitor's connection, so its next reconnect
		// fails; the field name must match VcenterConnection's options field.
		Field field = VcenterConnection.class.getDeclaredField("options");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		HashMap<String, String> options = (HashMap<String, String>) field.get(connection);
		String password = options.put("password", "wrong");
		// The failing run is expected to throw nothing out of monitorEvents and to leave both the
		// file and the marker unchanged.
		run(events, false);
		options.put("password", password);
		// nothing new since the marker, and nothing written again
		run(events, false);
		assertEquals(size, events.length());
	}

	private static ManagedObjectReference reference(String type, String value) {
		ManagedObjectReference reference = new ManagedObjectReference();
		reference.setType(type);
		reference.set_value(value);
		return reference;
	}

	private static VmEventArgument vmArgument(String value) {
		VmEventArgument argument = new VmEventArgument();
		argument.setName(value);
		argument.setVm(reference("VirtualMachine", value));
		return argument;
	}

	/**
	 * Searches from index 1, so a message on the first line has no record before it. Returns null
	 * when the message is absent, which makes the assertion fail with the lines shown.
	 */
	private static String recordBefore(List<String> lines, String message) {
		for (int i = 1; i < lines.size(); i++) {
			if (lines.get(i).startsWith(message)) {
				return lines.get(i - 1);
			}
		}
		return null;
	}

	@Test
	void eachEventLoadsItsOwnEntityAndAMissingOneSkipsOnlyItsEvent() throws Exception {
		File events = root.resolve("events.csv").toFile();
		run(events, true);
		// a VM removed since: nothing to load
		VmReconfiguredEvent gone = new VmReconfiguredEvent();
		gone.setVm(vmArgument("vm-999"));
		// a VM event whose name holds a resource pool event's
		VmResourcePoolMovedEvent moved = new VmResourcePoolMovedEvent();
		moved.setVm(vmArgument("vm-60"));
		moved.setFullFormattedMessage("DC0_H0_VM1 moved from Resources to P1");
		// a datastore event of a host, which is a host event
		VMFSDatastoreCreatedEvent created = new VMFSDatastoreCreatedEvent();
		HostEventArgument host = new HostEventArgument();
		host.setName("DC0_H0");
		host.setHost(reference("HostSystem", "host-21"));
		created.setHost(host);
		created.setFullFormattedMessage("Created VMFS datastore ds1 on DC0_H0");
		// The three events are posted through the event manager, so the next run sees them as new.
		for (Event event : new Event[] { gone, moved, created }) {
			inventory.getService().postEvent(inventory.getServiceContent().getEventManager(), event, null);
		}
		run(events, false);

		List<String> lines = Files.readAllLines(events.toPath());
		// The moved event's record is its VM's even though its message names pools; the datastore
		// event's record is the host's, with the h prefix.
		assertEquals("R:vm#Site1_127.0.0.1:8989_VirtualMachine:vm-60", recordBefore(lines, "$:VmResourcePoolMovedEvent "), lines.toString());
		assertEquals("R:h#Site1_127.0.0.1:8989_HostSystem:host-21", recordBefore(lines, "$:VMFSDatastoreCreatedEvent "), lines.toString());
	}

	@Test
	void aWrongPasswordEndsInAnException() throws Exception {
		// StandIn.connect with the password "wrong" must throw; any Exception type passes.
		assertThrows(Exception.class, () -> StandIn.connect(StandIn.settings(root), "wrong"));
	}
}
