/**
 * Signatures that open each line of a performance counter file. They are the prefixes that
 * InventoryDumper puts before '#' in its record ids, so a perf line joins its inventory record.
 */
public class PerfResourceNames {

	public static String hostSignature() {
		return "h";
	}

	public static String hostCpuSignature() {
		return "cpu";
	}

	public static String hostDiskSignature() {
		return "disk";
	}

	public static String hostNetSignature() {
		return "pn";
	}

	public static String storageAdapterSignature() {
		return "hba";
	}

	public static String vmSignature() {
		return "vm";
	}

	public static String vmCpuSignature() {
		return "vcpu";
	}

	public static String vmDiskSignature() {
		return "vdisk";
	}

	public static String vmNetSignature() {
		return "vn";
	}

	public static String dsPartSignature() {
		return "dspart";
	}

	public static String resourcePoolSignature() {
		return "rp";
	}

	public static String computeResourceSignature() {
		return "cr";
	}

	public static String clusterComputeSignature() {
		return "ccr";
	}
}
