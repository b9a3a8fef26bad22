import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostDiskDimensionsLba;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ScsiLunDurableName;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryDumperTest {

	@TempDir
	Path root;

	@Test
	void dumpRootWritesARecordOfEveryKindWithItsRelations() throws Exception {
		DumpUtil settings = StandIn.settings(root);
		VcenterSession session = StandIn.connect(settings).getSession();
		// two child pools of the cluster's root pool, named after this test's folder
		ManagedObjectReference rootPool = session.getService().findByInventoryPath(session.getServiceContent().getSearchIndex(), "DC0/host/DC0_C0/Resources");
		ResourceAllocationInfo allocation = new ResourceAllocationInfo();
		allocation.setReservation(0L);
		allocation.setLimit(-1L);
		allocation.setExpandableReservation(true);
		allocation.setShares(new SharesInfo());
		allocation.getShares().setLevel(SharesLevel.normal);
		ResourceConfigSpec spec = new ResourceConfigSpec();
		spec.setCpuAllocation(allocation);
		spec.setMemoryAllocation(allocation);
		session.getService().createResourcePool(rootPool, root.getFileName() + "-1", spec);
		ManagedObjectReference secondPool = session.getService().createResourcePool(rootPool, root.getFileName() + "-2", spec);
		InventoryDumper dumper = new InventoryDumper(session.getService().currentTime(session.getServiceInstanceRef()).getTimeZone(), "Site1",
				settings.getPerfConfigVal("VcenterServer", ""));
		StringWriter out = new StringWriter();
		BufferedWriter file = new BufferedWriter(out);
		dumper.dumpRoot(session.getServiceContent().getRootFolder(), session.getService(), session.getServiceContent(), file);
		file.close();

		// record id -> its relations
		HashMap<String, List<String>> records = new HashMap<String, List<String>>();
		List<String> ids = new ArrayList<String>();
		String current = null;
		for (String line : out.toString().split("\n")) {
			assertFalse(line.indexOf("R:", 1) >= 0, line);
			if (line.startsWith("R:") || line.startsWith("O:")) {
				ids.add(line.substring(2));
			}
			if (line.startsWith("R:")) {
				current = line.substring(2);
				records.put(current, new ArrayList<String>());
			} else if (line.startsWith("r:")) {
				for (String related : line.substring(2).split(",")) {
					records.get(current).add(related.trim());
				}
			}
		}
		String[] kinds = { "vc", "dc", "ccr", "cr", "h", "cpu", "disk", "vs", "pg", "pn", "rp", "vm", "vcpu", "vn", "vdisk", "dspart", "ds", "dvs", "dvpg" };
		String[] owners = { null, "vc", "dc", "dc", "c?cr", "h", "h", "h", "h", "h", "c?cr", "ds", "vm", "vm", "vm", "vm", "h", "dc", "dvs" };
		for (int k = 0; k < kinds.length; k++) {
			boolean found = false;
			for (String id : records.keySet()) {
				String owner = owners[k];
				if (id.startsWith(kinds[k] + "#Site1_127.0.0.1:8989_")) {
					found = true;
					if (owner != null) {
						assertTrue(records.get(id).stream().anyMatch(r -> r.matches(owner + "#.*")), id + " relates to no " + owner);
					}
				}
			}
			assertTrue(found, "no " + kinds[k] + " record");
		}
		// the second child pool's parent is the root pool, though the first one's walk came between
		String pool = "rp#Site1_127.0.0.1:8989_";
		assertTrue(records.get(pool + secondPool).contains(pool + rootPool), records.get(pool + secondPool).toString());
		// the distributed switch relates to the uplinks of its hosts, past the one that has none
		assertTrue(records.keySet().stream().anyMatch(id -> id.startsWith("dvs#") && records.get(id).stream().anyMatch(r -> r.startsWith("pn#"))));
		// every relation names a record, but for base disks, which only snapshots write
		for (String id : records.keySet()) {
			for (String related : records.get(id)) {
				assertTrue(related.isEmpty() || related.startsWith("basevdisk#") || ids.contains(related), id + " -> " + related);
			}
		}
	}

	/**
	 * The array-side id that dumpHostDisks appends to a disk's relations, from the disk's INQUIRY
	 * data and alternate names (hex as the dumper writes it).
	 */
	private static String arrayId(String vendor, String model, String inquiry, String serial, String naa) throws Exception {
		HostScsiDisk disk = new HostScsiDisk();
		disk.setCanonicalName("naa.1");
		disk.setUuid("0200");
		disk.setVendor(vendor);
		disk.setModel(model);
		disk.setStandardInquiry(bytes(inquiry));
		disk.setCapacity(new HostDiskDimensionsLba());
		disk.setAlternateName(new ScsiLunDurableName[] { name("SERIALNUM", serial), name("NAA", naa) });
		HostStorageDeviceInfo storage = new HostStorageDeviceInfo();
		storage.setScsiLun(new ScsiLun[] { disk });
		HostConfigInfo config = new HostConfigInfo();
		config.setStorageDevice(storage);
		DynamicProperty property = new DynamicProperty();
		property.setName("config");
		property.setVal(config);
		ObjectContent oc = new ObjectContent();
		oc.setPropSet(new DynamicProperty[] { property });
		ManagedObjectReference host = new ManagedObjectReference();
		host.setType("HostSystem");
		host.set_value("host-1");

		StringWriter out = new StringWriter();
		BufferedWriter file = new BufferedWriter(out);
		new InventoryDumper(TimeZone.getDefault(), "S", "vc").dumpHostDisks(oc, host, file);
		file.close();
		String relations = out.toString().substring(out.toString().indexOf("r:")).trim();
		return relations.substring(relations.indexOf(',') + 1);
	}

	private static ScsiLunDurableName name(String namespace, String hex) {
		ScsiLunDurableName name = new ScsiLunDurableName();
		name.setNamespace(namespace);
		name.setData(bytes(hex));
		return name;
	}

	private static byte[] bytes(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	private static String ascii(String text) {
		return HexFormat.of().formatHex(text.getBytes(StandardCharsets.US_ASCII));
	}

	// INQUIRY: 8 bytes of header, vendor (8), product (16), revision (4)
	private static String inquiry(String vendor, String product, String revision) {
		return "0000050200000000" + ascii(String.format("%-8s%-16s%-4s", vendor, product, revision));
	}

	// VPD 80h page: header, then the serial
	private static final String SERIAL = "00800004" + ascii("4A2B");

	// one NAA designation descriptor: header (type 3, length), then the designator
	private static String naa(String designator) {
		return "0103" + "00" + String.format("%02x", designator.length() / 2) + designator;
	}

	@Test
	void theArrayIdFollowsTheArrayFamily() throws Exception {
		// NAA 6: company 0060e8, array 000012345 (74565), LU 00000000000001a2
		String naa6Lu = naa("60060e8000012345" + "00000000000001a2");
		assertEquals("raidLdev#74565-00:01:a2", arrayId("HITACHI", "OPEN-V", inquiry("HITACHI", "OPEN-V", "7004"), SERIAL, naa6Lu));
		assertEquals("dfLU#74565-418", arrayId("HITACHI", "DF600F", inquiry("HITACHI", "DF600F", "0000"), SERIAL, naa6Lu));
		assertEquals("SmisVol#74565-1a2", arrayId("EMC", "SYMMETRIX", inquiry("EMC", "SYMMETRIX", "5876"), SERIAL, naa6Lu));
		// NAA 5 names no LU: the designator itself, past its header
		assertEquals("SmisVol#5000c50012345678", arrayId("EMC", "SYMMETRIX", inquiry("EMC", "SYMMETRIX", "5876"), SERIAL, naa("5000c50012345678")));
	}

	@Test
	void diskIdentityReadsTheScsiLayouts() {
		String naa6 = naa("60060e8000012345" + "0000000000000000");
		DiskIdentity identity = new DiskIdentity(inquiry("HITACHI", "OPEN-V", "7303"), SERIAL, naa("5000c50012345678") + naa6);
		assertTrue(identity.isValid());
		assertEquals("HUS-VM", identity.arrayModel());
		// the first NAA designator wins: NAA 5, array 012345678 (hex), no LU
		assertEquals("305419896", identity.arraySerial());
		assertEquals("", identity.lunId());
		assertEquals("USP/USP-V/VSP", new DiskIdentity(inquiry("HITACHI", "OPEN-3", "6005"), SERIAL, naa6).arrayModel());
		// a serial without its page header is read as it is; a LU of zero is "0"
		assertEquals("0", new DiskIdentity(inquiry("HITACHI", "OPEN-V", "7004"), ascii("4A2B"), naa6).lunId());
		// designators other than NAA (type 1, T10 vendor id) are passed over
		assertEquals("74565", new DiskIdentity(inquiry("A", "B", "C"), SERIAL, "01010004" + ascii("ABCD") + naa6).arraySerial());
		// not valid: a short INQUIRY, no serial, no NAA designator, or data that is not hex
		assertFalse(new DiskIdentity("00", SERIAL, naa6).isValid());
		assertFalse(new DiskIdentity(inquiry("A", "B", "C"), "", naa6).isValid());
		assertFalse(new DiskIdentity(inquiry("A", "B", "C"), SERIAL, "01010004" + ascii("ABCD")).isValid());
		assertFalse(new DiskIdentity(inquiry("A", "B", "C"), SERIAL, "zz").isValid());
	}
}
