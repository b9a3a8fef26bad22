/*
 * Polls a vCenter server for performance counters in a repeating cycle and turns each cycle's
 * samples into per-counter text files. The files are then zipped, optionally encrypted, and moved
 * into a data folder. run reads the configuration and connects. It starts a PerfSpecBuilder and
 * waits until setQuerySpecs supplies query specs and a counter map. Each cycle, doRealtime picks a
 * time window, monitorPerformance sends the specs in batches, displayValues writes every integer
 * series as one record, and doZipCleanup packs that cycle's folder. Cycles share lastSampleTime,
 * outputFolder, zipFolder, signature and lineBuffer, so their steps must run in this order on one
 * thread.
 */
import com.cs.core.AppProperties;
import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.ProbeController;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.PerfStatsType;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * run is the entry point. requestStop and setQuerySpecs can be called from elsewhere, which is why
 * stopRequested is volatile and querySpecs is only swapped or batched while holding querySpecLock.
 */
public class PerfCounterCollector extends ProbeTask {

	private VcenterConnection connection = null;

	private String pendingPath = null;
	private java.util.List<BufferedWriter> openWriters = new ArrayList<BufferedWriter>();
	/**
	 * Maps a counter id to its PerfCounterInfo. displayValues looks each series up here, and
	 * series whose id is missing are skipped.
	 */
	private Hashtable counterMap = null;
	private ManagedObjectReference perfManagerRef = null;
	/**
	 * Base directory for the per-cycle output folders, the zip before it is moved, and the data
	 * folder.
	 */
	private String rootDrive = "";
	/**
	 * Commas are stripped in processConfigParams because this value goes into file names and
	 * record headers. siteLabel keeps the configured form for file metadata.
	 */
	private String siteName = "";
	private String siteLabel = ""; // site name as configured, commas kept
	private String vcenterServer = "";
	private String perfFolderName = ""; // folder name to store performance files
	/**
	 * A value of 20 makes doRealtime chain windows from the last sample. The value also divides
	 * the sums of delta counters.
	 */
	private int samplingInterval = 20; // default at 20 secs
	private int samplingPeriod = 900; // default at 900 secs
	/**
	 * With averaging on, one value is written per averageCount samples. For example, 45 samples of
	 * 20 s give 15 values of 60 s.
	 */
	private int averageCount = 3; // number of samples to consider for averaging
	private boolean useAverage = true; // by default use average
	private String[] groupCpuCounters = null;
	private String[] groupMemCounters = null;
	private String[] groupDiskCounters = null;
	private String[] groupNetCounters = null;
	private String[] groupDsCounters = null;
	private String url = "";
	private String username = "";
	public String password = "";
	public boolean writeEncrypted = false;
	private Calendar startTime, endTime; // start and end of the current query window
	/**
	 * Timestamp of the last sample seen by displayValues. With an interval of 20, the next window
	 * starts here. It is set back to null when a batch returns no data.
	 */
	private Calendar lastSampleTime = null;
	/**
	 * Holds one output record while it is built by appendText, and is cleared only when the record
	 * is flushed. All writers share it, so a record must be flushed before the next one starts.
	 */
	private String lineBuffer = "";
	private volatile boolean stopRequested = false;
	/**
	 * False while a cycle is collecting, and true after the post-collection tasks of that cycle.
	 */
	private boolean fileReady = false;
	private String pendingText = "";
    
    // default counter names per group
    private String cpuCounterNames = "idle,ready,reservedCapacity,usage,usagemhz,swapwait,costop";
    private String memCounterNames = "active,consumed,memUsed,overhead,state,swapinRate,swapoutRate,usage,vmmemctl,vmmemctltarget,compressionRate,decompressionRate,swapped";
    private String diskCounterNames = "busResets,commandsAborted,deviceLatency,deviceReadLatency,deviceWriteLatency,kernelLatency,kernelReadLatency,kernelWriteLatency,maxTotalLatency,queueLatency,queueReadLatency,queueWriteLatency,read,write,usage,numberRead,numberWrite";
    private String netCounterNames = "droppedTx,droppedRx,packetsTx,packetsRx,received,transmitted,usage";
    private String dsCounterNames = "write,read,totalReadLatency,totalWrteLatency,numberReadAveraged,numberWriteAveraged";

	/**
	 * Set as a side effect by the path helpers, reset to "" before each series, and written as the
	 * first part of that series' record header.
	 */
	private String signature;
	/**
	 * Both folders are cleared at the start of monitorPerformance and named from the first integer
	 * series written in the cycle.
	 */
	private String outputFolder = "";
	private String zipFolder = "";

	/**
	 * Number of query specs sent in one queryPerf call. It is read from PerfQueryBatchLength.
	 */
	private int queryBatchSize = 10;
	private DumpUtil perfContext;
	private ProbeConfig probeConfig;
	/**
	 * Seconds run waits after a failed cycle before trying again.
	 */
	private int reconnectDelay = 10; // in seconds
	/**
	 * Null until setQuerySpecs is first called. run polls this field before the first cycle.
	 */
	PerfQuerySpec[] querySpecs = null;
	private Object querySpecLock;
	private PerfSpecBuilder specBuilder = null;

	/**
	 * Sets only the context and configuration. specBuilder and querySpecLock stay null with this
	 * constructor.
	 */
	public PerfCounterCollector(DumpUtil context, ProbeConfig probeConfig) {
		this.perfContext = context;
		this.probeConfig = probeConfig;
	}

	/**
	 * Creates the spec builder with a reference to this collector and the lock that guards
	 * querySpecs and counterMap. The builder is started in run.
	 */
	public PerfCounterCollector(DumpUtil context, ProbeConfig probeConfig, ProbeEventSink probeEventSink) {
		this.perfContext = context;
		this.probeConfig = probeConfig;
		this.specBuilder = new PerfSpecBuilder(this.perfContext, this.probeConfig, this);
		this.querySpecLock = new Object();
	}

	/**
	 * Replaces the specs and the counter map together under querySpecLock. Because
	 * monitorPerformance holds the same lock for its whole batch loop, a swap waits until the
	 * current cycle's queries are done.
	 */
	public void setQuerySpecs(PerfQuerySpec[] querySpecs, Hashtable counterMap) {
		synchronized (querySpecLock) {
			this.querySpecs = querySpecs;
			this.counterMap = counterMap;
		}
	}

	/**
	 * run checks this flag between the steps of a cycle and every 500 ms while it sleeps. The
	 * request is also passed on to the spec builder.
	 */
	public void requestStop() {
		this.stopRequested = true;
		this.specBuilder.requestStop();
	}

	// the counter names of the groups cpu, mem, disk, net and datastore, as processConfigParams read them
	public String[][] getCounterGroups() {
		return new String[][] { groupCpuCounters, groupMemCounters, groupDiskCounters, groupNetCounters, groupDsCounters };
	}

	public int getSamplingInterval() {
		return samplingInterval;
	}

	public int getSamplingPeriod() {
		return samplingPeriod;
	}

	public boolean isStopRequested() {
		return this.stopRequested;
	}

	public void setFileReady(boolean isFileReady) {
		this.fileReady = isFileReady;
	}

	public boolean isFileReady() {
		return this.fileReady;
	}

	/**
	 * Sets startTime and endTime for this cycle, then queries. Take an interval of 20 and a period
	 * of 900. The first cycle uses server time minus 900 s up to server time. Later cycles start
	 * at lastSampleTime and end 900 s after it. Any other interval always takes the last
	 * samplingPeriod seconds of server time. Exceptions are logged and swallowed, so run still
	 * disconnects afterward.
	 */
	private void doRealtime() {
		try {

			perfManagerRef = connection.getSession().getServiceContent().getPerfManager();

			if (samplingInterval != 20)
			{
				endTime = connection.getSession().getService().currentTime(connection.getSession().getServiceInstanceRef());
				startTime = (Calendar) endTime.clone();
				startTime.add(Calendar.SECOND, -samplingPeriod);
			} else {
				if (lastSampleTime == null) {
					// initialize with current sampling period
					// startTime would be X time before endtime
					endTime = connection.getSession().getService().currentTime(connection.getSession().getServiceInstanceRef());
					startTime = (Calendar) endTime.clone();
					startTime.add(Calendar.SECOND, -samplingPeriod);

				} else {
					// startTime becomes the same Calendar object as lastSampleTime, so endTime is
					// cloned before it is moved forward.
					startTime = lastSampleTime; // start at last sample time
					// now specify end by adding samplingPeriod
					// to starttime.
					endTime = (Calendar) startTime.clone();
					endTime.add(Calendar.SECOND, +samplingPeriod);

				}
				Logger.log(LogCategory.PERF, LogLevel.WARN, "PRBLW_[%S]_[%S]_STIME_<COL>_%S,_ETIME_<COL>_%S", new Object[] { siteName, vcenterServer, DumpUtil.getTime(startTime),
						DumpUtil.getTime(endTime) });
			}

			// Uses the counter map as stored at this moment, together with the specs that
			// monitorPerformance reads under the lock.
			monitorPerformance(perfManagerRef, counterMap);

		} catch (Exception e) {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_5S_IN_DOREALTIME", new Object[] { siteName, vcenterServer, e.toString() });
			logMessage(LogLevel.ERROR, false, DumpUtil.getStackTrace(e));
		}
	}

	/**
	 * Queries the performance manager in batches of queryBatchSize query specs and writes the returned metrics to files,
	 * then zips and moves the output.
	 */
	private void monitorPerformance(ManagedObjectReference perfMgrRef, Hashtable counters) {
		try {
			// the folders of this cycle are named from the first series written in it
			outputFolder = "";
			zipFolder = "";

			synchronized (querySpecLock) {
				// Splits the specs into batches. For example, 25 specs with a batch size of 10
				// give batches of 10, 10 and 5 at offsets 0, 10 and 20. The loop ends once the
				// remaining count reaches 0.
				int queriesBalance = querySpecs.length;
				int offset = 0;
				int currentBatch = 0; // for logging

				while (queriesBalance > 0) {
					// loop until all queries have been processed.
					int currentBatchLength = (queriesBalance > queryBatchSize) ? queryBatchSize : queriesBalance;
					PerfQuerySpec[] currentQuerySpecs = new PerfQuerySpec[currentBatchLength];
					// copy the queries from offset
					for (int i = offset, j = 0; i < (offset + currentBatchLength); i++, j++) {
						// The batch array holds references to the stored specs. Setting the times
						// here therefore changes the shared specs, and every cycle overwrites
						// their window.
						currentQuerySpecs[j] = querySpecs[i];
						// set the sample times.
						currentQuerySpecs[j].setStartTime(startTime);
						currentQuerySpecs[j].setEndTime(endTime);
					}
					logMessage(LogLevel.DEBUG, false, "Invoking vcenter server QueryPerf for batch number " + currentBatch + " (batch size " + currentBatchLength + ")");
					PerfEntityMetricBase[] values = connection.getSession().getService().queryPerf(perfMgrRef, currentQuerySpecs);

					// An empty reply resets lastSampleTime, so the next 20 s cycle re-anchors on
					// server time. A later batch in the same cycle that does return data sets it
					// again.
					if (values != null && values.length > 0) {
						logMessage(LogLevel.DEBUG, false, "QueryPerf Successful, now writing the metrics to files");
						displayValues(values, counters, currentQuerySpecs, currentBatch);
					} else {
						Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_QUERYPERF_DID_NOT_RETURN_ANY_DATA._QUERYSPEC_LENGTH_<EQ>_%D", new Object[] { siteName, vcenterServer,
								currentQuerySpecs.length });

						// reset 'lastSampleTime'
						lastSampleTime = null;
					}
					currentBatch++;
					queriesBalance -= currentBatchLength;
					offset += currentBatchLength;
				}

			}

			logMessage(LogLevel.DEBUG, false, "calling doZipCleanup with " + outputFolder + " and " + zipFolder);
			// Runs once after all batches, with the folder names fixed by the first series written
			// in this cycle.
			doZipCleanup(outputFolder, zipFolder);

		} catch (Exception e) {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_%S_IN_MONITORPERFORMANCE", new Object[] { siteName, vcenterServer, e.toString() });
			logMessage(LogLevel.ERROR, false, DumpUtil.getStackTrace(e));
		}
	}

	/**
	 * Returns "/" plus the resource name for the chosen signature, and stores that signature in
	 * the field. An empty instance means the host as a whole. Otherwise the counter group picks
	 * the signature. Any other group is logged and thrown, and displayValues' inner catch then
	 * skips just that series.
	 */
	private String hostPath(PerfMetricIntSeries pm, PerfCounterInfo pci) throws Exception {
		if (pm.getId().getInstance().trim().length() == 0) {
			// instance for all obj => just output sig and name
			signature = PerfResourceNames.hostSignature();
			return "/" + perfContext.getResourceName(signature);
		}
		if (pci.getGroupInfo().getKey().equals("cpu")) {
			signature = PerfResourceNames.hostCpuSignature();
			return "/" + perfContext.getResourceName(signature);
		} else if (pci.getGroupInfo().getKey().equals("disk")) {
			signature = PerfResourceNames.hostDiskSignature();
			return "/" + perfContext.getResourceName(signature);
		} else if (pci.getGroupInfo().getKey().equals("net")) {
			signature = PerfResourceNames.hostNetSignature();
			return "/" + perfContext.getResourceName(signature);

		} else if (pci.getGroupInfo().getKey().equals("storageAdapter")) {
			signature = PerfResourceNames.storageAdapterSignature();
			return "/" + perfContext.getResourceName(signature);
		} else {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_UNSUPPORTED_<COL>_INSTANCE_ON_GROUP_%S", new Object[] { siteName, vcenterServer, pci.getGroupInfo().getKey() });
			throw new Exception("Unsupported : instance on group " + pci.getGroupInfo().getKey());
		}
	}

	/**
	 * Works like hostPath for virtual machines. Per-instance datastore counters map to the dsPart
	 * signature.
	 */
	private String vmPath(PerfMetricIntSeries pm, PerfCounterInfo pci) throws Exception {
		if (pm.getId().getInstance().trim().length() == 0) {
			// instance for all obj => just output sig and name
			signature = PerfResourceNames.vmSignature();
			return "/" + perfContext.getResourceName(signature);
		}
		if (pci.getGroupInfo().getKey().equals("cpu")) {
			signature = PerfResourceNames.vmCpuSignature();
			return "/" + perfContext.getResourceName(signature);
		} else if (pci.getGroupInfo().getKey().equals("disk")) {
			signature = PerfResourceNames.vmDiskSignature();
			return "/" + perfContext.getResourceName(signature);
		} else if (pci.getGroupInfo().getKey().equals("net")) {
			signature = PerfResourceNames.vmNetSignature();
			return "/" + perfContext.getResourceName(signature);
		} else if (pci.getGroupInfo().getKey().equals("datastore")) {
			signature = PerfResourceNames.dsPartSignature();
			return "/" + perfContext.getResourceName(signature);

		} else {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_UNSUPPORTED_<COL>_INSTANCE_ON_GROUP_%S", new Object[] { siteName, vcenterServer, pci.getGroupInfo().getKey() });
			throw new Exception("Unsupported : instance on group " + pci.getGroupInfo().getKey());

		}
	}

	/**
	 * Only whole-pool series have a path. A series with an instance is logged and thrown, which
	 * skips it.
	 */
	private String resourcePoolPath(PerfMetricIntSeries pm, PerfCounterInfo pci) throws Exception {
		if (pm.getId().getInstance().trim().length() == 0) {
			// instance for all obj => just output sig and name
			signature = PerfResourceNames.resourcePoolSignature();
			return "/" + perfContext.getResourceName(signature);
		} else {

			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_UNSUPPORTED_<COL>_INSTANCE_ON_RESOURCE_POOL", new Object[] { siteName, vcenterServer });
			throw new Exception("Unsupported : instance on Resource Pool");
		}
	}

	/**
	 * Same rule as resourcePoolPath: a series with an instance throws and is skipped.
	 */
	private String computeResourcePath(PerfMetricIntSeries pm, PerfCounterInfo pci) throws Exception {
		if (pm.getId().getInstance().trim().length() == 0) {
			// instance for all obj => just output sig and name
			signature = PerfResourceNames.computeResourceSignature();
			return "/" + perfContext.getResourceName(signature);
		} else {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_UNSUPPORTED_<COL>_INSTANCE_ON_COMPUTE_RESOURCE", new Object[] { siteName, vcenterServer });
			throw new Exception("Unsupported : instance Compute Resource");
		}
	}

	/**
	 * Same rule for cluster compute resources: only the aggregate series, with an empty instance,
	 * gets a path.
	 */
	private String clusterComputePath(PerfMetricIntSeries pm, PerfCounterInfo pci) throws Exception {
		if (pm.getId().getInstance().trim().length() == 0) {
			// instance for all obj => just output sig and name
			signature = PerfResourceNames.clusterComputeSignature();
			return "/" + perfContext.getResourceName(signature);
		} else {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_UNSUPPORTED_<COL>_INSTANCE_ON_CLUSTER_COMPUTE_RESOURCE", new Object[] { siteName, vcenterServer });
			throw new Exception("Unsupported : instance Cluster Compute Resource");
		}
	}

	/**
	 * Only series without an instance map to the dsPart signature. Any other series throws.
	 */
	private String dsPartPath(PerfMetricIntSeries pm, PerfCounterInfo pci) throws Exception {
		if (pm.getId().getInstance().trim().length() == 0) {
			// instance for all obj => just output sig and name
			signature = PerfResourceNames.dsPartSignature();
			return "/" + perfContext.getResourceName(signature);
		} else {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_UNSUPPORTED_<COL>_INSTANCE_ON_DSPART_RESOURCE", new Object[] { siteName, vcenterServer });
			throw new Exception("Unsupported : instance DSPart");
		}
	}

	// Storage Adapter
	private String storageAdapterPath(PerfMetricIntSeries pm, PerfCounterInfo pci) throws Exception {
		if (pm.getId().getInstance().trim().length() == 0) {
			// instance for all obj => just output sig and name
			signature = PerfResourceNames.storageAdapterSignature();
			return "/" + perfContext.getResourceName(signature);
		} else {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_UNSUPPORTED_<COL>_INSTANCE_ON_STORAGE_ADAPTER_RESOURCE", new Object[] { siteName, vcenterServer });
			throw new Exception("Unsupported : instance StorageAdapter");
		}
	}

	/**
	 * Writes one batch. For each entity and each integer series with a known counter, it builds a
	 * path from the entity type and instance and reuses or opens the writer for that path and
	 * counter. It then writes the record header, the values, and the end of the record. Failures
	 * inside one series are logged and the loop continues. All writers opened for the batch are
	 * closed at the end, and the next batch reopens the files in append mode.
	 */
	private void displayValues(PerfEntityMetricBase[] values, Hashtable counters, PerfQuerySpec[] pQs, int currentBatch) {
		Hashtable fileWriters = new Hashtable(); // maps file path and attribute id to bufferedwriter
		java.util.List bwList = new ArrayList();

		try {
			for (int i = 0; i < values.length; ++i) {
				PerfMetricSeries[] vals = ((PerfEntityMetric) values[i]).getValue();
				PerfSampleInfo[] infos = ((PerfEntityMetric) values[i]).getSampleInfo();
				if (vals != null && infos != null) {
					// Only the first and last entities are inspected. lastSampleTime ends up as
					// the last sample of the last entity that has data. With 3 entities, it is set
					// at index 0 and overwritten at index 2.
					if (i == 0 || i == values.length - 1)
					// get timestamp for first and last record
					{
						logMessage(LogLevel.DEBUG, false, "Sample time range: " + DumpUtil.getTime(infos[0].getTimestamp()) + " - "
								+ DumpUtil.getTime(infos[infos.length - 1].getTimestamp()));

						lastSampleTime = infos[infos.length - 1].getTimestamp();
						logMessage(LogLevel.DEBUG, false, "Last SampleTime : " + DumpUtil.getTime(infos[infos.length - 1].getTimestamp()));

					}
					for (int j = 0; j < vals.length; ++j) {
						try {
							PerfCounterInfo pInfo = (PerfCounterInfo) counters.get(vals[j].getId().getCounterId());
							ManagedObjectReference mo = values[i].getEntity();
							String type = mo.getType();
							if (pInfo != null) {
								// Only integer series are written. Series of any other class are
								// passed over.
								if (vals[j].getClass().getName().indexOf("PerfMetricIntSeries") >= 0) {
									// Runs once per cycle. With root "C:", folder "Performance"
									// and server "vc1", zipFolder becomes
									// "C:/Performance/<ymd>_vc1", and the output folder is that
									// path plus "/<time>" of the first sample.
									if (outputFolder.equals(""))
									// for this vc server, the timestamp of the first series
									// written will be used by all counter files
									{
										outputFolder = rootDrive + "/" + perfFolderName;
										Logger.log(LogCategory.PERF, LogLevel.DEBUG, "Time returned from PerfSampleInfo object: "
												+ DumpUtil.getTime(infos[0].getTimestamp()), new Object[0]);
										// normalize to GMT
										Calendar newCal = infos[0].getTimestamp();
										// Changes the time zone of the sample's own Calendar, so
										// the getYMD and getTime calls below read GMT fields.
										if (!newCal.getTimeZone().equals(TimeZone.getTimeZone("GMT"))) {
											newCal.setTimeZone(TimeZone.getTimeZone("GMT"));
											Logger.log(LogCategory.PERF, LogLevel.DEBUG, "Time converted to GMT:"
													+ DumpUtil.getTime(infos[0].getTimestamp()), new Object[0]);
										}
										outputFolder = outputFolder + "/" + DumpUtil.getYMD(infos[0].getTimestamp()) + "_" + vcenterServer;
										zipFolder = outputFolder;
										outputFolder = outputFolder + "/" + DumpUtil.getTime(infos[0].getTimestamp());
									}

									long[] sampleValues = ((PerfMetricIntSeries) vals[j]).getValue();

									PerfMetricIntSeries pmSeries = ((PerfMetricIntSeries) vals[j]);
									String entity = values[i].getEntity().toString();
									String path = outputFolder;
									// Cleared so that a path helper which throws leaves no
									// signature from the previous series.
									signature = "";

									if (type.equals("HostSystem")) {
										path += hostPath(pmSeries, pInfo);
									} else if (type.equals("VirtualMachine")) {
										path += vmPath(pmSeries, pInfo);

									} else if (type.equals("ResourcePool")) {
										path += resourcePoolPath(pmSeries, pInfo);
									} else if (type.equals("ComputeResource")) {
										path += computeResourcePath(pmSeries, pInfo);
									} else if (type.equals("ClusterComputeResource")) {
										path += clusterComputePath(pmSeries, pInfo);
									} else {
										Logger.log(LogCategory.PERF, LogLevel.WARN, "PRBLW_[%S]_[%S]_UNSUPPORTED_MOR_5S", new Object[] { siteName, vcenterServer, mo.getType() });
										throw new Exception("Unsupported MOR " + mo.getType());
									}
									String counterKey = pInfo.getNameInfo().getKey();
									String counterGroup = pInfo.getGroupInfo().getKey();
									// Group plus the key with its first letter in upper case. For
									// example, "cpu" and "usage" give "cpuUsage". An empty key
									// throws here, and the series is skipped.
									String finalCounterName = counterGroup + counterKey.substring(0, 1).toUpperCase() + counterKey.substring(1, counterKey.length());
									// Writers are keyed by path plus attribute id, so every entity
									// with the same path and counter appends to one file within
									// the batch.
									BufferedWriter bw = (BufferedWriter) fileWriters.get(path + perfContext.getAttrId(finalCounterName));
									if (bw == null) {
										// The capitalized suffix lets openWriter rebuild the same
										// group-plus-key name for the file's attribute id.
										bw = openWriter(path, pInfo, counterKey.substring(0, 1).toUpperCase() + counterKey.substring(1, counterKey.length()));
										fileWriters.put(path + perfContext.getAttrId(finalCounterName), bw);
										bwList.add(bw);
									}

									if (bw != null) {
										// Record header: the signature, "#", site, server and
										// entity, followed by "^" and the instance when there is
										// one.
										appendText(bw, signature + "#" + siteName + "_" + vcenterServer + "_" + entity, true);
										if (pmSeries.getId().getInstance().trim().length() != 0) {
											appendText(bw, "^" + pmSeries.getId().getInstance(), true);
										}
									}

									// A single -1 sends the whole series to writeSpecialValues
									// instead of the plain averaging.
									boolean isSpecial = false; // true if we find -1 in the sampled data.
									for (int ss = 0; ss < sampleValues.length; ++ss) {
										// -1 marks an invalid sample
										if (sampleValues[ss] == -1) {
											isSpecial = true;
											break;
										}
									}
									if (isSpecial) {
										writeSpecialValues(sampleValues, bw, infos, pInfo);
									}

									else {
										writeAveragedValues(sampleValues, bw, infos, pInfo);
									}
									// With wait false, the text itself is ignored. flushLine
									// writes the buffered record and a platform line break, then
									// clears the buffer.
									appendText(bw, "\r\n", false); // mark end of record
								}
							}
						} catch (Exception ex) {
							Logger.log(LogCategory.PERF, LogLevel.ERROR, ex.getMessage(), new Object[0]);
						}
					}

				}
			}
			// close all file writers after writing all series from pmSeries to file
			for (int indx = 0; indx < bwList.size(); indx++) {
				((BufferedWriter) bwList.get(indx)).close();
			}

		} catch (Exception ex) {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_IN_DISPLAYVALUES_%S", new Object[] { siteName, vcenterServer, ex.toString() });
			logMessage(LogLevel.ERROR, false, DumpUtil.getStackTrace(ex));
		}

	}

	/**
	 * Creates the folder and opens "<attrId>.txt" in append mode. The header block is written only
	 * when the file did not exist before, so a file reopened by later batches gets no second
	 * header.
	 */
	private BufferedWriter openWriter(String path, PerfCounterInfo pCounter, String suffix) throws Exception {

		String metaData = "";

		String collectionFolder = path;

		new File(collectionFolder).mkdirs();
		collectionFolder = collectionFolder + "/" + perfContext.getAttrId(pCounter.getGroupInfo().getKey() + suffix) + ".txt";

		boolean isFileExist = new File(collectionFolder).exists();

		// note - this file is opened in append mode
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(collectionFolder, true), "UTF-8"));

		if (!isFileExist) {
			// write meta data the first time...
			bw.write("%meta");
			bw.newLine();

			// writer probe id , type , site & server
			metaData = "probe_id:" + siteLabel + "_" + vcenterServer;
			bw.write(metaData);
			bw.newLine();
			metaData = "probe_type:VMWare";
			bw.write(metaData);
			bw.newLine();
			metaData = "probe_site:" + siteLabel;
			bw.write(metaData);
			bw.newLine();
			metaData = "probe_server:" + vcenterServer;
			bw.write(metaData);
			bw.newLine();
			metaData = "probe_version:" + perfContext.getPerfConfigVal("Version", "10");
			bw.write(metaData);
			bw.newLine();
			// The interval is fixed at 60 and the sample count is period / 60. With 900 s, that
			// gives 15 samples, which equals 45 samples of 20 s averaged in threes.
			metaData = "collection_interval:" + 60 ;
			bw.write(metaData);
			bw.newLine();
			metaData = "number_of_samples:" + samplingPeriod / 60;
			bw.write(metaData);
			bw.newLine();
			metaData = "%meta";
			bw.write(metaData);
			bw.newLine();
		}
		return bw;
	}

	// zipDir: folder whose last path part names the zip file.
	// zipDirForZip: folder that is zipped, optionally encrypted, moved to the 'data' folder and then deleted.
	private void doZipCleanup(String zipDir, String zipDirForZip) throws IOException {
		String outResultFile = "";
		String timestampFolder = "";
		int lastFolderIndex = zipDir.lastIndexOf('/');
		timestampFolder = zipDir.substring(lastFolderIndex + 1);
		String zipFileName = "Perf" + timestampFolder + "_" + CryptoUtils.encodeForFileName(siteName + "_" + vcenterServer) + "_VMWare.zip";
		boolean zippedSuccessfully = true;
		try {
			logMessage(LogLevel.DEBUG, false, "Zipping folder " + zipDirForZip + " to file " + zipFileName);
			DumpUtil.zipDirectory(rootDrive + "/" + zipFileName, zipDirForZip, true);
			logMessage(LogLevel.DEBUG, false, "Zip Done");
			zippedSuccessfully = true;

			if (zippedSuccessfully) {
				// zipped file moved to 'data' subdir and the zipped folder removed
				logMessage(LogLevel.DEBUG, false, "Housekeeping after zip");
				String filesDir = rootDrive + "/" + "data";
				new File(filesDir).mkdirs();
				// The property defaults to true, so the file is encrypted unless the property is
				// set to false.
				if (AppProperties.getBoolean("import.decrypt.raw.data.files", true)) {
					// encrypt the file and return with enc extension
					CryptoUtils.encryptFile((rootDrive + "/" + zipFileName), (rootDrive + "/" + zipFileName + ".enc"));
					new File((rootDrive + "/" + zipFileName)).delete();
					zipFileName = zipFileName + ".enc";
				}
				FileUtils.moveFile((rootDrive + "/" + zipFileName), (filesDir + "/" + zipFileName));

				new File(rootDrive + "/" + zipFileName).delete();
				FileUtils.deleteDirectory(new File(zipDirForZip));

				// The list file sits beside the zip in the data folder and holds one line with the
				// final zip name, including ".enc" when encrypted.
				outResultFile = filesDir + "/" + "ListOfFiles" + DumpUtil.getTime(endTime.getTimeZone()) + "_" + CryptoUtils.encodeForFileName(siteName +"_"+ vcenterServer) + "_VMWare_Perf"
						+ ".txt";
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outResultFile), "UTF-8"));

				out.write(zipFileName);
				out.newLine();

				out.close();
				logMessage(LogLevel.DEBUG, false, "Housekeeping done");
			}

		} catch (Exception ze) {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_%S_IN_ZIPUTIL", new Object[] { siteName, vcenterServer, ze.toString() });
		}
	}

	// mark the data averaged in file
	private void writeAveragedValues(long[] values, BufferedWriter bw, PerfSampleInfo[] infos, PerfCounterInfo pci) throws IOException {

		for (int p = 0; p < values.length; p++) {
			if (bw != null) {
				// check if needs to be averaged out
				if (useAverage) {
					if ((p + 1) % this.averageCount == 0) {
						long sum = 0;
						long value = 0;
						// When the period equals the interval, the single sample at that position
						// is written without summing.
						if (samplingPeriod == samplingInterval) {
							value = values[p];
						} else {
							int q = p - (this.averageCount - 1);
							for (int i = 1; i <= this.averageCount; q++, i++) {
								sum += values[q];
							}
							if (pci.getStatsType().equals(PerfStatsType.delta)) // delta counters are also divided by the sampling interval
							{
								value = sum / (this.averageCount * samplingInterval);
							} else {
								value = sum / this.averageCount;
							}
						}
						// Percent counters are divided by 100 after the integer average. For
						// example, samples 2550, 2551 and 2552 average to 2551, written as 25.51.
						if (pci.getUnitInfo().getKey().equals("percent")) {
							appendText(bw, "," + (double) value / 100, true);
						} else {
							appendText(bw, "," + value, true);
						}
					}
				} else {
					if (pci.getUnitInfo().getKey().equals("percent")) {
						double percentValue = values[p] / 100.0;
						appendText(bw, "," + percentValue, true);
					} else {
						appendText(bw, "," + values[p], true);

					}
				}
			}
		}
	}

	// Writes series containing -1 samples; any group of up to three samples containing -1 is written as an empty field.
	private void writeSpecialValues(long[] values, BufferedWriter bw, PerfSampleInfo[] infos, PerfCounterInfo pci) {
		try {

			if (useAverage) {

				if (values.length != infos.length) {
					throw (new Exception("Mismatch, Unacceptable behavior in doSpecialHandling method"));
				}
				int q = 0;
				while (q != values.length) {
					int count = 1;
					if (values[q] == -1 || (q + 1 < values.length && values[q + 1] == -1) || (q + 2 < values.length && values[q + 2] == -1)) {
						appendText(bw, ",", true);
						if (q + 1 < values.length) {
							count++;
						}
						if (q + 2 < values.length) {
							count++;
						}
					} else {
						long sum = 0, value = 0;
						sum = values[q];
						if (q + 1 < values.length) {
							sum += values[q + 1];
							count++;
						}
						if (q + 2 < values.length) {
							sum += values[q + 2];
							count++;
						}
						if (pci.getStatsType().equals(PerfStatsType.delta)) // delta counters are also divided by the sampling interval
						{
							// Delta counters divide by the number of samples in the group times
							// the interval. For example, 3 samples summing to 120 with an interval
							// of 20 give 2.
							value = sum / (count * this.samplingInterval);
						} else {
							value = sum / count;
						}

						if (pci.getUnitInfo().getKey().equals("percent")) {
							appendText(bw, "," + (double) value / 100, true);
						} else {
							appendText(bw, "," + value, true);
						}
					}
					q += count;
				}
			} else {
				if (bw != null) {
					for (int p = 0; p < values.length; p++) {

						if (pci.getUnitInfo().getKey().equals("percent")) {
							double percentValue = values[p] / 100.0;
							appendText(bw, "," + percentValue, true);
						} else {
							appendText(bw, "," + values[p], true);

						}
					}
				}
			}
		} catch (Exception e) {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_IN_DOSPECIALHANDLING_%S", new Object[] { siteName, vcenterServer, e.toString() });
			logMessage(LogLevel.ERROR, false, (DumpUtil.getStackTrace(e)));
		}
	}

	/**
	 * Builds the single option definition that VcenterConnection.create receives with the
	 * command-line style arguments.
	 */
	private CommandOption[] constructOptions() {
		CommandOption[] options = new CommandOption[1];

		options[0] = new CommandOption("cpu", "String", 0, "get cpu counters", null);

		return options;
	}

	/**
	 * Loads every setting through getPerfConfigVal with its default. It returns false if any step
	 * throws, for example on a non-numeric interval, and run then stops with an error status.
	 * Fields assigned before the failure keep their new values.
	 */
	public boolean processConfigParams() {
		boolean returnValue = false;
		try {

			rootDrive = perfContext.getPerfConfigVal("RootDrive", "C:");
			siteName = perfContext.getPerfConfigVal("SiteName", "Example Site");
			siteLabel = siteName;
			if (!FileUtils.isEmpty(siteName) && siteName.contains(",")) {
				siteName = siteName.replace(",", "");
			}
			vcenterServer = perfContext.getPerfConfigVal("VcenterServer", "Pune Vcenter");
			perfFolderName = perfContext.getPerfConfigVal("PerfFolderName", "Performance");
			writeEncrypted = Boolean.parseBoolean(perfContext.getPerfConfigVal("WriteEncryptedOutput", "false"));
			samplingInterval = Integer.parseInt(perfContext.getPerfConfigVal("SamplingInterval", "20"));
			samplingPeriod = Integer.parseInt(perfContext.getPerfConfigVal("SamplingPeriod", "900"));
			
			// A period that is not a multiple of the interval is replaced by the interval. For
			// example, 900 with an interval of 40 leaves a remainder of 20, so the period becomes
			// 40. An interval of 0 throws here and processConfigParams returns false.
			if( samplingPeriod%samplingInterval != 0 ) {
			   logMessage(LogLevel.DEBUG, false, "Forcing samplingPeriod = 20");
			   samplingPeriod = samplingInterval;
			}

			// Built from the same VcenterServer key, with any backslashes removed.
			url = "https://" + perfContext.getPerfConfigVal("VcenterServer", "192.168.1.16") + "/sdk/vimService";
			url = url.replace("\\", "");
			username = perfContext.getPerfConfigVal("Username", "");

			// password is stored encrypted in the config file
			password = CryptoUtils.decryptPassword(perfContext.getPerfConfigVal("Password", ""));

			// counters
			groupCpuCounters = perfContext.getPerfConfigVal("GroupCpuCounters", cpuCounterNames).split(",");
			groupMemCounters = perfContext.getPerfConfigVal("GroupMemCounters", memCounterNames).split(",");
			groupDiskCounters = perfContext.getPerfConfigVal("GroupDiskCounters", diskCounterNames).split(",");
			groupNetCounters = perfContext.getPerfConfigVal("GroupNetCounters", netCounterNames).split(",");
			groupDsCounters = perfContext.getPerfConfigVal("GroupDSCounters", dsCounterNames).split(",");
			// number of query specs sent at a time in a request to queryPerf
			queryBatchSize = Integer.parseInt(perfContext.getPerfConfigVal("PerfQueryBatchLength", "10" ));
			reconnectDelay = Integer.parseInt(perfContext.getPerfConfigVal("VCServerReconnectDelayInSecs", "10"));
			returnValue = true;
		} catch (Exception e) {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_%S_N_PROCESSCONFIGPARAMS", new Object[] { siteName, vcenterServer, e.toString() });
			logMessage(LogLevel.ERROR, false, DumpUtil.getStackTrace(e));
		}
		return returnValue;
	}

	/**
	 * Runs until stopped, until the runtime is no longer available, or until an error escapes the
	 * loop. The first pass starts the spec builder and waits for specs. Each cycle cleans the
	 * folder, connects, collects, disconnects, runs the post-collection tasks, marks files ready
	 * and sleeps out the rest of the period. A failed cycle waits reconnectDelay seconds, sets an
	 * error status and loops again.
	 */
	public void run() {
		try {

			if (!processConfigParams()) {
				super.updateStatus("PADUL_ERROR_IN_DATA_COLLECTION", true, probeConfig);
				return;
			}

			// The credentials are passed as command-line style arguments, and certificate checks
			// are turned off through --ignorecert.
			String options[] = { "--url", this.url, "--username", this.username, "--password", this.password, "--ignorecert" };
			connection = VcenterConnection.create("PerfCounters", constructOptions(), options);

			boolean firstTime = true;

			while (true) {
				super.updateStatus("PADUL_DATA_COLLECTION_IS_STARTED", false, probeConfig);
				if (ProbeController.getInstance().isRunTimeAvailable(probeConfig)) {
					if (!isStopRequested()) {
						try {

							setFileReady(false); // no files ready

							// Only on the first pass: starts the builder and polls once a second
							// under the lock until querySpecs is set. Stop requests are not
							// checked during this wait.
							if (firstTime) {
								// wait until the query specs have been built
								firstTime = false;
								logServiceStart();
								this.specBuilder.start();

								while (true) {
									try {
										synchronized (this.querySpecLock) {
											if (this.querySpecs != null) {
												break;
											}
										}
										Thread.sleep(1000);
									} catch (Exception ex) {
										Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_ERROR_IN_WAITING_FOR_QSPEC_TO_BUILD<COL>_%S", new Object[] { siteName,
												vcenterServer, ex.getMessage() });
									}
								}
							}
							Calendar rightnow = Calendar.getInstance();
							Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_PERF_MAIN_LOOP_AT_%S", new Object[] { siteName, vcenterServer,DumpUtil.getTime(rightnow.getTimeZone()) });
							long cycleStartMillis = System.currentTimeMillis();
							// Called before every connection, so leftover files for this server
							// are handled before new ones are written.
							FileUtils.cleanupFolder(new File(rootDrive +"/"+perfFolderName), vcenterServer);
							
							connection.connect();
							Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_PERF_CONNECTED_TO_VCENTER_SERVER_%S", new Object[] { siteName, vcenterServer, this.url });

							super.updateStatus("PADUL_DATA_COLLECTION_IS_IN_PROGRESS", false, probeConfig);
							// A stop request is honoured right after connecting and again after
							// collecting, each time disconnecting first.
							if (isStopRequested()) {
								connection.disconnect();
								logServiceShutdown();
								super.updateStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
								return;
							}
							if (isStopRequested()) {
								connection.disconnect();
								logServiceShutdown();
								super.updateStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
								return;
							}
							doRealtime();
							if (isStopRequested()) {
								connection.disconnect();
								logServiceShutdown();
								super.updateStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
								return;
							}
							connection.disconnect();
							Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_DISCONNECTED_FROM_VCENTER_%S", new Object[] { siteName, vcenterServer,DumpUtil.getTime(this.endTime.getTimeZone())  });

							super.updateStatus("PADUL_PERFORMANCE_FILE_HAS_BEEN_CREATED", false, probeConfig);
							doPostCollectionTasks(new java.util.Date(), probeConfig);
							this.setFileReady(true);
							// sleep for the rest of the sampling period
							long time = System.currentTimeMillis() - cycleStartMillis;
							long sleepTime = samplingPeriod * 1000 - time;
							if (sleepTime < 0) {
								Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_SKIPPING_SLEEP_DUE_TO_EXCESSIVE_PROCESSING_TIME_...", new Object[] { siteName,
										vcenterServer });
							} else {
								final long st = sleepTime;
								sleepTime += System.currentTimeMillis();
								Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_SLEEPING_FOR_%D_MILLISECS", new Object[] { siteName, vcenterServer, st });
								super.markSleepStart(new java.util.Date(), samplingPeriod, probeConfig);
								while (System.currentTimeMillis() < sleepTime) {
									Thread.sleep(500);
									if (isStopRequested()) {
										break;
									}
								}
								Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_SLEEP_OVER", new Object[] { siteName, vcenterServer });
							}

						} catch (Exception ex) {
							Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_%S_IN_DOPERF", new Object[] { siteName, vcenterServer, ex.toString() });
							logMessage(LogLevel.ERROR, false, DumpUtil.getStackTrace(ex));
							Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_SLEEPING_FOR_%D_SECS_BEFORE_NEXT_TRY...", new Object[] { siteName, vcenterServer,reconnectDelay });
							// The pause uses reconnectDelay seconds and does not check for a stop
							// request until it ends.
							Thread.sleep(reconnectDelay * 1000);
							super.updateStatus("PADUL_ERROR_IN_DATA_COLLECTION", true, probeConfig);
						}
					} else {
						connection.disconnect();
						logServiceShutdown();
						super.updateStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
						return;
					}
				} else {

					// Stops for good once the controller reports no runtime left for this
					// configuration.
					Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_PERFCOUNTERS_CONFIGURED_RUN_TIME_OVER._STOPPING_NOW.", new Object[] { siteName, vcenterServer });
					super.updateStatus("PADUL_RUNTIME_OVER_DUE_TO_LICENSE_EXPIRATION", false, probeConfig);
					return;
				}

			}
		} catch (Exception ex) {
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_%S_IN_DOPERF", new Object[] { siteName, vcenterServer, ex.toString() });
			logMessage(LogLevel.ERROR, false, DumpUtil.getStackTrace(ex));
			super.updateStatus("PADUL_ERROR_IN_DATA_COLLECTION", true, probeConfig);
		}
	}

	public void logServiceStart() {
		Calendar rightnow = Calendar.getInstance();
		Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_***_PERF_SERVICE_STARTED_AT_%S_***", new Object[] { siteName, vcenterServer,DumpUtil.getTime(rightnow.getTimeZone())  });
	}

	public void logServiceShutdown() {
		Calendar rightnow = Calendar.getInstance();
		Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_[%S]_[%S]_***_SHUTTING_DOWN_PERF_SERVICE_AT_%S_***", new Object[] { siteName, vcenterServer,DumpUtil.getTime(rightnow.getTimeZone())  });
	}

	/**
	 * Asks the property collector for the named properties of one object. The result array lines
	 * up with props: a value whose name is not returned stays null. Returns null when the call
	 * throws.
	 */
	public Object[] getProperties(ManagedObjectReference ref, String[] props) {
		try {
			// Create Property Spec
			PropertySpec propertySpec = new PropertySpec();
			propertySpec.setType(ref.getType());
			propertySpec.setPathSet(props);

			// Now create Object Spec
			ObjectSpec objectSpec = new ObjectSpec();
			objectSpec.setObj(ref);

			// Create PropertyFilterSpec using the PropertySpec and ObjectSpec
			// created above.
			PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
			propertyFilterSpec.setPropSet(new PropertySpec[] { propertySpec });

			propertyFilterSpec.setObjectSet(new ObjectSpec[] { objectSpec });

			ObjectContent[] rslts = connection.getSession().getService().retrieveProperties(connection.getSession().getServiceContent().getPropertyCollector(), new PropertyFilterSpec[] { propertyFilterSpec });

			Object[] objArrLst = new Object[props.length];

			if (rslts != null) {
				for (int i = 0; i < rslts.length; i++) {
					DynamicProperty[] dps = rslts[i].getPropSet();
					if (dps != null) {
						for (int j = 0; j < dps.length; j++) {
							DynamicProperty dp = dps[j];
							for (int x = 0; x < objArrLst.length; x++) {
								if (props[x].equals(dp.getName())) {
									objArrLst[x] = dp.getVal();
								}
							}
						}
					}
				}
			}
			return objArrLst;
		} catch (Exception ex) {

			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_%S_IN_GETPROPERTIES", new Object[] { siteName, vcenterServer, ex.toString() });
			logMessage(LogLevel.ERROR, false, DumpUtil.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Buffers the text while wait is true; otherwise writes the buffered line to the writer.
	 */
	public void appendText(BufferedWriter bw, String text, boolean wait) throws IOException {
		if (wait) {
			lineBuffer += text;
		} else {
			flushLine(bw);
		}
	}

	/**
	 * Writes the buffered line followed by a line break and clears the buffer.
	 */
	private void flushLine(BufferedWriter bw) throws IOException {
		bw.write(lineBuffer);
		bw.newLine();
		lineBuffer = "";
	}

	/**
	 * Prefixes every message with the site and server. The log argument does not change the
	 * output.
	 */
	private void logMessage(LogLevel loglevel, boolean log, String msg) {
		Logger.log(LogCategory.PERF, loglevel, "[%s] [%s] %s", new Object[] { siteName, vcenterServer, msg });
	}

}
