/*
 * Tests PerfCounterCollector against the settings StandIn builds: a run halted by the licence
 * check, one or two collection cycles driven through the private doRealtime, and the private value
 * writers. The collector helper uses reflection to set the connection and start the spec-builder
 * thread, then waits for querySpecs. entry decrypts an output file with AES/CBC, using key and IV
 * hex from AppProperties, and reads one zip entry's lines. method, get and set open private
 * members of PerfCounterCollector by reflection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.core.AppProperties;
import com.cs.core.probe.conf.ProbeConfig;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfStatsType;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerfCounterCollectorTest {

	@TempDir
	Path root;

	@Test
	void runStopsAtTheLicenceCheckAndWritesNothing() throws Exception {
		ProbeConfig probeConfig = new ProbeConfig();
		// probeConfig is kept so the status the run leaves can be checked.
		PerfCounterCollector collector = new PerfCounterCollector(StandIn.settings(root), probeConfig, new ProbeEventSink());
		collector.run();
		assertEquals("PADUL_RUNTIME_OVER_DUE_TO_LICENSE_EXPIRATION", probeConfig.getStatus());
		// The folder holds only probe.properties from StandIn.settings, so the run created no data
		// or Performance folder.
		assertEquals(1, root.toFile().list().length); // the settings alone
	}

	// the collector as run makes it, with its query specs built
	private static PerfCounterCollector collector(DumpUtil settings) throws Exception {
		PerfCounterCollector collector = new PerfCounterCollector(settings, new ProbeConfig(), new ProbeEventSink());
		// collector.password is read only after processConfigParams has returned true.
		assertTrue(collector.processConfigParams());
		set(collector, "connection", StandIn.connect(settings, collector.password));
		((Thread) get(collector, "specBuilder")).start();
		// Polls at most 600 times at 100 ms, about 60 s; on timeout the collector is returned with
		// querySpecs still null.
		for (int i = 0; i < 600 && collector.querySpecs == null; i++) {
			Thread.sleep(100);
		}
		return collector;
	}

	// the lines of the zip's file whose name ends so
	private static List<String> entry(File zip, String suffix) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(AppProperties.getString("crypto.key", "")), "AES"),
				new IvParameterSpec(HexFormat.of().parseHex(AppProperties.getString("crypto.iv", ""))));
		// The whole file is decrypted in memory, and only then read as a zip.
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(cipher.doFinal(Files.readAllBytes(zip.toPath()))));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			if (entry.getName().endsWith(suffix)) {
				// Splits on an optional carriage return so either line ending gives the same
				// lines.
				return List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"));
			}
		}
		// Null when no entry name ends with the suffix.
		return null;
	}

	private File[] zips() {
		// Keeps only the encrypted zips, leaving out the ListOfFiles text file.
		return root.resolve("data").toFile().listFiles((folder, name) -> name.endsWith(".zip.enc"));
	}

	@Test
	void oneCycleBehindTheCheckLeavesTheEncryptedZipAndItsList() throws Exception {
		PerfCounterCollector collector = collector(StandIn.settings(root));
		method("doRealtime").invoke(collector);

		File[] data = root.resolve("data").toFile().listFiles();
		// Exactly the zip and its list; listFiles gives no order, so each is picked by its name.
		assertEquals(2, data.length);
		File zip = data[0].getName().endsWith(".zip.enc") ? data[0] : data[1];
		File list = data[0] == zip ? data[1] : data[0];
		assertTrue(list.getName().startsWith("ListOfFiles") && list.getName().endsWith("_Site1_127.0.0.1%3A8989_VMWare_Perf.txt"));
		// The list's first line is the zip's file name.
		assertEquals(zip.getName(), Files.readAllLines(list.toPath()).get(0));
		assertEquals(0, root.resolve("Performance").toFile().list().length);

		List<String> hostCpuUsage = entry(zip, "/Host/cpuUsage.txt");
		// The first nine lines are the %meta block, opened and closed by a %meta line.
		assertEquals(List.of("%meta", "probe_id:Site1_127.0.0.1:8989", "probe_type:VMWare", "probe_site:Site1", "probe_server:127.0.0.1:8989",
				"probe_version:10", "collection_interval:60", "number_of_samples:15", "%meta"), hostCpuUsage.subList(0, 9));
		// a line per host: 45 samples of 20 s averaged by three
		assertEquals(4, hostCpuUsage.size() - 9);
		for (String line : hostCpuUsage.subList(9, hostCpuUsage.size())) {
			// A host id followed by exactly 15 comma-separated numbers, one per averaged value.
			assertTrue(line.matches("h#Site1_127\\.0\\.0\\.1:8989_HostSystem:host-\\d+(,[0-9.]+){15}"), line);
		}

		// a next cycle, whose first series is of a counter left out of the map, is zipped under its own time
		((Hashtable<?, ?>) get(collector, "counterMap")).remove(collector.querySpecs[0].getMetricId()[0].getCounterId());
		method("doRealtime").invoke(collector);
		// Two zips mean the second cycle completed despite the unmapped counter and did not
		// replace the first zip.
		assertEquals(2, zips().length);
		collector.requestStop();
	}

	@Test
	void aCycleAtAHistoricalIntervalFilesClusterSeriesUnderTheCluster() throws Exception {
		// SamplingInterval 300 replaces the shipped value for this collector only.
		PerfCounterCollector collector = collector(StandIn.settings(root, "SamplingInterval", "300"));
		method("doRealtime").invoke(collector);
		List<String> clusterCpuUsage = entry(zips()[0], "/Cluster/cpuUsage.txt");
		// Index 9 is the first data line after the meta block.
		assertTrue(clusterCpuUsage.get(9).startsWith("ccr#Site1_127.0.0.1:8989_ClusterComputeResource:"), clusterCpuUsage.toString());
		collector.requestStop();
	}

	@Test
	void valuesAreAveragedScaledAndBlankedWhereASampleIsMissing() throws Exception {
		PerfCounterCollector collector = new PerfCounterCollector(StandIn.settings(root), new ProbeConfig(), new ProbeEventSink());
		collector.processConfigParams();
		// Absolute values averaged in threes: (1+2+3)/3 = 2 and (4+5+6)/3 = 5.
		assertEquals(",2,5", write(collector, "writeAveragedValues", new long[] { 1, 2, 3, 4, 5, 6 }, counter("absolute", "number")));
		// delta counters over 3 samples of 20 s: 120 / 60
		assertEquals(",2", write(collector, "writeAveragedValues", new long[] { 20, 40, 60 }, counter("delta", "number")));
		// Percent units: (100+200+300)/3 = 200, written divided by 100 as 2.0.
		assertEquals(",2.0", write(collector, "writeAveragedValues", new long[] { 100, 200, 300 }, counter("absolute", "percent")));
		// -1 marks a missing sample: the group 1,-1,3 is left blank, while 4,5,6 gives 5.
		assertEquals(",,5", write(collector, "writeSpecialValues", new long[] { 1, -1, 3, 4, 5, 6 }, counter("absolute", "number")));
	}

	private static String write(PerfCounterCollector collector, String name, long[] values, PerfCounterInfo counter) throws Exception {
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		method(name, long[].class, BufferedWriter.class, com.vmware.vim25.PerfSampleInfo[].class, PerfCounterInfo.class)
				.invoke(collector, values, bw, new com.vmware.vim25.PerfSampleInfo[values.length], counter);
		collector.appendText(bw, "", false);
		bw.flush();
		// trim drops the line break and padding around the written values.
		return out.toString().trim();
	}

	private static PerfCounterInfo counter(String statsType, String unit) {
		PerfCounterInfo counter = new PerfCounterInfo();
		// The stats type and unit key are what the cases above vary to get different results.
		counter.setStatsType(PerfStatsType.valueOf(statsType));
		ElementDescription unitInfo = new ElementDescription();
		unitInfo.setKey(unit);
		counter.setUnitInfo(unitInfo);
		return counter;
	}

	private static Method method(String name, Class<?>... types) throws Exception {
		// getDeclaredMethod finds private methods declared on PerfCounterCollector itself, not
		// inherited ones.
		Method method = PerfCounterCollector.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method;
	}

	private static Object get(Object target, String name) throws Exception {
		// Fields are looked up on PerfCounterCollector, so target must be one.
		Field field = PerfCounterCollector.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = PerfCounterCollector.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
