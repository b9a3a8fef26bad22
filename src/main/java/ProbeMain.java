/*
 * Loads the settings file and builds one set of connection options from it. Writes the inventory
 * file once through the Inventory connection, then starts the perf collector thread. Polls events
 * forever on a second Events connection, reading their entities through the first session. A
 * shutdown hook tells both the collector and the monitor to stop.
 */
import com.cs.core.probe.conf.ProbeConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * The probe's start: java -jar probe.jar SETTINGS. Dumps the inventory once, starts the perf
 * collector as its thread and then polls the events until the process is stopped.
 */
public class ProbeMain {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -jar vcenter-probe.jar SETTINGS_FILE");
			System.exit(2);
		}
		DumpUtil context = new DumpUtil(args[0]);
		String rootDrive = context.getPerfConfigVal("RootDrive", ".");
		String site = context.getPerfConfigVal("SiteName", "");
		String server = context.getPerfConfigVal("VcenterServer", "");
		String version = context.getPerfConfigVal("Version", "10");
		// A value that is not a whole number ends the start with NumberFormatException.
		int retryDelay = Integer.parseInt(context.getPerfConfigVal("VCServerReconnectDelayInSecs", "10"));
		int pollSecs = Integer.parseInt(context.getPerfConfigVal("EventPollIntervalInSecs", "60"));
		boolean skipEvents = Boolean.parseBoolean(context.getPerfConfigVal("SkipEventHistory", "true"));
		String[] options = { "--url", ("https://" + server + "/sdk/vimService").replace("\\", ""),
				"--username", context.getPerfConfigVal("Username", ""),
				"--password", CryptoUtils.decryptPassword(context.getPerfConfigVal("Password", "")), "--ignorecert" };
		// Creates the output folder and its parents before any file is written there.
		new File(rootDrive).mkdirs();

		// inventory, through a connection that stays logged in: the event runs read through it too
		VcenterConnection inventory = VcenterConnection.create("Inventory", new CommandOption[0], options);
		VcenterSession session = inventory.getSession();
		InventoryDumper dumper = new InventoryDumper(session.getService().currentTime(session.getServiceInstanceRef()).getTimeZone(), site, server);
		BufferedWriter file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rootDrive + "/" + dumper.basicFileNameValue()), "UTF-8"));
		dumper.dumpRoot(session.getServiceContent().getRootFolder(), session.getService(), session.getServiceContent(), file);
		// Closing flushes the buffered writer, so the inventory file is complete before the
		// collector starts.
		file.close();

		final PerfCounterCollector collector = new PerfCounterCollector(context, new ProbeConfig(), new ProbeEventSink());
		collector.start();

		final EventMonitor monitor = new EventMonitor(VcenterConnection.create("Events", new CommandOption[0], options), site, server, version, retryDelay);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				collector.requestStop();
				monitor.onShutdown();
			}
		});
		while (true) {
			monitor.monitorEvents(rootDrive + "/events.csv", skipEvents, session.getService(), session.getServiceContent(), true);
			// Only the first run may skip the event history; every later run passes false.
			skipEvents = false;
			// long arithmetic, so a large poll interval does not overflow int.
			Thread.sleep(pollSecs * 1000L);
		}
	}
}
