import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Time stamps, stack traces and zipping for the collectors, and, as an instance, the perf context:
 * the settings file (Java properties) that the probe is started with.
 */
public class DumpUtil {

	private static final HashMap<String, String> resourceNames = new HashMap<String, String>();
	static {
		resourceNames.put(PerfResourceNames.hostSignature(), "Host");
		resourceNames.put(PerfResourceNames.hostCpuSignature(), "HostCpu");
		resourceNames.put(PerfResourceNames.hostDiskSignature(), "HostDisk");
		resourceNames.put(PerfResourceNames.hostNetSignature(), "HostNic");
		resourceNames.put(PerfResourceNames.storageAdapterSignature(), "StorageAdapter");
		resourceNames.put(PerfResourceNames.vmSignature(), "VirtualMachine");
		resourceNames.put(PerfResourceNames.vmCpuSignature(), "VmCpu");
		resourceNames.put(PerfResourceNames.vmDiskSignature(), "VmDisk");
		resourceNames.put(PerfResourceNames.vmNetSignature(), "VmNic");
		resourceNames.put(PerfResourceNames.dsPartSignature(), "DatastorePart");
		resourceNames.put(PerfResourceNames.resourcePoolSignature(), "ResourcePool");
		resourceNames.put(PerfResourceNames.computeResourceSignature(), "ComputeResource");
		resourceNames.put(PerfResourceNames.clusterComputeSignature(), "Cluster");
	}

	private Properties settings = new Properties();

	public DumpUtil(String settingsFile) throws IOException {
		InputStream in = new FileInputStream(settingsFile);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
	}

	public String getPerfConfigVal(String key, String defaultValue) {
		String value = settings.getProperty(key);
		return FileUtils.isEmpty(value) ? defaultValue : value.trim();
	}

	// folder that holds the counter files of one kind of resource
	public String getResourceName(String signature) {
		String name = resourceNames.get(signature);
		return name == null ? signature : name;
	}

	// id that names a counter's file: the counter's group and name, e.g. cpuUsage
	public String getAttrId(String counterName) {
		return counterName;
	}

	// the calendar's instant in its own time zone, e.g. 20260801_134502
	public static String getTime(Calendar calendar) {
		return format("yyyyMMdd_HHmmss", calendar.getTimeZone(), calendar);
	}

	public static String getTime(TimeZone timeZone) {
		return format("yyyyMMdd_HHmmss", timeZone, Calendar.getInstance());
	}

	public static String getYMD(Calendar calendar) {
		return format("yyyyMMdd", calendar.getTimeZone(), calendar);
	}

	private static String format(String pattern, TimeZone timeZone, Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(timeZone);
		return sdf.format(calendar.getTime());
	}

	public static String getStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Zips the files of folder into zipFile, with paths relative to folder; recursive takes the
	 * files of its sub-folders too.
	 */
	public static void zipDirectory(String zipFile, String folder, boolean recursive) throws IOException {
		File root = new File(folder);
		if (!root.isDirectory()) {
			throw new IOException("not a folder: " + folder);
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			addToZip(zip, root, "", recursive);
		} finally {
			zip.close();
		}
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix, boolean recursive) throws IOException {
		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (recursive) {
					addToZip(zip, files[i], prefix + files[i].getName() + "/", true);
				}
			} else {
				zip.putNextEntry(new ZipEntry(prefix + files[i].getName()));
				Files.copy(files[i].toPath(), zip);
				zip.closeEntry();
			}
		}
	}
}
