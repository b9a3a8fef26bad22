/*
 * Runs buildSpecs over and over until one pass succeeds or a stop is requested. Each pass reads
 * the service content and the server's counter list through the collector's getProperties. It then
 * picks one counter per configured name and walks the inventory from the root folder. It hands the
 * specs, plus a counter map keyed by counter id, to the collector in one setQuerySpecs call. A
 * pass that finds no content or counter list, or that throws, is tried again one sampling interval
 * later.
 */
import com.cs.core.probe.conf.ProbeConfig;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.ServiceContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Builds the collector's query specs on a thread of its own: one PerfQuerySpec per entity of the
 * types the sampling interval serves (realtime, 20 s: hosts and VMs; a historical interval also
 * resource pools, compute resources and clusters), asking for the configured counters of the
 * groups cpu, mem, disk, net and datastore on every instance. It reads the server through the
 * collector's getProperties, tries again every sampling interval until it succeeds, and stops
 * when asked.
 */
public class PerfSpecBuilder extends Thread {

	/**
	 * Order matters: a group's position here selects the row of collector.getCounterGroups() that
	 * holds its configured names. So that array needs its rows in this order, at least five of
	 * them.
	 */
	private static final String[] groups = { "cpu", "mem", "disk", "net", "datastore" };

	private PerfCounterCollector collector;
	/**
	 * volatile, so a requestStop made on another thread is seen by the loops in run.
	 */
	private volatile boolean stopRequested = false;

	public PerfSpecBuilder(DumpUtil context, ProbeConfig probeConfig, PerfCounterCollector collector) {
		this.collector = collector;
	}

	/**
	 * Takes effect within about 500 ms while run waits, or when the current buildSpecs returns; a
	 * server call already in progress is not interrupted.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	public void run() {
		while (!stopRequested) {
			try {
				if (buildSpecs()) {
					return;
				}
			} catch (Exception e) {
				Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_EXCEPTION_%S_IN_BUILDING_QUERY_SPECS", new Object[] { e.toString() });
			}
			// Deadline one sampling interval ahead, computed in long: an interval of 300 s retries
			// 300 000 ms later.
			long retry = System.currentTimeMillis() + collector.getSamplingInterval() * 1000L;
			// Sleeps in 500 ms steps rather than the whole interval, so a stop is noticed quickly.
			while (!stopRequested && System.currentTimeMillis() < retry) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Returns false, so run tries again, when the server gives no service content or no counter
	 * list; returns true once setQuerySpecs has been called.
	 */
	private boolean buildSpecs() throws Exception {
		ManagedObjectReference serviceInstance = new ManagedObjectReference();
		serviceInstance.setType("ServiceInstance");
		serviceInstance.set_value("ServiceInstance");
		Object[] content = collector.getProperties(serviceInstance, new String[] { "content" });
		if (content == null || content[0] == null) {
			return false;
		}
		ServiceContent serviceContent = (ServiceContent) content[0];
		Object[] counters = collector.getProperties(serviceContent.getPerfManager(), new String[] { "perfCounter" });
		if (counters == null || counters[0] == null) {
			return false;
		}

		// one counter per configured group and name: its average rollup where the server has one
		String[][] configured = collector.getCounterGroups();
		// Keyed by group.name, in the server's order. The first counter of a name is kept unless a
		// later one has the average rollup, which replaces it. For example, cpu.usage listed as
		// none, average, maximum ends with average; one listed only as maximum keeps maximum.
		LinkedHashMap<String, PerfCounterInfo> chosen = new LinkedHashMap<String, PerfCounterInfo>();
		PerfCounterInfo[] infos = ((ArrayOfPerfCounterInfo) counters[0]).getPerfCounterInfo();
		for (int i = 0; i < infos.length; i++) {
			// indexOf gives -1 for a group key that is not in groups, and the group >= 0 test
			// skips it.
			int group = Arrays.asList(groups).indexOf(infos[i].getGroupInfo().getKey());
			String name = infos[i].getGroupInfo().getKey() + "." + infos[i].getNameInfo().getKey();
			if (group >= 0 && Arrays.asList(configured[group]).contains(infos[i].getNameInfo().getKey())
					&& (!chosen.containsKey(name) || "average".equals(infos[i].getRollupType().toString()))) {
				chosen.put(name, infos[i]);
			}
		}
		Hashtable counterMap = new Hashtable();
		PerfMetricId[] metricIds = new PerfMetricId[chosen.size()];
		int m = 0;
		for (PerfCounterInfo info : chosen.values()) {
			counterMap.put(Integer.valueOf(info.getKey()), info);
			metricIds[m] = new PerfMetricId();
			metricIds[m].setCounterId(info.getKey());
			metricIds[m++].setInstance("*");
		}

		int interval = collector.getSamplingInterval();
		List<String> types = new ArrayList<String>(Arrays.asList("HostSystem", "VirtualMachine"));
		// 20 is the realtime interval; any other value also adds the three aggregate entity types.
		if (interval != 20) {
			types.addAll(Arrays.asList("ResourcePool", "ComputeResource", "ClusterComputeResource"));
		}
		LinkedHashMap<String, ManagedObjectReference> entities = new LinkedHashMap<String, ManagedObjectReference>();
		// entities receives every object the walk reaches, folders and datacenters included; the
		// type check below keeps only the wanted ones.
		findEntities(serviceContent.getRootFolder(), entities);
		List<PerfQuerySpec> specs = new ArrayList<PerfQuerySpec>();
		for (ManagedObjectReference entity : entities.values()) {
			if (types.contains(entity.getType())) {
				PerfQuerySpec spec = new PerfQuerySpec();
				spec.setEntity(entity);
				spec.setMetricId(metricIds);
				spec.setIntervalId(interval);
				// Integer division: a 3600 s period at a 300 s interval asks for 12 samples, and a
				// period shorter than the interval gives 0.
				spec.setMaxSample(collector.getSamplingPeriod() / interval);
				specs.add(spec);
			}
		}
		Logger.log(LogCategory.PERF, LogLevel.INFO, "PRBLI_QUERY_SPECS_BUILT_FOR_%D_ENTITIES_WITH_%D_COUNTERS", new Object[] { specs.size(), metricIds.length });
		collector.setQuerySpecs(specs.toArray(new PerfQuerySpec[specs.size()]), counterMap);
		return true;
	}

	// walks the inventory from mor, keeping every entity once by its reference
	private void findEntities(ManagedObjectReference mor, LinkedHashMap<String, ManagedObjectReference> entities) {
		// A reference already recorded, keyed by its string form, ends the walk here, so an object
		// reached by two paths yields one spec.
		if (mor == null || entities.containsKey(mor.toString())) {
			return;
		}
		entities.put(mor.toString(), mor);
		String type = mor.getType();
		String[] props;
		if (type.equals("Folder")) {
			props = new String[] { "childEntity" };
		} else if (type.equals("Datacenter")) {
			props = new String[] { "hostFolder", "vmFolder" };
		} else if (type.equals("ComputeResource") || type.equals("ClusterComputeResource")) {
			props = new String[] { "host", "resourcePool" };
		} else if (type.equals("ResourcePool")) {
			props = new String[] { "resourcePool" };
		} else {
			// Any other type, for example HostSystem or VirtualMachine, is kept as an entity but
			// not descended into.
			return;
		}
		Object[] values = collector.getProperties(mor, props);
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] instanceof ManagedObjectReference) {
				findEntities((ManagedObjectReference) values[i], entities);
			} else if (values[i] instanceof ArrayOfManagedObjectReference) {
				ManagedObjectReference[] mors = ((ArrayOfManagedObjectReference) values[i]).getManagedObjectReference();
				for (int j = 0; mors != null && j < mors.length; j++) {
					findEntities(mors[j], entities);
				}
			}
		}
	}
}
