/*
 * Walks a vSphere inventory through the vim25 property collector and writes it as a line-oriented
 * text dump, one record per entity: an "R:" line with a prefixed id (kind tag, site, server, then
 * the managed object reference), "a:" attribute lines, optional "O:" alternate-id lines, and an
 * "r:" line of comma-joined ids of related records. dumpRoot writes the header, then hands the
 * root to dumpEntity, which fetches every property of an object and dispatches on its type to a
 * dump method. It then recurses into child references such as folders, datastores, hosts, VMs and
 * resource pools. dumpHost fills pluginOwners and multipathPolicies before calling dumpHostDisks,
 * which reads them and fills lunCanonicalNames for dumpVm's raw-mapped disks. visitedVms and the
 * three resource-pool context fields carry state across the recursive calls.
 */
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ClusterConfigInfo;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.DVSConfigInfo;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberPnicBacking;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHyperThreadScheduleInfo;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostNetworkConfig;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostPlugStoreTopology;
import com.vmware.vim25.HostPlugStoreTopologyPlugin;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostPortGroupPort;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemIdentificationInfo;
import com.vmware.vim25.HostSystemResourceInfo;
import com.vmware.vim25.HostVirtualSwitchBondBridge;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.PhysicalNicSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.StorageIORMInfo;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineStorageInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one walk: the lookup maps, the visited set and the pool context fields only
 * grow or get overwritten, and nothing in the class clears them, so a second walk on the same
 * instance starts with the first walk's data.
 */
public class InventoryDumper {

	/**
	 * Kind tags that open ids; the key methods below append site and server, so an id carries its
	 * kind, the site and the server before the object reference.
	 */
	private String vcPrefix = "vc#";
	private String dcPrefix = "dc#";
	private String vmPrefix = "vm#";
	private String dsPrefix = "ds#";
	private String networkPrefix = "n#";
	private String computeResourcePrefix = "cr#";
	private String clusterResourcePrefix = "ccr#";
	private String hostPrefix = "h#";
	private String resourcePoolPrefix = "rp#";
	private String diskPrefix = "disk#";
	private String hbaPrefix = "hba#";
	private String scsiDiskPrefix = "diskscsi#";
	private String vdiskPrefix = "vdisk#";
	private String diskPartitionPrefix = "diskpart#";
	private String datastorePartPrefix = "dspart#";
	private String vcpuPrefix = "vcpu#";
	private String vnicPrefix = "vn#";
	private String cpuPrefix = "cpu#";
	private String portGroupPrefix = "pg#";
	private String pnicPrefix = "pn#";
	private String vswitchPrefix = "vs#";
	private String dvsPrefix = "dvs#";
	private String dvPortGroupPrefix = "dvpg#";
	/**
	 * These four tags are returned bare by their getters and prefix storage-array volume ids that
	 * are built from an array serial and a LUN number, with no site or server part.
	 */
	private String naaLunPrefix = "naLun#";
	private String smisVolPrefix = "SmisVol#";
	private String raidLdevPrefix = "raidLdev#";
	private String dfLuPrefix = "dfLU#";
	private String snapPrefix = "snap#";
	private String baseVdiskPrefix = "basevdisk#";
	/**
	 * Opens each record line, so a reader can split the dump into records at lines starting with
	 * this tag.
	 */
	private String relationPrefix = "R:";

	private String basicFileName = "basic.csv";
	private String siteName;
	private String serverName;

	/**
	 * Resource-pool context written by dumpEntity just before it recurses into a pool and read by
	 * dumpResourcePool to build its r: line. lastEntityType starts as ComputeResource, so a pool
	 * reached before any owner is recorded links to a compute-resource id.
	 */
	private String parentPoolRef = "";
	private String lastEntityRef = "";
	private String lastEntityType = "ComputeResource";

	/**
	 * LUN uuid to canonical name, filled by dumpHostDisks and read by dumpVm to name the LUN
	 * behind a raw-mapped disk; a later host with the same uuid overwrites the entry.
	 */
	private HashMap lunCanonicalNames;
	/**
	 * Storage device id, with its key prefix stripped, to owning plugin key; filled by dumpHost
	 * and looked up by LUN uuid in dumpHostDisks.
	 */
	private HashMap pluginOwners;
	/**
	 * LUN id to multipath policy name, filled by dumpHost before dumpHostDisks reads it for the
	 * a:mpPolicy line.
	 */
	private HashMap multipathPolicies;
	/**
	 * References of VMs already written; membership is decided by the reference's equals and
	 * hashCode, so it stops a VM reached both from a folder and from a host from being dumped
	 * twice.
	 */
	private HashSet visitedVms;
	private TimeZone timeZone;
	/**
	 * Set by dumpRoot from the header; stays empty when the endpoint does not report the
	 * VirtualCenter API type, and dumpDatacenter then omits its link to the vc record.
	 */
	private String instanceUuid = "";

	public InventoryDumper(TimeZone tz, String site, String server) {
		timeZone = tz;
		siteName = site;
		// Commas are removed from the site because the site is embedded in ids, and r: lines join
		// ids with commas; for example "East,1" becomes "East1".
		if (!FileUtils.isEmpty(siteName) && siteName.contains(",")) {
			siteName = siteName.replace(",", "");
		}
		serverName = server;
		lunCanonicalNames = new HashMap();
		pluginOwners = new HashMap();
		multipathPolicies = new HashMap();
		visitedVms = new HashSet();
	}

	// We use the prefixes and relation prefixes to form the CSV ids
	public String vcKey() {
		// For site "lab" and server "vc01" this gives "vc#lab_vc01_", and a full id is that string
		// followed by an object reference or some other suffix.
		return (vcPrefix + siteName + "_" + serverName + "_");
	}

	public String dcKey() {
		return dcPrefix + siteName + "_" + serverName + "_";
	}

	public String hostKey() {
		return hostPrefix + siteName + "_" + serverName + "_";
	}

	public String vmKey() {
		return vmPrefix + siteName + "_" + serverName + "_";
	}

	public String resourcePoolKey() {
		return resourcePoolPrefix + siteName + "_" + serverName + "_";
	}

	public String datastoreKey() {
		return dsPrefix + siteName + "_" + serverName + "_";
	}

	public String networkKey() {
		return networkPrefix + siteName + "_" + serverName + "_";
	}

	public String computeResourceKey() {
		return computeResourcePrefix + siteName + "_" + serverName + "_";
	}

	public String clusterResourceKey() {
		return clusterResourcePrefix + siteName + "_" + serverName + "_";
	}

	public String diskKey() {
		return (diskPrefix + siteName + "_" + serverName + "_");
	}

	public String hbaKey() {
		return (hbaPrefix + siteName + "_" + serverName + "_");

	}

	public String scsiDiskKey() {
		return (scsiDiskPrefix + siteName + "_" + serverName + "_");
	}

	public String diskPartitionKey() {
		return (diskPartitionPrefix + siteName + "_" + serverName + "_");
	}

	public String datastorePartKey() {
		return (datastorePartPrefix + siteName + "_" + serverName + "_");
	}

	public String vdiskKey() {
		return (vdiskPrefix + siteName + "_" + serverName + "_");
	}

	public String vcpuKey() {
		return (vcpuPrefix + siteName + "_" + serverName + "_");
	}

	public String vnicKey() {
		return (vnicPrefix + siteName + "_" + serverName + "_");
	}

	public String dvsKey() {
		return (dvsPrefix + siteName + "_" + serverName + "_");
	}

	public String dvPortGroupKey() {
		return dvPortGroupPrefix + siteName + "_" + serverName + "_";
	}

	public String cpuKey() {
		return (cpuPrefix + siteName + "_" + serverName + "_");
	}

	public String portGroupKey() {
		return (portGroupPrefix + siteName + "_" + serverName + "_");
	}

	public String pnicKey() {
		return (pnicPrefix + siteName + "_" + serverName + "_");
	}

	public String vswitchKey() {
		return vswitchPrefix + siteName + "_" + serverName + "_";
	}

	/**
	 * Unlike the key methods, these return only the tag, because array volume ids do not depend on
	 * which collector saw them.
	 */
	public String naaLunPrefixValue() {
		return naaLunPrefix;
	}

	public String smisVolPrefixValue() {
		return smisVolPrefix;
	}

	public String raidLdevPrefixValue() {
		return raidLdevPrefix;
	}

	public String dfLuPrefixValue() {
		return dfLuPrefix;
	}

	public String snapPrefixValue() {
		return (snapPrefix);
	}

	public String baseVdiskKey() {
		return (baseVdiskPrefix + siteName + "_" + serverName + "_");
	}

	/**
	 * Accepts a message and does nothing with it.
	 */
	public void ignoreMessage(String msg) {
	}

	public void dumpRoot(ManagedObjectReference mor, VimPortType vimPort,
			ServiceContent serviceContent, BufferedWriter file)
			throws Exception {
		// The header runs first so that instanceUuid is known before any datacenter record asks
		// for it.
		instanceUuid = writeVcHeader(file, serviceContent);
		dumpEntity(mor, vimPort, serviceContent, file);
	}

	/**
	 * Depth-first walk: write the record for mor, then follow the child-reference properties it
	 * holds. Returns false only when retrieval yields nothing or a null content entry; any
	 * exception is logged and still yields true, so a sibling's failure does not stop the caller's
	 * loop.
	 */
	public boolean dumpEntity(ManagedObjectReference mor, VimPortType vimPort,
			ServiceContent serviceContent, BufferedWriter file)
			throws Exception {
		try {
			// All properties of mor are fetched in one call; retrieveObject returns null for a
			// null reference, an empty reply or a failed call, and the walk stops here for this
			// branch.
			ObjectContent[] oContents = retrieveObject(mor, vimPort,
					serviceContent);
			if (oContents == null)
				return false;
			logLine(LogLevel.DEBUG, false, "Entity::dumpAllData: Processing "
					+ mor.toString());
			for (int k = 0; k < oContents.length; k++) {
				ObjectContent oc = oContents[k];
				// A null content entry abandons this object and any remaining entries with false.
				if (oc == null)
					return false;

				// handle the types that we care about first so we get the xref
				// lines at the front of the file
				// then navigate the object references
				String objectType = mor.getType();
				// The dispatch uses the type of mor, not of the content. Datastores, distributed
				// switches, distributed portgroups and VMs return right after writing, so their
				// properties are never walked; folders and other unlisted types fall to the log
				// line below and are only walked for children.
				if (objectType.equals("Datacenter")) {
					dumpDatacenter(mor, oc, file, vimPort, serviceContent, "");
				} else if (objectType.equals("ComputeResource")) {
					dumpComputeResource(mor, oc, file, vimPort, serviceContent,
							"");
				} else if (objectType.equals("ClusterComputeResource")) {
					dumpClusterResource(mor, oc, file, vimPort, serviceContent,
							"");
				} else if (objectType.equals("Datastore")) {
					dumpDatastore(mor, oc, file, vimPort, serviceContent, "");
					return (true);
				} else if (objectType.equals("VmwareDistributedVirtualSwitch")) {
					dumpDvSwitch(mor, oc, file, vimPort, serviceContent, "");
					return (true);
				} else if (objectType.equals("DistributedVirtualPortgroup")) {
					dumpDvPortGroup(mor, oc, file, vimPort, serviceContent, "");
					return (true);
				} else if (objectType.equals("HostSystem")) {
					// A host record is followed by its Fibre Channel HBA records and by one record
					// per LUN alternate name; dumpHost itself also writes the disk records through
					// dumpHostDisks.
					dumpHost(mor, oc, file, vimPort, serviceContent, "");
					dumpHostHbas(mor, oc, file);
					dumpDiskLuns(mor, oc, file);

				} else if (objectType.equals("ResourcePool")) {
					dumpResourcePool(mor, oc, file, vimPort, serviceContent, "");
				} else if (objectType.equals("VirtualMachine")) {
					// The VM is added to the set before dumping, so even a VM whose dump fails is
					// not retried when reached again from a host.
					if (!visitedVms.contains(mor)) {
						visitedVms.add(mor);
						dumpVm(mor, oc, file, vimPort, serviceContent, "");
					}
					return (true);
				} else {
					logLine(LogLevel.DEBUG, false,
							"Entity::dumpAllData: Ignored " + objectType + " "
									+ mor.toString());
				}
				// Children are visited only after the parent's record is complete, so each child's
				// r: line refers to a record already earlier in the file.
				for (int j = 0; j < oc.getPropSet().length; j++) {
					DynamicProperty dp = oc.getPropSet()[j];
					String pName = dp.getName();

					// childEntity is followed only for the listed types; other kinds reached this
					// way, such as networks or datastores, are not recursed from here. Datastores
					// are picked up through a datacenter's datastore property instead.
					if (pName.equals("childEntity")) {
						ArrayOfManagedObjectReference morRefs = (ArrayOfManagedObjectReference) dp
								.getVal();
						ManagedObjectReference[] mors = morRefs
								.getManagedObjectReference();
						if (mors != null) {
							for (int i = 0; i < mors.length; i++) {
								// only recursive call for things we care about
								if (mors[i].getType().equals("Datacenter")
										|| mors[i]
												.getType()
												.equals("ComputeResource")
										|| mors[i]
												.getType()
												.equals("VirtualMachine")
										|| mors[i]
												.getType()
												.equals("ClusterComputeResource")
										|| mors[i]
												.getType()
												.equals("VmwareDistributedVirtualSwitch")
										|| mors[i]
												.getType()
												.equals("DistributedVirtualPortgroup")
										|| mors[i].getType().equals("Folder"))

									dumpEntity(mors[i], vimPort, serviceContent,
											file);
							}
						}
					} else if (pName.equals("hostFolder"))
						dumpEntity(
								(ManagedObjectReference) dp.getVal(),
								vimPort,
								serviceContent, file);
					else if (pName.equals("networkFolder"))
						dumpEntity(
								(ManagedObjectReference) dp.getVal(),
								vimPort,
								serviceContent, file);
					else if (pName.equals("vmFolder"))
						dumpEntity(
								(ManagedObjectReference) dp.getVal(),
								vimPort,
								serviceContent, file);
					else if (pName.equals("datastore")) {
						// Only a datacenter's datastore list is followed, so datastores are not
						// dumped again from each host or cluster that also lists them.
						if (mor.getType().equals("Datacenter")) {
							ArrayOfManagedObjectReference morRefs = (ArrayOfManagedObjectReference) dp
									.getVal();
							ManagedObjectReference[] mors = morRefs
									.getManagedObjectReference();

							if (mors != null) {
								for (int i = 0; i < mors.length; i++) {
									dumpEntity(mors[i], vimPort,
											serviceContent, file);
								}
							}
						}
					} else if (pName.equals("vm")) {
						// Only a host's vm list is followed here; the visited check keeps VMs
						// already written from a folder walk from being dumped again.
						if (mor.getType().equals("HostSystem")) {
							ArrayOfManagedObjectReference morRefs = (ArrayOfManagedObjectReference) dp
									.getVal();
							ManagedObjectReference[] mors = morRefs
									.getManagedObjectReference();

							if (mors != null) {
								for (int i = 0; i < mors.length; i++) {
									if (!visitedVms.contains(mors[i])) {
										dumpEntity(mors[i], vimPort,
												serviceContent, file);
										visitedVms.add(mors[i]);
									}
								}
							}
						}
					} else if (pName.equals("host")) {
						ArrayOfManagedObjectReference morRefs = (ArrayOfManagedObjectReference) dp
								.getVal();
						ManagedObjectReference[] mors = morRefs
								.getManagedObjectReference();

						if (mors != null) {
							for (int i = 0; i < mors.length; i++) {
								dumpEntity(mors[i], vimPort, serviceContent,
										file);
							}
						}
					} else if (pName.equals("resourcePool")) {

						// The class-name test separates the array form of resourcePool, which
						// lists child pools, from the single-reference form, which is the root
						// pool of a compute resource or cluster.
						if (dp.getVal().getClass().toString()
								.indexOf("ArrayOfManagedObjectReference") >= 0) {
							ArrayOfManagedObjectReference morRefs = (ArrayOfManagedObjectReference) dp
									.getVal();
							ManagedObjectReference[] mors = morRefs
									.getManagedObjectReference();
							// dumpResourcePool reads parentPoolRef, lastEntityRef and
							// lastEntityType to build its r: line, so they are set here before the
							// recursive calls; parentPoolRef before each one, as a child's own walk
							// sets it to that child.
							if (mors != null) {
								for (int i = 0; i < mors.length; i++) {
									parentPoolRef = mor.toString();
									dumpEntity(mors[i], vimPort,
											serviceContent, file);
								}

							}
						} else {
							// Entering a root pool records its owner for dumpResourcePool and
							// clears the parent pool, so the root pool's r: line names only the
							// owner.
							ManagedObjectReference rootPool = (ManagedObjectReference) dp
									.getVal();
							lastEntityRef = mor.toString();
							lastEntityType = mor.getType();
							parentPoolRef = "";
							dumpEntity(rootPool, vimPort, serviceContent, file);
						}
					}
				}

			}
		} catch (Exception e) {
			// Logged with the full stack trace and reported as success, so the caller keeps
			// walking the remaining siblings.
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_DUMPALLDATA_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
			return (true);
		} finally {
		}
		return (true);
	}

	/**
	 * Always writes a "t:" timestamp line in the given time zone; the vc record is added only when
	 * the service reports the VirtualCenter API type. Returns that service's instance uuid, or an
	 * empty string for other endpoints or after a failure, which is logged.
	 */
	public String writeVcHeader(BufferedWriter file,
			ServiceContent serviceContent)
	{
		String retVal = "";
		try {
			file.write("t:" + DumpUtil.getTime(timeZone));
			file.newLine();
			if (serviceContent.getAbout() != null) {
				if (serviceContent.getAbout().getApiType() != null) {
					if (serviceContent.getAbout().getApiType()
							.equals("VirtualCenter")) {
						retVal = serviceContent.getAbout().getInstanceUuid();
						file.write(relationPrefixValue() + vcKey()
								+ serviceContent.getAbout().getInstanceUuid());
						file.newLine();
						file.write("a:name="
								+ serviceContent.getAbout().getName());
						file.newLine();
						file.write("a:fullName="
								+ serviceContent.getAbout().getFullName());
						file.newLine();
						file.write("a:version="
								+ serviceContent.getAbout().getVersion());
						file.newLine();
						// The extra empty line separates the header block from the first entity
						// record.
						file.newLine();
					}
				}

			}
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_EXTENSIONMANAGER_<COL>_%S",
					new Object[] { siteName, serverName, e.getMessage() });
		} finally {
		}
		return (retVal);
	}

	/**
	 * Writes the datacenter record and, when a vCenter header was written, an r: link to the vc
	 * record. ignoreParents, when non-empty, is copied verbatim after the R: line; dumpEntity
	 * always passes an empty string.
	 */
	public boolean dumpDatacenter(ManagedObjectReference mor, ObjectContent oc,
			BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String ignoreParents)
			throws Exception {
		try {
			if (oc == null || mor == null)
				return (false);
			file.write(relationPrefixValue() + dcKey() + mor.toString());
			file.newLine();
			if (!ignoreParents.equals("")) {
				file.write(ignoreParents);
				file.newLine();
			}
			int index = findPropIndex(oc, "name");
			// A datacenter without a name property ends here with false after its R: line is
			// already written, so the record has no attributes.
			if (index == -1)
				return (false);
			file.write("a:name=" + oc.getPropSet()[index].getVal().toString());
			file.newLine();
			if (!instanceUuid.equals("")) {
				file.write("r:" + vcKey() + instanceUuid);
				file.newLine();
			}
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_DATACENTERDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
			return (false);
		} finally {
		}
		return (true);
	}

	/**
	 * Writes a datastore's size, type, URL and storage I/O control state, then an r: line listing
	 * each mounting host and, for VMFS, each host's disk backing an extent. Returns false, after
	 * closing the r: line, when info, host or the mount list is absent.
	 */
	public boolean dumpDatastore(ManagedObjectReference mor, ObjectContent oc,
			BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String ignoreParents)
			throws Exception {
		try {
			if (oc == null || mor == null)
				return (false);
			// A blank line separates each record from the previous one; most dump methods begin
			// this way.
			file.newLine();
			file.write(relationPrefixValue() + datastoreKey() + mor.toString());
			file.newLine();
			if (!ignoreParents.equals("")) {
				file.write(ignoreParents);
				file.newLine();
			}
			boolean foundName = false;
			int index = findPropIndex(oc, "name");
			// The name property is preferred; the summary's name is used only when that property
			// is absent.
			if (index != -1) {
				file.write("a:name="
						+ oc.getPropSet()[index].getVal().toString());
				file.newLine();
				foundName = true;
			}
			index = findPropIndex(oc, "summary");
			if (index == -1)
				return (false);
			DatastoreSummary dss = (DatastoreSummary) oc.getPropSet()[index]
					.getVal();
			if (dss == null)
				return (false);
			if (!foundName) {
				file.write("a:name=" + dss.getName());
				file.newLine();
			}
			long capacity = dss.getCapacity();
			file.write("a:capacity=" + capacity);
			file.newLine();
			long freeSpace = dss.getFreeSpace();
			file.write("a:freeSpace=" + freeSpace);
			file.newLine();
			long uncommitted = 0;
			Long reportedUncommitted = dss.getUncommitted();
			if (reportedUncommitted != null)
				uncommitted = reportedUncommitted.longValue();
			file.write("a:uncommitted=" + uncommitted);
			file.newLine();
			// Provisioned space is capacity minus free space plus uncommitted space; for example
			// capacity 1000, free 400 and uncommitted 300 give 900. A missing uncommitted value
			// counts as 0.
			file.write("a:provisionedSpace=" + (capacity - freeSpace + uncommitted));
			file.newLine();

			file.write("a:type=" + dss.getType());
			file.newLine();
			// NAS datastores report remote host and path; anything else falls
			// back to the summary URL
			index = findPropIndex(oc, "info");
			// A non-NAS info object fails the cast and lands in the catch, which writes the
			// summary URL instead, so one a:URL line follows in either case.
			try {
				NasDatastoreInfo nasInfo = (NasDatastoreInfo) oc.getPropSet()[index]
						.getVal();
				if (index == -1) {
					file.newLine();
				}
				HostNasVolume hnv = nasInfo.getNas();
				file.write("a:URL=" + hnv.getRemoteHost() + ":"
						+ hnv.getRemotePath());

			} catch (Exception e) {
				file.write("a:URL=" + dss.getUrl());
			}
			file.newLine();

			// A missing iormConfiguration property and a null value are both written as disabled.
			index = findPropIndex(oc, "iormConfiguration");
			if (index >= 0) {
				StorageIORMInfo siormi = (StorageIORMInfo) oc.getPropSet()[index]
						.getVal();
				if (siormi == null) {
					logLine(LogLevel.DEBUG, true,
							"Datastore: StorageIORMInfo is null");
					file.write("a:sioc=disabled");
				} else {
					if (siormi.isEnabled()) {
						file.write("a:sioc=enabled");
					} else {
						file.write("a:sioc=disabled");
					}
				}
			} else {
				file.write("a:sioc=disabled");
			}
			file.newLine();

			// The r: prefix is written before info and host are checked, so each early return
			// below first closes the line.
			file.write("r:");
			index = findPropIndex(oc, "info");
			if (index == -1) {
				file.newLine();
				return (false);
			}
			DatastoreInfo dsi = (DatastoreInfo) oc.getPropSet()[index].getVal();
			index = findPropIndex(oc, "host");
			if (index == -1) {
				file.newLine();
				return (false);
			}
			ArrayOfDatastoreHostMount aohm = (ArrayOfDatastoreHostMount) oc
					.getPropSet()[index].getVal();
			DatastoreHostMount[] hosts = aohm.getDatastoreHostMount();
			if (hosts == null) {
				file.newLine();
				return (false);
			}
			// Each mounting host contributes its host id; for VMFS it also contributes one disk id
			// per extent, built from the host reference, "^" and the extent's disk name. Every id
			// ends with a comma, and the trailing comma stays at the end of the line.
			for (int j = 0; j < hosts.length; j++) {
				DatastoreHostMount dhm = hosts[j];

				file.write(hostKey() + dhm.getKey().toString() + ",");
				if (dsi.getClass().toString()
						.indexOf("VmfsDatastoreInfo") >= 0) {
					VmfsDatastoreInfo vdi = (VmfsDatastoreInfo) dsi;
					HostScsiDiskPartition[] lunPartitions = vdi.getVmfs()
							.getExtent();
					if (dsi == null || lunPartitions == null) {
						file.newLine();
						return (false);
					}
					for (int k = 0; k < lunPartitions.length; k++) {
						file.write(diskKey() + dhm.getKey().toString() + "^"
								+ lunPartitions[k].getDiskName() + ",");
					}
				}

			}
			file.newLine();
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_DATASTOREDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
			return (false);
		} finally {
		}
		return (true);
	}

	/**
	 * Writes a standalone compute resource with an r: link to its datacenter, taken two steps up
	 * the parent chain through resolvePath.
	 */
	public boolean dumpComputeResource(ManagedObjectReference mor,
			ObjectContent oc, BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String ignoreParents)
			throws Exception {
		try {
			if (oc == null || mor == null)
				return (false);
			file.newLine();
			file.write(relationPrefixValue() + computeResourceKey()
					+ mor.toString());
			file.newLine();
			if (!ignoreParents.equals("")) {
				file.write(ignoreParents);
				file.newLine();
			}

			if (oc == null || mor == null)
				return (false);

			int index = findPropIndex(oc, "name");
			if (index == -1)
				return (false);
			file.write("a:name=" + oc.getPropSet()[index].getVal().toString());
			file.newLine();
			file.write("r:");
			// "parent.parent" resolves the parent and then that object's parent; the first result
			// is written as the datacenter id. A null result makes get(0) throw, and the catch
			// logs and returns false.
			List<ManagedObjectReference> grandParents = resolvePath("parent.parent", mor,
					vimPort, serviceContent);
			ManagedObjectReference mo = grandParents.get(0);
			file.write(dcKey() + mo.toString());
			file.newLine();
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_COMPUTERESOURCEDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
			return (false);
		} finally {
		}
		return (true);
	}

	/**
	 * Writes a cluster record with its HA and DRS state and an r: link to the grandparent written
	 * as a datacenter id. Unlike dumpComputeResource, a null path result leaves the r: line empty
	 * instead of failing.
	 */
	public boolean dumpClusterResource(ManagedObjectReference mor,
			ObjectContent oc, BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String ignoreParents)
			throws Exception {
		try {
			if (oc == null || mor == null)
				return (false);
			file.newLine();
			file.write(relationPrefixValue() + clusterResourceKey()
					+ mor.toString());
			file.newLine();
			if (!ignoreParents.equals("")) {
				file.write(ignoreParents);
				file.newLine();
			}
			int index = findPropIndex(oc, "name");
			if (index == -1)
				return (false);
			file.write("a:name=" + oc.getPropSet()[index].getVal().toString());
			file.newLine();
			// Defaults hold when the configuration is null or a feature's enabled flag is null or
			// false; Boolean.TRUE.equals treats a null flag as false.
			String ha = "disabled";
			String drs = "disabled";
			String drsLevel = "";
			index = findPropIndex(oc, "configuration");
			// a:drsLevel appears only when the configuration property exists, and it is empty
			// unless DRS is enabled.
			if (index >= 0) {
				ClusterConfigInfo cci = (ClusterConfigInfo) oc.getPropSet()[index]
						.getVal();
				if (cci == null) {
					logLine(LogLevel.DEBUG, true,
							"Cluster: ClusterConfigInfo is null");
				} else {
					if (cci.getDasConfig() != null) {
						if (Boolean.TRUE.equals(cci.getDasConfig().getEnabled())) {
							ha = "enabled";
						}
					}
					if (cci.getDrsConfig() != null) {
						if (Boolean.TRUE.equals(cci.getDrsConfig().getEnabled())) {
							drs = "enabled";
							drsLevel = cci.getDrsConfig().getDefaultVmBehavior()
									.toString();
						}
					}
				}
				file.write("a:ha=" + ha);
				file.newLine();
				file.write("a:drs=" + drs);
				file.newLine();
				file.write("a:drsLevel=" + drsLevel);
				file.newLine();
			} else {
				file.write("a:ha=" + ha);
				file.newLine();
				file.write("a:drs=" + drs);
				file.newLine();
			}

			file.write("r:");
			List<ManagedObjectReference> grandParents = resolvePath("parent.parent",
					mor, vimPort,
					serviceContent);
			if (grandParents != null) {
				ManagedObjectReference mo = grandParents.get(0);
				if (mo != null) {
					file.write(dcKey() + mo.toString());
				}
			}

			file.newLine();

		} catch (Exception e) {
			// The catch closes any r: line left open before logging, so the next record still
			// starts on a fresh line.
			file.newLine();
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_CLUSTERCOMPUTERESOURCEDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
			return (false);
		} finally {
		}
		return (true);
	}

	/**
	 * Writes a distributed switch with an r: line naming its grandparent as a datacenter and, for
	 * each member host, the physical NICs backing the switch. A backing that is not a pnic backing
	 * fails the cast and ends in the catch with false.
	 */
	public boolean dumpDvSwitch(ManagedObjectReference mor, ObjectContent oc,
			BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String ignoreParents)
			throws Exception {

		try {
			if (oc == null || mor == null)
				return (false);
			file.newLine();
			file.write(relationPrefixValue() + dvsKey() + mor.toString());
			file.newLine();
			if (!ignoreParents.equals("")) {
				file.write(ignoreParents);
				file.newLine();
			}
			int index = findPropIndex(oc, "name");
			if (index == -1)
				return (false);
			file.write("a:name=" + oc.getPropSet()[index].getVal().toString());
			file.newLine();
			List<ManagedObjectReference> grandParents = resolvePath("parent.parent", mor,
					vimPort, serviceContent);
			// The datacenter id ends with a comma because pnic ids may follow on the same line.
			file.write("r:" + dcKey()
					+ grandParents.get(0).toString() + ",");

			index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			DVSConfigInfo config = (DVSConfigInfo) oc.getPropSet()[index]
					.getVal();
			if (config == null)
				return (true);

			if (config.getHost() == null)
				return (true);
			for (int i = 0; i < config.getHost().length; i++) {
				// a member host with no uplink assigned has no pnic spec
				if (((DistributedVirtualSwitchHostMemberPnicBacking) config.getHost()[i]
						.getConfig().getBacking()).getPnicSpec() == null)
					continue;
				for (int j = 0; j < ((DistributedVirtualSwitchHostMemberPnicBacking) config
						.getHost()[i].getConfig().getBacking()).getPnicSpec().length; j++) {
					// A pnic id is written only when both the device name and the member host
					// reference are present; it is the host reference, "^" and the device, which
					// matches the ids dumpHost writes for host NICs.
					if ((((DistributedVirtualSwitchHostMemberPnicBacking) config
							.getHost()[i].getConfig().getBacking())
							.getPnicSpec()[j].getPnicDevice() != null)
							&& (config.getHost()[i].getConfig().getHost() != null))
						file.write(pnicKey()
								+ config.getHost()[i].getConfig().getHost()
								+ "^"
								+ ((DistributedVirtualSwitchHostMemberPnicBacking) config
										.getHost()[i].getConfig().getBacking())
										.getPnicSpec()[j].getPnicDevice()
								+ ",");
				}
			}
			file.newLine();

		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_DISTRIVIRSWITCHDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });

			return (false);
		} finally {
		}

		return (true);

	}

	/**
	 * Writes a distributed portgroup and an r: link to its switch, using dvsKey plus the switch
	 * reference, which is the same id dumpDvSwitch writes on that switch's R: line.
	 */
	public boolean dumpDvPortGroup(ManagedObjectReference mor,
			ObjectContent oc, BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String ignoreParents)
			throws Exception {

		try {
			if (oc == null || mor == null)
				return (false);
			file.newLine();
			file.write(relationPrefixValue() + dvPortGroupKey()
					+ mor.toString());
			file.newLine();
			if (!ignoreParents.equals("")) {
				file.write(ignoreParents);
				file.newLine();
			}
			int index = findPropIndex(oc, "name");
			if (index == -1)
				return (false);
			file.write("a:name=" + oc.getPropSet()[index].getVal().toString());
			file.newLine();

			index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			DVPortgroupConfigInfo portgrp = (DVPortgroupConfigInfo) oc
					.getPropSet()[index].getVal();
			if (portgrp == null)
				return (false);

			if (portgrp.getDistributedVirtualSwitch().toString() == null)
				return (false);
			file.write("r:"
					+ dvsKey()
					+ portgrp.getDistributedVirtualSwitch().toString());
			file.newLine();
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_DISTRIVIRPORTGRPDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });

			return (false);
		} finally {
		}
		return (true);

	}

	/**
	 * Writes a host's hardware, product, resource limits and an r: link to its compute resource or
	 * cluster, then one record per CPU core, its disks, and its virtual switches, portgroups and
	 * physical NICs. The storage plugin and multipath maps are filled before dumpHostDisks runs,
	 * because that method reads them. Any early false return keeps the records already written.
	 */
	public boolean dumpHost(ManagedObjectReference mor, ObjectContent oc,
			BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String ignoreParents)
			throws Exception {
		try {
			if (oc == null || mor == null)
				return (false);
			file.newLine();
			file.write(relationPrefixValue() + hostKey() + mor.toString());
			file.newLine();
			if (!ignoreParents.equals("")) {
				file.write(ignoreParents);
				file.newLine();
			}
			int index = findPropIndex(oc, "name");
			if (index == -1)
				return (false);
			String hostName = oc.getPropSet()[index].getVal().toString();
			file.write("a:name=" + hostName);
			file.newLine();
			index = findPropIndex(oc, "hardware");
			if (index == -1)
				return (false);
			HostHardwareInfo hardware = (HostHardwareInfo) oc.getPropSet()[index]
					.getVal();
			if (hardware == null)
				return (false);

			file.write("a:cpuMemorySize=" + hardware.getMemorySize());
			file.newLine();
			file.write("a:cpuHz=" + hardware.getCpuInfo().getHz());
			file.newLine();
			file.write("a:cpuCores=" + hardware.getCpuInfo().getNumCpuCores());
			file.newLine();
			file.write("a:cpuPackages="
					+ hardware.getCpuInfo().getNumCpuPackages());
			file.newLine();
			file.write("a:cpuThreads="
					+ hardware.getCpuInfo().getNumCpuThreads());
			file.newLine();
			// NUMA detection has its own try, so a missing numaInfo only skips this line and is
			// logged.
			try {
				boolean numaEnabled = false;
				if (hardware.getNumaInfo().getNumaNode() != null) {
					numaEnabled = true;
				}
				file.write("a:numaEnabled=" + numaEnabled);
				file.newLine();

			} catch (Exception e) {
				Logger.error(LogCategory.INVENTORY,
						"Error while setting numa enabled %s",
						new Object[] { e.getMessage() });
			}

			// The CPU technology comes from the first CPU package; an empty or null package list
			// throws and is logged without stopping the host.
			try {
				file.write("a:cpuTechnology="
						+ hardware.getCpuPkg()[0].getDescription());
				file.newLine();
			} catch (Exception e) {
				Logger.error(LogCategory.INVENTORY,
						"Error while setting cpu technology %s",
						new Object[] { e.getMessage() });
			}

			index = findPropIndex(oc, "configManager");
			if (index == -1)
				return (false);
			HostConfigManager hostConfig = (HostConfigManager) oc.getPropSet()[index]
					.getVal();
			if (hostConfig == null)
				return (false);

			// Hyperthreading state needs a second retrieval of the CPU scheduler object; one
			// a:htEnabled line is written per returned content, and any failure only skips this
			// attribute.
			try {
				ObjectContent[] ocary = retrieveObject(
						hostConfig.getCpuScheduler(), vimPort, serviceContent);

				for (int i = 0; i < ocary.length; i++) {
					ObjectContent schedulerContent = ocary[i];
					if (schedulerContent != null) {
						index = findPropIndex(schedulerContent, "hyperthreadInfo");
						HostHyperThreadScheduleInfo hthsi = (HostHyperThreadScheduleInfo) schedulerContent
								.getPropSet()[index].getVal();
						file.write("a:htEnabled=" + hthsi.isActive());
						file.newLine();
					}
				}

			} catch (Exception e) {
				Logger.error(LogCategory.INVENTORY,
						"Error while setting ht enabled %s",
						new Object[] { e.getMessage() });
			}

			index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			HostConfigInfo config = (HostConfigInfo) oc.getPropSet()[index]
					.getVal();
			if (config == null)
				return (false);

			file.write("a:osName=" + config.getProduct().getName());
			file.newLine();
			file.write("a:osType=" + config.getProduct().getOsType());
			file.newLine();
			file.write("a:osVersion=" + config.getProduct().getVersion());
			file.newLine();
			file.write("a:osBuild=" + config.getProduct().getBuild());
			file.newLine();
			file.write("a:vendor=" + hardware.getSystemInfo().getVendor());
			file.newLine();
			file.write("a:model=" + hardware.getSystemInfo().getModel());
			file.newLine();

			HostSystemIdentificationInfo[] identifyingInfo = hardware
					.getSystemInfo().getOtherIdentifyingInfo();
			// The serial number is taken from the first identifying entry whose type key is
			// ServiceTag; break stops the search there, so at most one a:serialNumber line is
			// written.
			if (identifyingInfo != null) {
				for (int i = 0; i < identifyingInfo.length; i++) {
					if (identifyingInfo[i].getIdentifierType() != null) {
						if (identifyingInfo[i].getIdentifierType().getKey()
								.equals("ServiceTag")) {
							file.write("a:serialNumber="
									+ identifyingInfo[i].getIdentifierValue());
							file.newLine();
							break;
						}
					}
				}
			}

			index = findPropIndex(oc, "systemResources");
			if (index == -1)
				return (false);
			HostSystemResourceInfo hostresource = (HostSystemResourceInfo) oc
					.getPropSet()[index].getVal();
			if (hostresource == null)
				return (false);
			long cpuAllocationLimit = hostresource.getConfig()
					.getCpuAllocation().getLimit();
			// A limit of -1 is written as "unlimited" and any other value as its number; for
			// example -1 gives "unlimited" and 2400 gives "2400".
			String cpuLimit = (cpuAllocationLimit == -1) ? "unlimited"
					: String.valueOf(cpuAllocationLimit);
			file.write("a:cpuAllocationLimit=" + cpuLimit);
			file.newLine();
			file.write("a:cpuAllocationReservation="
					+ hostresource.getConfig().getCpuAllocation()
							.getReservation());
			file.newLine();
			long memoryAllocationLimit = hostresource.getConfig()
					.getMemoryAllocation().getLimit();
			String memoryLimit = (memoryAllocationLimit == -1) ? "unlimited"
					: String.valueOf(memoryAllocationLimit);
			file.write("a:memoryAllocationLimit=" + memoryLimit);
			file.newLine();
			file.write("a:memoryAllocationReservation="
					+ hostresource.getConfig().getMemoryAllocation()
							.getReservation());
			file.newLine();
			OptionValue[] hostConfigInfoValue = config.getOption();

			// The three option keys are matched case-insensitively and each match writes its own
			// line. A null option array raises here and sends the whole host to the outer catch.
			for (int z = 0; z < hostConfigInfoValue.length; z++) {
				if ((hostConfigInfoValue[z].getKey())
						.equalsIgnoreCase("DataMover.HardwareAcceleratedMove")) {
					logLine(LogLevel.DEBUG, false,
							"DataMover.HardwareAcceleratedMove : "
									+ hostConfigInfoValue[z].getValue());
					file.write("a:hardwareAcceleratedMove="
							+ hostConfigInfoValue[z].getValue());
					file.newLine();
				}
				if ((hostConfigInfoValue[z].getKey())
						.equalsIgnoreCase("DataMover.HardwareAcceleratedInit")) {
					logLine(LogLevel.DEBUG, false,
							"DataMover.HardwareAcceleratedInit : "
									+ hostConfigInfoValue[z].getValue());
					file.write("a:hardwareAcceleratedInit="
							+ hostConfigInfoValue[z].getValue());
					file.newLine();
				}
				if ((hostConfigInfoValue[z].getKey())
						.equalsIgnoreCase("VMFS3.HardwareAcceleratedLocking")) {
					logLine(LogLevel.DEBUG, false,
							"VMFS3.HardwareAcceleratedLocking : "
									+ hostConfigInfoValue[z].getValue());
					file.write("a:hardwareAcceleratedLocking="
							+ hostConfigInfoValue[z].getValue());
					file.newLine();
				}
			}
			// Records which storage plugin owns each device. The device key prefix is stripped so
			// dumpHostDisks can look the owner up by LUN uuid; a device seen again on another host
			// overwrites the earlier owner.
			try {
				HostStorageDeviceInfo storageDeviceInfo = config
						.getStorageDevice();
				if (storageDeviceInfo != null) {
					HostPlugStoreTopology plugstoreTopologyInfo = storageDeviceInfo
							.getPlugStoreTopology();
					if (plugstoreTopologyInfo != null) {
						HostPlugStoreTopologyPlugin[] plugin = plugstoreTopologyInfo
								.getPlugin();
						if (plugin != null) {
							logLine(LogLevel.DEBUG, false, "Host " + hostName
									+ "has " + plugin.length
									+ " storage plugins");
							for (int z = 0; z < plugin.length; z++) {
								String key = plugin[z].getKey();
								logLine(LogLevel.DEBUG, false, "Key " + key);
								String[] device = plugin[z].getDevice();
								if (device != null) {
									for (int i = 0; i < device.length; i++) {
										// Get rid of the prefix
										device[i] = device[i]
												.replace(
														"key-vim.host.PlugStoreTopology.Device-",
														"");
										logLine(LogLevel.DEBUG, false,
												device[i]);
										pluginOwners.put(device[i], key);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.log(
						LogCategory.INVENTORY,
						LogLevel.ERROR,
						"PRBLE_[%S]_[%S]_EXCEPTION_RETRIEVING_STORAGE_PLUGINS_<COL>_%S",
						new Object[] { siteName, serverName,
								DumpUtil.getStackTrace(e) });

			}
			// Records each LUN's multipath policy by LUN id; a failure part way, such as a LUN
			// without policy, is logged and keeps the entries already added.
			try {
				HostStorageDeviceInfo storageDeviceInfo = config
						.getStorageDevice();
				if (storageDeviceInfo != null) {
					HostMultipathInfo hostMultipathInfo = storageDeviceInfo
							.getMultipathInfo();
					if (hostMultipathInfo != null) {
						HostMultipathInfoLogicalUnit[] lunInfo = hostMultipathInfo
								.getLun();
						if (lunInfo != null) {
							for (int z = 0; z < lunInfo.length; z++) {
								multipathPolicies.put(lunInfo[z].getId(),
										lunInfo[z].getPolicy().getPolicy());
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.log(
						LogCategory.INVENTORY,
						LogLevel.ERROR,
						"PRBLE_[%S]_[%S]_EXCEPTION_RETRIEVING_MULTIPATH_INFO_<COL>_%S",
						new Object[] { siteName, serverName,
								DumpUtil.getStackTrace(e) });

			}
			file.write("r:");
			List<ManagedObjectReference> parents = resolvePath("parent", mor,
					vimPort, serviceContent);
			if (parents == null) {
				file.newLine();
				return false;
			}
			// A parent of type ComputeResource links to a compute-resource id; any other parent
			// type is written as a cluster id.
			if (parents.get(0).getType().equals(
					"ComputeResource")) {
				file.write(computeResourceKey()
						+ parents.get(0).toString());
			} else
				file.write(clusterResourceKey()
						+ parents.get(0).toString());
			file.newLine();
			// Create virtual view for the CPU
			for (int i = 0; i < hardware.getCpuInfo().getNumCpuCores(); i++) {
				file.newLine();
				file.write(relationPrefixValue() + cpuKey() + mor.toString()
						+ "^" + i);
				file.newLine();
				file.write("a:name=" + hostName + "-" + "CPU" + i);
				file.newLine();
				file.write("r:" + hostKey() + mor.toString());
				file.newLine();
			}
			// Runs after the plugin and multipath maps above are filled, so the disk records can
			// report owner and policy.
			dumpHostDisks(oc, mor, file);

			index = findPropIndex(oc, "configManager");
			if (index == -1)
				return (false);
			hostConfig = (HostConfigManager) oc.getPropSet()[index].getVal();
			if (hostConfig == null)
				return (false);
			ManagedObjectReference networkSystem = hostConfig.getNetworkSystem();
			if (networkSystem == null)
				return (false);
			// The network configuration lives on the host's network system, which needs its own
			// retrieval; a missing network system or configuration returns false after the earlier
			// records.
			ObjectContent[] ocary = retrieveObject(networkSystem, vimPort, serviceContent);
			if (ocary == null)
				return (false);
			for (int i = 0; i < ocary.length; i++) {
				ObjectContent networkContent = ocary[i];
				if (networkContent == null)
					return (false);
				index = findPropIndex(networkContent, "networkConfig");
				if (index == -1)
					return (false);
				HostNetworkConfig hnc = (HostNetworkConfig) networkContent.getPropSet()[index]
						.getVal();
				if (hnc != null) {
					if (hnc.getVswitch() != null) {
						// Each virtual switch gets an id of host reference, "^" and switch name.
						// When it has a spec, its r: line links to the host and to every NIC of
						// its bond bridge; a bridge of another type fails the cast and ends the
						// host in the outer catch.
						for (int j = 0; j < hnc.getVswitch().length; j++) {
							file.newLine();
							file.write(relationPrefixValue() + vswitchKey()
									+ mor.toString() + "^"
									+ hnc.getVswitch()[j].getName());
							file.newLine();
							file.write("a:name="
									+ hnc.getVswitch()[j].getName());
							file.newLine();

							HostVirtualSwitchSpec vswitchSpec = hnc
									.getVswitch()[j].getSpec();
							if (vswitchSpec != null) {
								String strNumPorts = Integer
										.toString(vswitchSpec.getNumPorts());
								file.write("a:numPorts=" + strNumPorts);
								file.newLine();
								file.write("r:" + hostKey() + mor.toString()
										+ ",");

								HostVirtualSwitchBondBridge hvsbb = (HostVirtualSwitchBondBridge) hnc
										.getVswitch()[j].getSpec().getBridge();
								if (hvsbb != null && hvsbb.getNicDevice() != null) {

									for (int k = 0; k < hvsbb.getNicDevice().length; k++) {

										String nic = hvsbb.getNicDevice()[k];

										file.write(pnicKey() + mor.toString()
												+ "^" + nic + ",");

									}
									file.newLine();
								} else {
									file.newLine();
								}
							}
						}
					}
					if (hnc.getPortgroup() != null) {
						// Each portgroup gets an id of host reference, "^" and portgroup name;
						// dumpVm builds the same form from the VM's host and the NIC backing's
						// device name to link a virtual NIC to it.
						for (int j = 0; j < hnc.getPortgroup().length; j++) {
							file.newLine();
							file.write(relationPrefixValue() + portGroupKey()
									+ mor.toString() + "^"
									+ hnc.getPortgroup()[j].getSpec().getName());
							file.newLine();
							HostPortGroupSpec portgroupSpec = hnc
									.getPortgroup()[j].getSpec();
							if (portgroupSpec != null) {
								String pname = portgroupSpec.getName();
								file.write("a:name=" + pname);
								file.newLine();
								String vlanId = Integer
										.toString(portgroupSpec.getVlanId());
								file.write("a:vlanId=" + vlanId);
								file.newLine();
								index = findPropIndex(networkContent, "networkInfo");
								if (index == -1)
									return (false);
								HostNetworkInfo hni = (HostNetworkInfo) networkContent
										.getPropSet()[index].getVal();
								HostPortGroup[] hpg = hni.getPortgroup();
								if (hpg != null) {
									// The port type comes from the first port of the networkInfo
									// portgroup whose key equals "key-vim.host.PortGroup-" plus
									// the portgroup name; break stops at that match.
									for (int k = 0; k < hpg.length; k++) {
										if (hpg[k].getKey().equals(
												"key-vim.host.PortGroup-"
														+ pname)) {
											HostPortGroupPort[] hpgp = hpg[k]
													.getPort();
											if (hpgp != null) {
												file.write("a:portType="
														+ hpgp[0].getType());
												file.newLine();
											}
											break;
										}
									}
								}
								file.write("r:" + hostKey() + mor.toString()
										+ ",");
								if (hnc.getPortgroup()[j].getSpec()
										.getVswitchName() != null) {
									file.write(vswitchKey()
											+ mor.toString()
											+ "^"
											+ hnc.getPortgroup()[j].getSpec()
													.getVswitchName());
									file.newLine();
								}

							}
						}
					}
					// Each physical NIC gets an id of host reference, "^" and device name,
					// matching the ids vswitch and distributed switch records link to; speed is
					// written only when link speed info is present.
					if (hnc.getPnic() != null) {
						for (int j = 0; j < hnc.getPnic().length; j++) {
							file.newLine();
							file.write(relationPrefixValue() + pnicKey()
									+ mor.toString() + "^"
									+ hnc.getPnic()[j].getDevice());
							file.newLine();
							file.write("a:name=" + hostName + "-"
									+ hnc.getPnic()[j].getDevice());
							file.newLine();
							PhysicalNicSpec physicalnicSpec = hnc.getPnic()[j]
									.getSpec();
							if (physicalnicSpec != null) {

								PhysicalNicLinkInfo physicalnicLink = physicalnicSpec
										.getLinkSpeed();

								if (physicalnicLink != null) {
									String speed = Integer
											.toString(physicalnicLink
													.getSpeedMb());
									file.write("a:speed=" + speed);
									file.newLine();

								}
							}
							file.write("r:" + hostKey() + mor.toString());
							file.newLine();
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_HOSTDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });

			return (false);
		} finally {
		}
		return (true);
	}

	/**
	 * Writes one record per Fibre Channel HBA of the host, selected by class name, with id host
	 * reference, "^" and device name, and an r: link to the host.
	 */
	public boolean dumpHostHbas(ManagedObjectReference mor, ObjectContent oc,
			BufferedWriter file) throws Exception {
		try {
			int index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			HostConfigInfo host = (HostConfigInfo) oc.getPropSet()[index]
					.getVal();
			if (host == null)
				return (false);
			if (host.getStorageDevice() == null)
				return (false);
			if (host.getStorageDevice().getHostBusAdapter() != null) {
				for (int i = 0; i < host.getStorageDevice().getHostBusAdapter().length; i++) {
					if (host.getStorageDevice().getHostBusAdapter()[i]
							.getClass().toString()
							.indexOf(("HostFibreChannelHba")) >= 0) {

						file.newLine();
						file.write(relationPrefixValue()
								+ hbaKey()
								+ mor.toString()
								+ "^"
								+ host.getStorageDevice().getHostBusAdapter()[i]
										.getDevice());
						file.newLine();
						if (host.getStorageDevice().getHostBusAdapter()[i] != null) {
							file.write("a:name="
									+ host.getStorageDevice()
											.getHostBusAdapter()[i].getDevice());
							file.newLine();
							file.write("a:driver="
									+ host.getStorageDevice()
											.getHostBusAdapter()[i].getDriver());
							file.newLine();
							file.write("a:model="
									+ host.getStorageDevice()
											.getHostBusAdapter()[i].getModel());
							file.newLine();
							file.write("a:portWWN="
									+ ((HostFibreChannelHba) host
											.getStorageDevice()
											.getHostBusAdapter()[i])
											.getPortWorldWideName());
							file.newLine();
							file.write("a:status="
									+ host.getStorageDevice()
											.getHostBusAdapter()[i].getStatus());
							file.newLine();
							file.write("r:" + hostKey() + mor.toString());
							file.newLine();
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.log(LogCategory.INVENTORY, LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_HBADUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
			return (false);
		} finally {
		}
		return (false);

	}

	/**
	 * Writes one record per SCSI disk of the host with its identity, multipath policy, plugin
	 * owner, size and an r: line to the host followed by any storage-array volume ids derived from
	 * its alternate names. It also records each LUN's uuid to canonical name mapping for dumpVm.
	 */
	public boolean dumpHostDisks(ObjectContent oc,
			ManagedObjectReference hostMor, BufferedWriter file)
			throws Exception {
		try {
			int index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			HostConfigInfo host = (HostConfigInfo) oc.getPropSet()[index]
					.getVal();
			if (host == null)
				return (false);
			if (host.getStorageDevice() == null)
				return (false);
			if (host.getStorageDevice().getScsiLun() == null)
				return (false);
			// Each LUN has its own try, so a failure writes a newline, logs the LUN's canonical
			// name and moves on to the next LUN.
			for (int i = 0; i < host.getStorageDevice().getScsiLun().length; i++) {
				try {
					if (host.getStorageDevice().getScsiLun()[i].getClass()
							.toString().indexOf(("HostScsiDisk")) >= 0) {
						file.newLine();
						file.write(relationPrefixValue()
								+ diskKey()
								+ hostMor.toString()
								+ "^"
								+ host.getStorageDevice().getScsiLun()[i]
										.getCanonicalName());
						file.newLine();
						// The O: line gives an alternate id keyed by the LUN uuid; dumpDiskLuns
						// links to this uuid form, while the R: id uses the canonical name.
						file.write("O:" + diskKey() + hostMor.toString()
								+ "^"
								+ host.getStorageDevice().getScsiLun()[i].getUuid());
						file.newLine();
						logLine(
								LogLevel.DEBUG,
								true,
								"Adding LUN = "
										+ host.getStorageDevice()
												.getScsiLun()[i].getUuid()
										+ " "
										+ host.getStorageDevice()
												.getScsiLun()[i]
												.getCanonicalName());
						lunCanonicalNames.put(
								host.getStorageDevice().getScsiLun()[i]
										.getUuid(),
								host.getStorageDevice().getScsiLun()[i]
										.getCanonicalName());
						if (host.getStorageDevice().getScsiLun()[i] != null) {
							file.write("a:canonicalName="
									+ host.getStorageDevice().getScsiLun()[i]
											.getCanonicalName());
							file.newLine();
							// Without a display name, the name falls back to the host name, "-"
							// and the canonical name.
							if (host.getStorageDevice().getScsiLun()[i]
									.getDisplayName() != null) {
								file.write("a:name="
										+ host.getStorageDevice()
												.getScsiLun()[i]
												.getDisplayName());
							} else {
								index = findPropIndex(oc, "name");
								if (index != -1) {
									String hostName = oc.getPropSet()[index]
											.getVal().toString();

									file.write("a:name="
											+ hostName
											+ "-"
											+ host.getStorageDevice()
													.getScsiLun()[i]
													.getCanonicalName());
								}
							}

							file.newLine();

							// A LUN with no recorded policy is written as "a:mpPolicy=null", since
							// string concatenation renders a null value that way.
							String multipathPolicy = (String) multipathPolicies
									.get(host.getStorageDevice().getScsiLun()[i]
											.getUuid());
							file.write("a:mpPolicy=" + multipathPolicy);
							file.newLine();

							String pluginOwner = (String) pluginOwners
									.get(host.getStorageDevice().getScsiLun()[i]
											.getUuid());
							if (pluginOwner == null) {
								logLine(LogLevel.DEBUG, false, "disk "
										+ host.getStorageDevice()
												.getScsiLun()[i].getUuid()
										+ " owner not set in host config");
								// LUNs absent from the plugin topology default to this owner; the
								// prefix strip below turns a full plugin key into the same short
								// form, for example "key-vim.host.PlugStoreTopology.Plugin-NMP"
								// becomes "Plugin-NMP".
								pluginOwner = "Plugin-NMP";
							}

							pluginOwner = pluginOwner.replace(
									"key-vim.host.PlugStoreTopology.", "");
							file.write("a:owner=" + pluginOwner);
							file.newLine();
							logLine(LogLevel.DEBUG, false, "owner="
									+ pluginOwner);
							file.write("a:type="
									+ host.getStorageDevice().getScsiLun()[i]
											.getLunType());
							file.newLine();
							file.write("a:model="
									+ host.getStorageDevice().getScsiLun()[i]
											.getModel());
							file.newLine();
							file.write("a:vendor="
									+ host.getStorageDevice().getScsiLun()[i]
											.getVendor());
							file.newLine();
							file.write("a:uuid="
									+ host.getStorageDevice().getScsiLun()[i]
											.getUuid());
							file.newLine();
							file.write("a:scsiLevel="
									+ host.getStorageDevice().getScsiLun()[i]
											.getScsiLevel());
							file.newLine();
							if (host.getStorageDevice().getScsiLun()[i]
									.getVStorageSupport() != null) {
								file.write("a:vStorageSupport="
										+ host.getStorageDevice()
												.getScsiLun()[i]
												.getVStorageSupport());
								file.newLine();
							}
							byte[] inquiryBytes = host.getStorageDevice().getScsiLun()[i]
									.getStandardInquiry();
							String stdInquiry = "";
							// Each byte becomes two lowercase hex digits: adding 256 forces a
							// three-digit hex string and substring(1) drops its leading 1. For
							// example 0x0a gives 266, "10a", then "0a"; a byte of -1 gives 255 +
							// 256 = 511, "1ff", then "ff".
							if (inquiryBytes != null && inquiryBytes.length > 0) {
								for (int k = 0; k < inquiryBytes.length; k++) {
									int next = (inquiryBytes[k] & 0xff)
											+ 256;
									stdInquiry = stdInquiry
											+ (Integer.toString(next, 16))
													.substring(1);
								}
								file.write("a:stdInquiry=" + stdInquiry);
								file.newLine();
							}

							file.write("a:blocks="
									+ ((HostScsiDisk) host.getStorageDevice()
											.getScsiLun()[i]).getCapacity()
											.getBlock());
							file.newLine();
							file.write("a:blockSize="
									+ ((HostScsiDisk) host.getStorageDevice()
											.getScsiLun()[i]).getCapacity()
											.getBlockSize());
							file.newLine();

							// The r: line starts with the host link; array volume ids found below
							// are appended after commas on the same line.
							file.write("r:" + hostKey() + hostMor.toString());
							HostScsiDisk currentDisk = (HostScsiDisk) host
									.getStorageDevice().getScsiLun()[i];
							// For this one vendor string, compared after trimming, each alternate
							// name in the SERIALNUM namespace is appended as printable ASCII after
							// the naa LUN tag; other bytes show as dots.
							if (currentDisk.getVendor() != null
									&& currentDisk.getVendor().trim()
											.equals("NETAPP")
									&& currentDisk.getAlternateName() != null) {
								for (int j = 0; j < currentDisk
										.getAlternateName().length; j++) {
									logLine(
											LogLevel.DEBUG,
											false,
											"Namespace = *"
													+ currentDisk
															.getAlternateName()[j]
															.getNamespace()
													+ "***");
									if (currentDisk.getAlternateName()[j]
											.getNamespace().equals("SERIALNUM")) {
										file.write(","
												+ naaLunPrefixValue()
												+ bytesToAscii(currentDisk
														.getAlternateName()[j]
														.getData()));
									}
								}
							} else if (currentDisk.getAlternateName() != null) {
								// For other disks, every alternate name is hex-encoded as above.
								// The last namespace containing SERIALNUM supplies the serial, and
								// all namespaces containing NAA or UNKNOWN are concatenated in
								// order.
								String serialNumber = "";
								String naaNumber = "";
								for (int j = 0; j < currentDisk
										.getAlternateName().length; j++) {
									String namespace = currentDisk
											.getAlternateName()[j]
											.getNamespace();
									String asciiString = "";
									for (int k = 0; k < currentDisk
											.getAlternateName()[j].getData().length; k++) {
										int next = (currentDisk
												.getAlternateName()[j]
												.getData()[k] & 0xff)
												+ 256;
										asciiString = asciiString
												+ (Integer.toString(next, 16))
														.substring(1);
									}
									if (namespace != null) {
										if (namespace.contains("SERIALNUM"))
											serialNumber = asciiString;
										if (namespace.contains("NAA")
												|| namespace.contains("UNKNOWN")) {
											naaNumber += asciiString;
										}

									}

								}

								// The inquiry hex, serial and NAA hex are handed to DiskIdentity;
								// its validity and the lunId, arraySerial and arrayModel it
								// reports decide which volume id form is written.
								DiskIdentity identity = new DiskIdentity(
										stdInquiry, serialNumber, naaNumber);
								if (identity.isValid()
										&& !FileUtils
												.isEmpty(identity.lunId())
										&& !FileUtils.isEmpty(identity
												.arraySerial())) {
									// For this vendor string, the two listed array models use an
									// LDEV form and the listed disk model uses a decimal LU form;
									// other models of this vendor get no array id.
									if (currentDisk.getVendor() != null
											&& currentDisk.getVendor().trim()
													.equals("HITACHI")) {
										if (!FileUtils.isEmpty(identity
												.arrayModel())
												&& (identity.arrayModel()
														.equals("USP/USP-V/VSP") || identity
														.arrayModel().equals(
																"HUS-VM"))) {
											// The LUN id is left-padded with zeros to six
											// characters and split after the second and fourth;
											// for example "1a2b" becomes "001a2b" and then
											// "00:1a:2b", while a seven-character "1234567" gives
											// "12:34:567".
											String ret = identity.lunId();
											if (ret.length() < 6) {
												for (int k = ret.length(); k < 6; k++) {
													ret = "0" + ret;
												}
											}
											ret = ret.substring(0, 2)
													+ ":"
													+ ret.substring(
															2, 4)
													+ ":"
													+ ret
															.substring(4);
											file.write(","
													+ raidLdevPrefixValue()
													+ identity.arraySerial()
													+ "-" + ret);
										} else if (currentDisk.getModel() != null
												&& currentDisk.getModel()
														.trim().equals("DF600F")) {
											// The LUN id is read as hexadecimal and written in
											// decimal, so "1f" becomes 31; a non-hex id throws and
											// is handled by the per-LUN catch.
											Integer intval = Integer.parseInt(
													identity.lunId(), 16);
											file.write(","
													+ dfLuPrefixValue()
													+ identity.arraySerial()
													+ "-" + intval.toString());
										}

									} else { // the rest are written as SMI-S volumes
										// Other arrays get an SMI-S volume id; a decimal LUN id is
										// normalized through parseInt, so "0042" becomes "42",
										// while one that does not parse is written unchanged.
										Integer intval = null;

										String ret = "";
										try {
											intval = Integer.parseInt(identity
													.lunId());
											ret = intval.toString();
										} catch (Exception e) {
											ret = identity.lunId();
										}
										file.write("," + smisVolPrefixValue()
												+ identity.arraySerial() + "-"
												+ ret);
									}
								} else if (!naaNumber.equals("")) {
									// Without a usable identity, the NAA hex is lowercased and its
									// first eight characters dropped, so a 32-character string
									// yields its last 24; a string shorter than eight characters
									// throws into the per-LUN catch.
									file.write(","
											+ smisVolPrefixValue()
											+ naaNumber.toLowerCase().substring(
													8));
								}
							}
							file.newLine();
						}
					}
				} catch (Exception e) {
					file.newLine();
					Logger.trace(e, LogCategory.INVENTORY,
							"[%S] [%S] [%S] Exception in diskDump",
							new Object[] { siteName, serverName,
									host.getStorageDevice().getScsiLun()[i]
											.getCanonicalName() });
				}
			}
		} catch (Exception e) {
			file.newLine();
			Logger.trace(e, LogCategory.INVENTORY,
					"[%S] [%S] Exception in diskDump",
					new Object[] { siteName, serverName });
			return false;
		}

		return true;
	}

	/**
	 * Writes one record per alternate name of each SCSI disk, with id host reference, "^",
	 * canonical name, "^" and the name's index, giving the data in hex and printable ASCII and
	 * linking to the disk's uuid-based alternate id from dumpHostDisks.
	 */
	public boolean dumpDiskLuns(ManagedObjectReference mor, ObjectContent oc,
			BufferedWriter file) throws Exception {
		try {
			int index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			HostConfigInfo host = (HostConfigInfo) oc.getPropSet()[index]
					.getVal();
			if (host == null)
				return (false);
			if (host.getStorageDevice() == null)
				return (false);
			if (host.getStorageDevice().getScsiLun() == null)
				return (false);
			for (int i = 0; i < host.getStorageDevice().getScsiLun().length; i++) {
				if (host.getStorageDevice().getScsiLun()[i] != null
						&& host.getStorageDevice().getScsiLun()[i].getClass()
								.toString().indexOf(("HostScsiDisk")) >= 0
						&& host.getStorageDevice().getScsiLun()[i]
								.getAlternateName() != null) {
					for (int j = 0; j < host.getStorageDevice().getScsiLun()[i]
							.getAlternateName().length; j++) {
						file.newLine();

						file.write(relationPrefixValue()
								+ scsiDiskKey()
								+ mor.toString()
								+ "^"
								+ host.getStorageDevice().getScsiLun()[i]
										.getCanonicalName() + "^" + j);
						file.newLine();
						file.newLine();
						String hex = "";
						String ascii = "";
						// When an alternate name has no data, its R: line is written but no
						// attributes or r: line follow.
						if (host.getStorageDevice().getScsiLun()[i]
								.getAlternateName()[j].getData() != null) {
							for (int k = 0; k < host.getStorageDevice()
									.getScsiLun()[i].getAlternateName()[j]
									.getData().length; k++) {
								// Casting a byte to char sign-extends negative bytes to values
								// above '~', so they show as '.' like other non-printable bytes;
								// for example bytes 0x41 and 0x00 give hex "4100" and ASCII "A.".
								char nextChar = (char) host.getStorageDevice()
										.getScsiLun()[i].getAlternateName()[j]
										.getData()[k];
								if (nextChar >= ' ' && nextChar <= '~')
									ascii = ascii + nextChar;
								else
									ascii = ascii + '.';
								int next = (host.getStorageDevice()
										.getScsiLun()[i].getAlternateName()[j]
										.getData()[k] & 0xff)
										+ 256;
								hex = hex + (Integer.toString(next, 16))
										.substring(1);
							}
							file.write("a:data=" + hex);
							file.newLine();
							file.write("a:dataASCII=" + ascii);
							file.newLine();
							file.write("a:namespace="
									+ host.getStorageDevice().getScsiLun()[i]
											.getAlternateName()[j].getNamespace());
							file.newLine();
							file.write("a:namespaceId="
									+ host.getStorageDevice().getScsiLun()[i]
											.getAlternateName()[j]
											.getNamespaceId());
							file.newLine();
							file.write("r:" + diskKey() + mor.toString() + "^"
									+ host.getStorageDevice().getScsiLun()[i].getUuid());
							file.newLine();
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_DISKSCSIDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });

			return (false);
		} finally {
		}
		return (true);

	}

	/**
	 * Writes a pool's limits and reservations and an r: line built from the context fields
	 * dumpEntity set before the recursive call: the parent pool when there is one, then the owning
	 * compute resource or cluster.
	 */
	public boolean dumpResourcePool(ManagedObjectReference mor,
			ObjectContent oc, BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String ignoreParents)
			throws Exception {
		try {
			if (oc == null || mor == null)
				return (false);
			file.newLine();
			file.write(relationPrefixValue() + resourcePoolKey()
					+ mor.toString());
			file.newLine();
			if (!ignoreParents.equals("")) {
				file.write(ignoreParents);
				file.newLine();
			}
			int index = findPropIndex(oc, "name");
			if (index == -1)
				return (false);
			file.write("a:name=" + oc.getPropSet()[index].getVal().toString());
			file.newLine();

			index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			ResourceConfigSpec rcs = (ResourceConfigSpec) oc.getPropSet()[index]
					.getVal();
			if (rcs == null)
				return (false);

			long cpuAllocationLimit = rcs.getCpuAllocation().getLimit();
			String cpuLimit = (cpuAllocationLimit == -1) ? "unlimited"
					: String.valueOf(cpuAllocationLimit);
			file.write("a:cpuAllocationLimit=" + cpuLimit);
			file.newLine();
			file.write("a:cpuAllocationReservation="
					+ rcs.getCpuAllocation().getReservation());
			file.newLine();
			long memoryAllocationLimit = rcs.getMemoryAllocation().getLimit();
			String memoryLimit = (memoryAllocationLimit == -1) ? "unlimited"
					: String.valueOf(memoryAllocationLimit);
			file.write("a:memoryAllocationLimit=" + memoryLimit);
			file.newLine();
			file.write("a:memoryAllocationReservation="
					+ rcs.getMemoryAllocation().getReservation());
			file.newLine();

			file.write("r:");
			if (!parentPoolRef.equals("")) {
				// The parent pool id is followed by ", " with a space, unlike the bare comma
				// separators used elsewhere.
				file.write(resourcePoolKey() + this.parentPoolRef + ", ");
			}
			// Any owner type other than ComputeResource is written as a cluster id.
			if (lastEntityType.equals("ComputeResource")) {
				file.write(computeResourceKey() + lastEntityRef);
			} else {
				file.write(clusterResourceKey() + lastEntityRef);
			}
			file.newLine();
			Logger.log(LogCategory.INVENTORY, LogLevel.DEBUG,
					"not walking through this time", new Object[0]);
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_RESOURCEPOOLDUMP_<COL>_%S",
					new Object[] { siteName, serverName, e.toString() });

			return (false);
		} finally {
		}
		return (true);
	}

	/**
	 * Writes a VM's sizes, guest and power state, limits and an r: line to its datastores, pool
	 * and host, then records for each datastore use, virtual CPU, virtual NIC, virtual disk and
	 * disk partition, and finally base disks from its snapshot tree. A missing summary,
	 * configStatus or config, or a missing datastore info during the disk pass, returns false with
	 * earlier records kept.
	 */
	public boolean dumpVm(ManagedObjectReference mor, ObjectContent oc,
			BufferedWriter file, VimPortType vimPort,
			ServiceContent serviceContent, String extra) throws Exception {
		try {
			if (oc == null || mor == null)
				return (false);
			file.newLine();
			file.write(relationPrefixValue() + vmKey() + mor.toString());
			file.newLine();
			if (!extra.equals("")) {
				file.write(extra);
				file.newLine();
			}

			int index = findPropIndex(oc, "name");
			if (index == -1)
				return (false);
			// Per-VM list of "vm reference^disk name" pairs already written as partition records,
			// so a disk spanned by several extents or virtual disks gets one partition record per
			// VM.
			ArrayList seenVirtualDisks = new ArrayList();
			String vmName = oc.getPropSet()[index].getVal().toString();
			file.write("a:name=" + vmName);
			file.newLine();
			logLine(LogLevel.DEBUG, true, "VM = " + vmName);
			try {

				index = findPropIndex(oc, "storage");
				if (index != -1) {
					VirtualMachineStorageInfo vmsi = (VirtualMachineStorageInfo) oc
							.getPropSet()[index].getVal();
					if (vmsi != null) {
						VirtualMachineUsageOnDatastore[] vmuod = vmsi
								.getPerDatastoreUsage();
						if (vmuod != null) {
							long committed = 0;
							long uncommitted = 0;
							long unshared = 0;
							// Usage is summed over all datastores; for example entries of
							// (committed 10, uncommitted 5, unshared 3) and (20, 0, 20) give
							// provisioned 35, used 30 and not shared 23.
							for (int i = 0; i < vmuod.length; i++) {
								logLine(
										LogLevel.DEBUG,
										false,
										vmuod[i].getCommitted() + ","
												+ vmuod[i].getUncommitted()
												+ "," + vmuod[i].getUnshared());
								committed += vmuod[i].getCommitted();
								uncommitted += vmuod[i].getUncommitted();
								unshared += vmuod[i].getUnshared();
							}
							logLine(LogLevel.DEBUG, false, "Totals : "
									+ committed + "," + uncommitted + ","
									+ unshared);
							file.write("a:provisionedSpace=" + (committed + uncommitted));
							file.newLine();
							file.write("a:usedSpace=" + committed);
							file.newLine();
							file.write("a:notSharedSpace=" + unshared);
							file.newLine();
						}
					}

				}
			} catch (Exception e) {
				Logger.log(
						LogCategory.INVENTORY,
						LogLevel.ERROR,
						"PRBLE_[%S]_[%S]_EXCEPTION_FINDING_PERDATASTOREUSAGE_<COL>_%S",
						new Object[] { siteName, serverName,
								DumpUtil.getStackTrace(e) });
			}

			index = findPropIndex(oc, "summary");
			if (index == -1)
				return (false);
			VirtualMachineSummary vms = (VirtualMachineSummary) oc.getPropSet()[index]
					.getVal();
			if (vms == null)
				return (false);

			// A summary whose config is null throws here and ends the VM in the outer catch.
			file.write("a:numCPU=" + vms.getConfig().getNumCpu());
			file.newLine();
			file.write("a:memory=" + vms.getConfig().getMemorySizeMB());
			file.newLine();

			index = findPropIndex(oc, "configStatus");
			if (index == -1)
				return (false);
			String status = oc.getPropSet()[index].getVal().toString();
			file.write("a:configStatus=" + status);
			file.newLine();
			index = findPropIndex(oc, "guest");
			if (index != -1) {
				GuestInfo guestInfo = (GuestInfo) oc.getPropSet()[index]
						.getVal();
				if (guestInfo != null) {
					// Missing guest fields are written as empty strings, and a missing tools
					// status as "unknown".
					file.write("a:dnsname="
							+ ((guestInfo.getHostName() != null) ? guestInfo
									.getHostName() : ""));
					file.newLine();
					file.write("a:toolsStatus="
							+ ((guestInfo.getToolsStatus() != null) ? guestInfo
									.getToolsStatus().toString() : "unknown"));
					file.newLine();
					file.write("a:guestFullName="
							+ ((guestInfo.getGuestFullName() != null) ? guestInfo
									.getGuestFullName().toString() : ""));
					file.newLine();
					file.write("a:ipAddress="
							+ ((guestInfo.getIpAddress() != null) ? guestInfo
									.getIpAddress().toString() : ""));
					file.newLine();
				}
			}
			index = findPropIndex(oc, "runtime");
			if (index != -1) {
				VirtualMachineRuntimeInfo vmrt = (VirtualMachineRuntimeInfo) oc
						.getPropSet()[index].getVal();
				if (vmrt != null) {
					file.write("a:powerState="
							+ ((vmrt.getPowerState() != null) ? vmrt
									.getPowerState().toString() : "unknown"));
					file.newLine();
				}
			}

			index = findPropIndex(oc, "resourceConfig");
			if (index != -1) {
				ResourceConfigSpec rsc = (ResourceConfigSpec) oc.getPropSet()[index]
						.getVal();
				if (rsc != null) {
					long cpuAllocationLimit = rsc.getCpuAllocation().getLimit();
					String cpuLimit = (cpuAllocationLimit == -1) ? "unlimited"
							: String.valueOf(cpuAllocationLimit);
					file.write("a:cpuAllocationLimit=" + cpuLimit);
					file.newLine();
					file.write("a:cpuAllocationReservation="
							+ rsc.getCpuAllocation().getReservation());
					file.newLine();
					long memoryAllocationLimit = rsc.getMemoryAllocation()
							.getLimit();
					String memoryLimit = (memoryAllocationLimit == -1) ? "unlimited"
							: String.valueOf(memoryAllocationLimit);
					file.write("a:memoryAllocationLimit=" + memoryLimit);
					file.newLine();
					file.write("a:memoryAllocationReservation="
							+ rsc.getMemoryAllocation().getReservation());
					file.newLine();
				}
			}

			index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			VirtualMachineConfigInfo vmConfig = (VirtualMachineConfigInfo) oc
					.getPropSet()[index].getVal();
			if (vmConfig.getHardware() != null) {
				VirtualDevice[] vdv = vmConfig.getHardware().getDevice();
				// Only the connected state of CD-ROM and floppy devices is recorded; a floppy
				// without connectable info writes nothing, and a CD-ROM without it writes false.
				for (int i = 0; i <= vdv.length - 1; i++) {
					if (vdv[i].getClass().toString().indexOf("VirtualCdrom") >= 0) {
						file.write("a:hasCdrom="
								+ (((vdv[i].getConnectable() != null) ? ((Boolean) vdv[i]
										.getConnectable().isConnected())
										: "false")));
						file.newLine();
					} else if (vdv[i].getClass().toString()
							.indexOf("VirtualFloppy") >= 0) {
						if (vdv[i].getConnectable() != null) {
							file.write("a:hasFloppy="
									+ (((vdv[i].getConnectable() != null) ? ((Boolean) vdv[i]
											.getConnectable().isConnected())
											: "false")));
							file.newLine();
						}
					}
				}
			}
			// The VM's r: line lists each datastore, its resource pool and its running host, each
			// followed by a comma.
			file.write("r:");
			index = findPropIndex(oc, "datastore");
			if (index != -1) {
				ArrayOfManagedObjectReference datastoreRefs = (ArrayOfManagedObjectReference) oc
						.getPropSet()[index].getVal();
				ManagedObjectReference[] mors = datastoreRefs
						.getManagedObjectReference();
				if (mors != null) {
					for (int i = 0; i < mors.length; i++) {
						ManagedObjectReference mo = mors[i];
						file.write(datastoreKey() + mo.toString() + ",");
					}
				}
			}
			index = findPropIndex(oc, "resourcePool");
			if (index != -1) {
				ManagedObjectReference morC = (ManagedObjectReference) oc
						.getPropSet()[index].getVal();
				if (morC.toString() != null) {
					file.write(resourcePoolKey() + morC.toString() + ",");
				}
			}

			index = findPropIndex(oc, "runtime");
			String host = "";
			if (index != -1) {
				VirtualMachineRuntimeInfo rt = (VirtualMachineRuntimeInfo) oc
						.getPropSet()[index].getVal();
				if (rt != null) {
					// host keeps the running host's reference string; later NIC and disk ids use
					// it as their host part, so they match the ids dumpHost wrote for that host.
					host = rt.getHost().toString();
					if (host != null) {
						file.write(hostKey() + host + ",");
					}
				}
			}
			file.newLine();
			index = findPropIndex(oc, "guest");
			// The guest's DNS name is used below to build the alternate O: id of each VMFS virtual
			// disk.
			String hostName = "";
			if (index != -1) {
				GuestInfo guestInfo = (GuestInfo) oc.getPropSet()[index]
						.getVal();
				if (guestInfo != null) {
					if (guestInfo.getHostName() != null)
						hostName = guestInfo.getHostName().toString();

				}
			}
			// A second pass over the datastores retrieves each one and writes a datastore-part
			// record linking it to this VM; the summary found in a content is passed along for the
			// type attribute.
			index = findPropIndex(oc, "datastore");
			if (index != -1) {
				ArrayOfManagedObjectReference datastoreRefs = (ArrayOfManagedObjectReference) oc
						.getPropSet()[index].getVal();
				ManagedObjectReference[] mors = datastoreRefs
						.getManagedObjectReference();
				if (mors != null) {
					for (int i = 0; i < mors.length; i++) {
						String uniqueKey = datastoreKey() + mors[i].toString();
						String vmKeyRef = vmKey() + mor.toString();

						ObjectContent[] oary = retrieveObject(mors[i], vimPort,
								serviceContent);
						DatastoreSummary summary = null;
						for (int y = 0; y < oary.length; y++) {
							ObjectContent datastoreContent = oary[y];
							index = findPropIndex(datastoreContent, "summary");
							if (index != -1) {
								summary = (DatastoreSummary) datastoreContent.getPropSet()[index]
										.getVal();
							}

							index = findPropIndex(datastoreContent, "info");
							if (index != -1) {
								DatastoreInfo dsi = (DatastoreInfo) datastoreContent
										.getPropSet()[index].getVal();
								writeVmDatastoreEntry(uniqueKey, mor.toString(),
										vmName, vmKeyRef, dsi, summary, file);
							}
						}
					}
				}
			}

			if (vms != null) {
				if (vms.getConfig() != null) {
					if (vms.getConfig().getNumCpu() != null) {
						// One virtual CPU record per configured CPU; for 2 CPUs the ids end in
						// "^0" and "^1", each linked to the VM.
						for (int i = 0; i < vms.getConfig().getNumCpu()
								.intValue(); i++) {
							file.newLine();
							file.write(relationPrefixValue() + vcpuKey()
									+ mor.toString() + "^" + i);
							file.newLine();
							file.write("a:name=" + vmName + "-" + "CPU" + i);
							file.newLine();
							file.write("r:" + vmKey() + mor.toString());
							file.newLine();
						}
					}
				}
			}

			// Dump out the virtual disk information
			// Start with the controller information
			HashMap controllerkey = new HashMap();
			HashMap controllerName = new HashMap();
			index = findPropIndex(oc, "config");
			if (index == -1)
				return (false);
			VirtualMachineConfigInfo vmci = (VirtualMachineConfigInfo) oc
					.getPropSet()[index].getVal();
			if (vmci != null) {
				if (vmci.getHardware() != null) {
					if (vmci.getHardware().getDevice() != null) {
						for (int i = 0; i < vmci.getHardware().getDevice().length; i++) {
							if (vmci.getHardware().getDevice()[i] != null) {
								if (vmci.getHardware().getDevice()[i]
										.getClass()
										.toString()
										.indexOf("VirtualLsiLogicController") >= 0
										|| vmci.getHardware().getDevice()[i]
												.getClass()
												.toString()
												.indexOf(
														"VirtualLsiLogicSASController") >= 0
										|| vmci.getHardware().getDevice()[i]
												.getClass()
												.toString()
												.indexOf(
														"VirtualBusLogicController") >= 0
										|| vmci.getHardware().getDevice()[i]
												.getClass()
												.toString()
												.indexOf(
														"ParaVirtualSCSIController") >= 0
										|| vmci.getHardware().getDevice()[i]
												.getClass()
												.toString()
												.indexOf("VirtualUSBController") >= 0) {
									String controllerNameStr = vmci
											.getHardware().getDevice()[i]
											.getClass().toString()
											.replace("class com.vmware.vim25.",
													"");
									// Now we have to look up all the devices
									// attached to this thing
									int numTargets = -1;
									if (((VirtualController) vmci.getHardware()
											.getDevice()[i]).getDevice() != null)
										numTargets = ((VirtualController) vmci
												.getHardware().getDevice()[i])
												.getDevice().length;
									// numTargets stays -1 when the controller has no attached
									// devices, so the loop does not run.
									for (int k = 0; k < numTargets; k++) {
										controllerkey
												.put(((VirtualController) vmci
														.getHardware()
														.getDevice()[i])
														.getDevice()[k],
														((VirtualController) vmci
																.getHardware()
																.getDevice()[i])
																.getBusNumber());
										controllerName
												.put(((VirtualController) vmci
														.getHardware()
														.getDevice()[i])
														.getDevice()[k],
														controllerNameStr);
									}
								}
							}
						}
					}
				}
			}

			if (vmci != null) {
				if (vmci.getHardware() != null) {
					if (vmci.getHardware().getDevice() != null) {
						// we may have multiple disks and NICs, so handle each
						for (int i = 0; i < vmci.getHardware().getDevice().length; i++) {
							if (vmci.getHardware().getDevice()[i] != null) {
								logLine(
										LogLevel.DEBUG,
										false,
										"Processing hardware: "
												+ vmci.getHardware()
														.getDevice()[i]
														.getClass().toString()
												+ " with backing "
												+ ((vmci.getHardware()
														.getDevice()[i]
														.getBacking() != null) ? vmci
														.getHardware()
														.getDevice()[i]
														.getBacking()
														.getClass().toString()
														: "None"));
								// Virtual NICs are recognized by class name; the id is the VM
								// reference, "^" and the device key, and the r: line links to the
								// VM and then to whichever portgroup the backing names.
								if (vmci.getHardware().getDevice()[i].getClass()
										.toString().indexOf("VirtualPCNet32") >= 0
										|| vmci.getHardware().getDevice()[i]
												.getClass().toString()
												.indexOf("VirtualVmxnet2") >= 0
										|| vmci.getHardware().getDevice()[i]
												.getClass().toString()
												.indexOf("VirtualE1000") >= 0
										|| vmci.getHardware().getDevice()[i]
												.getClass().toString()
												.indexOf("VirtualVmxnet3") >= 0
										|| vmci.getHardware().getDevice()[i]
												.getClass().toString()
												.indexOf("VirtualE1000e") >= 0) {
									file.newLine();
									file.write(relationPrefixValue()
											+ vnicKey()
											+ mor.toString()
											+ "^"
											+ vmci.getHardware().getDevice()[i]
													.getKey());
									file.newLine();
									file.write("a:name=" + vmName + "-"
											+ vmci.getHardware().getDevice()[i]
													.getKey());
									file.newLine();
									String type = vmci.getHardware()
											.getDevice()[i].getClass()
											.toString();
									if (type != null) {
										type = type.replace(
												"class com.vmware.vim25.", "");
										file.write("a:type=" + type);
										file.newLine();
									}
									file.write("r:" + vmKey() + mor.toString()
											+ ",");
									if (vmci.getHardware().getDevice()[i]
											.getBacking().getClass().toString()
											.endsWith(
													"VirtualEthernetCardNetworkBackingInfo")) {
										VirtualEthernetCardNetworkBackingInfo vecnbi = (VirtualEthernetCardNetworkBackingInfo) vmci
												.getHardware().getDevice()[i]
												.getBacking();
										if (vecnbi == null) {
											file.newLine();
											return false;
										}
										// A standard network backing links to the host's portgroup
										// id, built from the running host and the backing's device
										// name.
										file.write(portGroupKey() + host + "^"
												+ vecnbi.getDeviceName() + ",");
										file.newLine();
									} else if(vmci.getHardware().getDevice()[i]
											.getBacking().getClass().toString().indexOf("VirtualEthernetCardDistributedVirtualPortBackingInfo")>=0 ) {
										
											VirtualEthernetCardDistributedVirtualPortBackingInfo dvspbi = (VirtualEthernetCardDistributedVirtualPortBackingInfo)vmci.getHardware().getDevice()[i].getBacking();
											if(dvspbi == null) {
											file.newLine();
											return false;
											}
											// Distributed backings link to the portgroup's id, its
											// reference rebuilt from the port's portgroup key.
											file.write(dvPortGroupKey() + "DistributedVirtualPortgroup:" + dvspbi.getPort().getPortgroupKey());
											file.newLine();
									}else {
									// Backings of other kinds get only the VM link, and the
									// newline closes the r: line.
									file.newLine();
									}
									
								} else if (vmci.getHardware().getDevice()[i]
										.getClass().toString()
										.indexOf("VirtualDisk") >= 0) {
									// Found a disk device
									if (vmci.getHardware().getDevice()[i]
											.getBacking()
											.getClass()
											.toString()
											.indexOf(
													"VirtualDiskFlatVer2BackingInfo") >= 0) {
										// Flat disks get a record only when their datastore
										// reference is set; the datastore is retrieved to decide
										// between the VMFS and NAS forms.
										VirtualDiskFlatVer2BackingInfo flatVirtualDiskBacking = (VirtualDiskFlatVer2BackingInfo) vmci
												.getHardware().getDevice()[i]
												.getBacking();
										ManagedObjectReference dsm = flatVirtualDiskBacking
												.getDatastore();
										if (dsm != null) {
											Boolean eagerlyScrub = null;
											Boolean thinProvisioned = null;
											// Reading the provisioning flags has its own try, so a
											// failure leaves both null and the disk is still
											// written, with the flags defaulted below.
											try {
												eagerlyScrub = flatVirtualDiskBacking
														.getEagerlyScrub();
												thinProvisioned = flatVirtualDiskBacking
														.getThinProvisioned();
											} catch (Exception e) {
												Logger.log(
														LogCategory.INVENTORY,
														LogLevel.ERROR,
														"PRBLE_[%S]_[%S]_EXCEPTION_RETRIEVING_EAGERLYSCRUB_<COL>_%S",
														new Object[] {
																siteName,
																serverName,
																DumpUtil.getStackTrace(e) });
											}
											// get the info object out of it
											ObjectContent[] ocary = retrieveObject(
													dsm, vimPort, serviceContent);
											for (int n = 0; n < ocary.length; n++) {
												ObjectContent datastoreContent = ocary[n];

												index = findPropIndex(datastoreContent,
														"info");
												// A datastore content without info ends the whole VM
												// with false, skipping later devices and the
												// snapshot pass.
												if (index == -1)
													return (false);
												DatastoreInfo dsi = (DatastoreInfo) datastoreContent
														.getPropSet()[index]
														.getVal();
												String dcClass = (dsi.getClass()
														.toString());
												if (dcClass
														.indexOf("VmfsDatastoreInfo") >= 0) {
													VmfsDatastoreInfo vdi = (VmfsDatastoreInfo) datastoreContent
															.getPropSet()[index]
															.getVal();
													if (vdi != null) {
														file.newLine();
														file.write(relationPrefixValue()
																+ vdiskKey()
																+ mor.toString()
																+ "^"
																+ vmci.getHardware()
																		.getDevice()[i]
																		.getKey());
														file.newLine();
														int busNum = -1;
														String diskType = "";
														try {
															// Bus number and controller name come from the maps
															// built above, keyed by the disk's device key; a
															// disk on no listed controller keeps bus -1 and an
															// empty controller name.
															if (controllerkey
																	.containsKey(((VirtualDisk) vmci
																			.getHardware()
																			.getDevice()[i])
																			.getKey()))
																busNum = ((Integer) controllerkey
																		.get(((VirtualDisk) vmci
																				.getHardware()
																				.getDevice()[i])
																				.getKey()))
																		.intValue();
															if (controllerName
																	.containsKey(((VirtualDisk) vmci
																			.getHardware()
																			.getDevice()[i])
																			.getKey()))
																diskType = ((String) controllerName
																		.get(((VirtualDisk) vmci
																				.getHardware()
																				.getDevice()[i])
																				.getKey()))
																		.toString();
														} catch (Exception e) {
															Logger.log(
																	"PRBLE_[%S]_[%S]_EXCEPTION_IN_VIRTUALMACHINEDUMP_<COL>_%S",
																	new Object[] {
																			siteName,
																			serverName,
																			DumpUtil.getStackTrace(e) });
														}
														// The O: id uses the bare vdisk tag, the guest host
														// name, the bus and the unit number, for example
														// "O:vdisk#app1:0:1". It is skipped without a known
														// bus or with an empty or localhost guest name, and
														// the following newline then leaves a blank line.
														if (busNum != -1
																&& !hostName
																		.equals("")
																&& !hostName
																		.equals("localhost.localdomain")
																&& !hostName
																		.equals("localhost")) {
															// we have a valid
															// hostname
															file.write("O:"
																	+ vdiskPrefix
																	+ hostName
																	+ ":"
																	+ busNum
																	+ ":"
																	+ ((VirtualDisk) vmci
																			.getHardware()
																			.getDevice()[i])
																			.getUnitNumber());
														}
														file.newLine();
														file.write("a:name="
																+ vmName
																+ "-"
																+ ((VirtualDisk) vmci
																		.getHardware()
																		.getDevice()[i])
																		.getKey());
														file.newLine();
														
														file.write("a:controller="
																+ diskType);
														file.newLine();

														if (eagerlyScrub != null) {
															if (eagerlyScrub
																	.booleanValue()) {
																file.write("a:eagerlyScrub=true");
															} else {
																file.write("a:eagerlyScrub=false");
															}
														} else {
															file.write("a:eagerlyScrub=false");
														}
														file.newLine();
														if (thinProvisioned != null) {
															if (thinProvisioned
																	.booleanValue()) {
																file.write("a:thinProvisioned=true");
															} else {
																file.write("a:thinProvisioned=false");
															}
														} else {
															file.write("a:thinProvisioned=false");
														}
														file.newLine();
														file.write("a:capacityInKB="
																+ ((VirtualDisk) vmci
																		.getHardware()
																		.getDevice()[i])
																		.getCapacityInKB());
														file.newLine();
														file.write("a:mode=Normal");
														file.newLine();
														// The r: line links the VM, the base disk by backing
														// uuid (the id dumpSnapshots writes), the datastore,
														// the datastore-part record, and one disk id per
														// VMFS extent built from the running host and the
														// extent disk name.
														file.write("r:"
																+ vmKey()
																+ mor.toString()
																+ ",");
														file.write(baseVdiskKey()
																+ flatVirtualDiskBacking
																		.getUuid()
																+ ",");
														file.write(datastoreKey()
																+ dsm.toString()
																+ ",");
														file.write(this.buildVmfsKey(
																mor.toString(),
																vmName, vdi)
																+ ",");

														if (vdi.getVmfs() != null
																&& vdi.getVmfs()
																		.getExtent() != null) {
															for (int y = 0; y < vdi
																	.getVmfs()
																	.getExtent().length; y++) {
																file.write(diskKey()
																		+ host
																		+ "^"
																		+ vdi.getVmfs()
																				.getExtent()[y]
																				.getDiskName()
																		+ ",");
															}
															file.newLine();

															// One partition record per extent disk per VM, named
															// VM-disk and linked back to this virtual disk.
															for (int y = 0; y < vdi
																	.getVmfs()
																	.getExtent().length; y++) {
																if (seenVirtualDisks
																		.size() <= 0
																		|| !seenVirtualDisks
																				.contains(mor.toString()
																						+ "^"
																						+ vdi.getVmfs()
																								.getExtent()[y]
																								.getDiskName())) {
																	seenVirtualDisks
																			.add((mor
																					.toString()
																					+ "^" + vdi
																					.getVmfs()
																					.getExtent()[y]
																					.getDiskName()));
																	file.newLine();
																	file.write(relationPrefixValue()
																			+ this.diskPartitionKey()
																			+ mor.toString()
																			+ "^"
																			+ vdi.getVmfs()
																					.getExtent()[y]
																					.getDiskName());
																	file.newLine();
																	file.write("a:name="
																			+ vmName
																			+ "-"
																			+ vdi.getVmfs()
																					.getExtent()[y]
																					.getDiskName());
																	file.newLine();
																	file.write("r:"
																			+ this.vdiskKey()
																			+ mor.toString()
																			+ "^"
																			+ vmci.getHardware()
																					.getDevice()[i]
																					.getKey());
																	file.newLine();

																}
															}
														}
													}
												} else if (dcClass
														.indexOf("NasDatastoreInfo") >= 0) {
													// On NAS datastores the virtual disk id is built
													// from the NAS volume name instead of the device
													// key, and the provisioning flags are written only
													// when they were read.
													NasDatastoreInfo ndsi = (NasDatastoreInfo) datastoreContent
															.getPropSet()[index]
															.getVal();
													if (ndsi == null)
														return (false);
													file.newLine();
													file.write(relationPrefixValue()
															+ vdiskKey()
															+ mor.toString()
															+ "^"
															+ ndsi.getNas()
																	.getName());
													file.newLine();
													file.write("a:name="
															+ vmName
															+ "-"
															+ ndsi.getNas()
																	.getName());
													file.newLine();
													if (eagerlyScrub != null) {
														if (eagerlyScrub
																.booleanValue()) {
															file.write("a:eagerlyScrub=true");
														} else {
															file.write("a:eagerlyScrub=false");
														}
														file.newLine();
													}
													if (thinProvisioned != null) {
														if (thinProvisioned
																.booleanValue()) {
															file.write("a:thinProvisioned=true");
														} else {
															file.write("a:thinProvisioned=false");
														}
														file.newLine();
													}
													file.write("a:mode=Normal");
													file.newLine();
													file.write("a:capacityInKB="
															+ ((VirtualDisk) vmci
																	.getHardware()
																	.getDevice()[i])
																	.getCapacityInKB());
													file.newLine();
													file.write("r:" + vmKey()
															+ mor.toString()
															+ ",");
													file.write(baseVdiskKey()
															+ flatVirtualDiskBacking
																	.getUuid()
															+ ",");
													file.write(datastoreKey()
															+ dsm.toString()
															+ ",");
													file.write(this.buildVmfsKey(
															mor.toString(),
															vmName, ndsi)
															+ ",");
													file.newLine();
												}
											}
										}
									} else if (vmci.getHardware().getDevice()[i]
											.getBacking()
											.getClass()
											.toString()
											.indexOf(
													"VirtualDiskRawDiskMappingVer1BackingInfo") >= 0) {
										// Raw-mapped disks record the mapped LUN's uuid as name
										// and link to the host's disk record through the LUN's
										// canonical name from lunCanonicalNames, which
										// dumpHostDisks filled; an unmapped uuid is logged and
										// used in place of the name.
										VirtualDiskRawDiskMappingVer1BackingInfo phyDisk = (VirtualDiskRawDiskMappingVer1BackingInfo) vmci
												.getHardware().getDevice()[i]
												.getBacking();
										if (phyDisk == null)
											return (false);

										file.newLine();
										file.write(relationPrefixValue()
												+ vdiskKey()
												+ mor.toString()
												+ "^"
												+ vmci.getHardware()
														.getDevice()[i].getKey());
										file.newLine();
										file.write("a:name=" + vmName + "-"
												+ phyDisk.getLunUuid());
										file.newLine();
										file.write("a:mode=RDM");
										file.newLine();
										file.write("a:capacityInKB="
												+ ((VirtualDisk) vmci
														.getHardware()
														.getDevice()[i])
														.getCapacityInKB());
										file.newLine();

										file.write("r:" + vmKey()
												+ mor.toString() + ",");
										// translate the LUN uuid to its canonical
										// name; fall back to the uuid if unknown

										String lunKey = (String) lunCanonicalNames
												.get(((VirtualDiskRawDiskMappingVer1BackingInfo) vmci
														.getHardware()
														.getDevice()[i]
														.getBacking())
														.getLunUuid());

										if (lunKey == null) {
											lunKey = ((VirtualDiskRawDiskMappingVer1BackingInfo) vmci
													.getHardware()
													.getDevice()[i]
													.getBacking()).getLunUuid();
											logLine(
													LogLevel.DEBUG,
													true,
													"VM "
															+ host
															+ " missing lun uuid mapping "
															+ ((VirtualDiskRawDiskMappingVer1BackingInfo) vmci
																	.getHardware()
																	.getDevice()[i]
																	.getBacking())
																	.getLunUuid());
											file.write(diskKey() + host + "^"
													+ lunKey);
										} else {
											file.write(diskKey() + host + "^"
													+ lunKey);
										}
										file.newLine();
										// One partition record per VM and LUN key, linked back to
										// this virtual disk.
										if (seenVirtualDisks.size() == 0
												|| !seenVirtualDisks.contains(mor
														.toString()
														+ "^" + lunKey)) {
											seenVirtualDisks.add(mor.toString()
													+ "^" + lunKey);
											file.newLine();
											file.write(relationPrefixValue()
													+ this.diskPartitionKey()
													+ mor.toString() + "^"
													+ lunKey);
											file.newLine();
											file.write("a:name=" + vmName + "-"
													+ lunKey);
											file.newLine();
											file.write("r:"
													+ this.vdiskKey()
													+ mor.toString()
													+ "^"
													+ vmci.getHardware()
															.getDevice()[i]
															.getKey() + ",");
											file.newLine();
										}
									}
								}
							}
						}
					}
				}
			}

			// Gather snapshot info
			try {
				// Snapshot processing has its own try, so a failure there is logged and the VM
				// still counts as written. The alreadyProcessed list is shared by the whole tree,
				// so a base disk uuid found in several snapshots is written once.
				index = findPropIndex(oc, "snapshot");
				if (index != -1) {
					VirtualMachineSnapshotInfo sinfo = (VirtualMachineSnapshotInfo) oc
							.getPropSet()[index].getVal();
					if (sinfo != null) {
						VirtualMachineSnapshotTree[] tree = sinfo
								.getRootSnapshotList();
						logLine(LogLevel.DEBUG, true,
								"VirtualMachineSnapshotTree has "
										+ tree.length + " entries");
						ArrayList alreadyProcessed = new ArrayList();
						dumpSnapshots(vmName, mor.toString(), file, tree,
								alreadyProcessed, vimPort, serviceContent);
					}
				}
			} catch (Exception e) {
				Logger.log(
						LogCategory.INVENTORY,
						LogLevel.ERROR,
						"PRBLE_[%S]_[%S]_EXCEPTION_DUMPING_SNAPSHOTS_<COL>_%S",
						new Object[] { siteName, serverName,
								DumpUtil.getStackTrace(e) });
			}
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_VIRTUALMACHINEDUMP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
			return (false);
		} finally {
		}
		return (true);
	}

	/**
	 * Writes the datastore-part record that joins a datastore and a VM: id from buildVmfsKey, name
	 * "datastore-VM", the type when the summary is known, and an r: line to the datastore and the
	 * VM.
	 */
	private void writeVmDatastoreEntry(	String key, String mor, String vmName, String vmKeyRef,
										DatastoreInfo dsi,	DatastoreSummary summary, BufferedWriter file)
			throws IOException {
		file.newLine();
		String vmdskId = this.buildVmfsKey(mor, vmName, dsi);
		file.write(relationPrefixValue() + vmdskId);
		file.newLine();

		file.write("a:name=" + dsi.getName() + "-" + vmName);
		file.newLine();
		if (summary != null) {
			file.write("a:type=" + summary.getType());
			file.newLine();
		}
		file.write("r:" + key + ",");
		file.write(vmKeyRef);
		file.newLine();
	}

	private String buildVmfsKey(String mor, String vmName, DatastoreInfo dsi) {
		Pattern volumesPattern = Pattern.compile("/vmfs/volumes/(.*)");
		Pattern vmfsUuidPattern = Pattern.compile("/vmfs_uuid:(.*)$");
		Pattern netfsPattern = Pattern.compile("netfs://(.*)/(.*)");
		String volumeName = "";
		Matcher volumesMatcher = volumesPattern.matcher(dsi.getUrl());
		Matcher vmfsUuidMatcher = vmfsUuidPattern.matcher(dsi.getUrl());
		Matcher netfsMatcher = netfsPattern.matcher(dsi.getUrl());
		if (volumesMatcher.find()) {
			try {
				volumeName = volumesMatcher.group(1).replace("/", "");
			} catch (Exception e) {
				volumeName = volumesMatcher.group(1);
			}
		} else if (vmfsUuidMatcher.find()) {
			try {
				volumeName = vmfsUuidMatcher.group(1).replace("/", "");
			} catch (Exception e) {
				volumeName = vmfsUuidMatcher.group(1);
			}
		} else if (netfsMatcher.find()) {
			volumeName = netfsMatcher.group(1) + ":" + netfsMatcher.group(2);
		}

		return datastorePartKey() + mor + "^" + volumeName;
	}

	/**
	 * Recursively walks a snapshot tree: each snapshot object is retrieved, and each flat disk in
	 * its configuration yields one base-disk record by backing uuid, named after the NAS volume or
	 * the device key and linked to the VM and its vdisk id. Children are visited only for
	 * snapshots whose config was found.
	 */
	public void dumpSnapshots(String vmName, String mor, BufferedWriter file,
			VirtualMachineSnapshotTree[] tree, List<String> alreadyProcessed,
			VimPortType vimPort, ServiceContent serviceContent)
			throws Exception {
		String vdiskName;
		int index;
		int len;
		if (tree == null)
			return;
		for (int k = 0; k < tree.length; k++) {
			logLine(LogLevel.DEBUG, true, tree[k].getName() + ","
					+ tree[k].getId());
			ObjectContent[] ocs = retrieveObject(tree[k].getSnapshot(),
					vimPort, serviceContent);
			for (int i = 0; i < ocs.length; i++) {
				ObjectContent oc = ocs[i];
				index = findPropIndex(oc, "config");
				if (index >= 0) {
					VirtualMachineConfigInfo vmci = (VirtualMachineConfigInfo) oc
							.getPropSet()[index].getVal();
					len = vmci.getHardware().getDevice().length;
					logLine(LogLevel.DEBUG, true, tree[k].getName()
							+ " has " + len + " devices");
					for (int j = 0; j < vmci.getHardware().getDevice().length; j++) {
						if (vmci.getHardware().getDevice()[j].getClass()
								.toString().indexOf("VirtualDisk") >= 0) {
							if (vmci.getHardware().getDevice()[j].getBacking()
									.getClass().toString()
									.indexOf("VirtualDiskFlatVer2BackingInfo") >= 0) {
								VirtualDiskFlatVer2BackingInfo flatVirtualDiskBacking = (VirtualDiskFlatVer2BackingInfo) vmci
										.getHardware().getDevice()[j]
										.getBacking();
								String uuid = flatVirtualDiskBacking.getUuid();
								if (!alreadyProcessed.contains(uuid)) {

									file.newLine();
									file.write(relationPrefixValue()	+ this.baseVdiskKey() + uuid);
									file.newLine();
									alreadyProcessed.add(uuid);

									// lookupVdiskName gives the NAS volume name, or an empty
									// string when the disk's datastore is not NAS or cannot be
									// read, and the name then uses the device key.
									vdiskName = lookupVdiskName(vmci, j,
											vimPort, serviceContent);
									if(vdiskName=="")
									  file.write("a:name=" + vmName + "-" + ((VirtualDisk)vmci.getHardware().getDevice()[j]).getKey());
									else
										file.write("a:name=" + vmName + "-" + vdiskName);
									file.newLine();
									file.write("a:uuid="
											+ flatVirtualDiskBacking.getUuid());
									file.newLine();

									file.write("r:" + this.vmKey()	+ mor + ",");

									file.write(this.vdiskKey()
											+ mor
											+ "^"
											+ vmci.getHardware().getDevice()[j].getKey());
									file.newLine();
								}
							}

						}
					}

					VirtualMachineSnapshotTree[] treeChild = tree[k]
							.getChildSnapshotList();
					if (treeChild != null) {
						logLine(LogLevel.DEBUG, true, "childTree has "
								+ treeChild.length + " entries");
						dumpSnapshots(vmName, mor, file, treeChild,
								alreadyProcessed, vimPort, serviceContent);
					}
				}
			}
		}
	}

	/**
	 * Retrieves the datastore behind the given flat disk and returns its NAS volume name; VMFS
	 * datastores, contents without info and a null datastore reference all leave the result empty.
	 */
	private String lookupVdiskName(VirtualMachineConfigInfo vmci, int j,
			VimPortType vimPort, ServiceContent serviceContent) throws Exception {
		String vdiskName = "";
		ManagedObjectReference dsm = ((VirtualDiskFlatVer2BackingInfo) vmci
				.getHardware().getDevice()[j].getBacking()).getDatastore();
		if (dsm != null) {
			ObjectContent[] ocary = retrieveObject(dsm, vimPort, serviceContent);
			for (int k = 0; k < ocary.length; k++) {
				ObjectContent oc = ocary[k];
				int index = findPropIndex(oc, "info");
				if (index == -1)
					continue;
				DatastoreInfo dsi = (DatastoreInfo) oc.getPropSet()[index]
						.getVal();
				if (dsi.getClass().toString().indexOf("NasDatastoreInfo") >= 0) {
					NasDatastoreInfo ndsi = (NasDatastoreInfo) oc
							.getPropSet()[index].getVal();
					if (ndsi != null) {
						vdiskName = ndsi.getNas().getName();

					}
				}
			}
		}
		logLine(LogLevel.DEBUG, true, "returning vdiskName as " + vdiskName);
		return vdiskName;
	}

	/**
	 * Linear search of the property set by exact name; returns the first match, or -1 when the
	 * content or its property set is null, the name is absent, or the search throws, which is
	 * logged.
	 */
	public int findPropIndex(ObjectContent oc, String propName) throws Exception {
		int index;
		try {
			if ((oc == null) || (oc.getPropSet() == null))
				return (-1);
			for (index = 0; index < oc.getPropSet().length; index++) {
				if (oc.getPropSet()[index].getName().equals(propName))
					return index;
			}
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_GETPROPERTY_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
		} finally {
		}
		return (-1);
	}

	/**
	 * Follows a dot-separated property path from mor, fetching each object's properties and
	 * fanning out across reference arrays. For "parent.parent" the first step reads "parent" from
	 * mor and recurses with "parent" on the result, whose parent is then collected. Returns null
	 * when a step finds no property, a value that is not a reference, or an empty reply.
	 */
	public List<ManagedObjectReference> resolvePath(String propertyPath, ManagedObjectReference mor, VimPortType vimPort,
			ServiceContent serviceContent) throws Exception {
		try {
			List<ManagedObjectReference> results = new ArrayList<ManagedObjectReference> ();
			logLine(LogLevel.DEBUG, false, "Path is " + propertyPath);
			// With no dot, index is -1, so substring(index + 1) keeps the whole path as the last
			// segment and no recursion follows.
			int index = propertyPath.indexOf('.');
			String lastPropertyPath = "";
			if (index > 0) {
				lastPropertyPath = propertyPath.substring(0, index);
				propertyPath = propertyPath.substring(index + 1,
						propertyPath.length());
			} else
				lastPropertyPath = propertyPath.substring(index + 1,
						propertyPath.length());

			ObjectSpec oSpec = new ObjectSpec();
			PropertySpec pSpec = new PropertySpec();

			oSpec.setObj(mor);
			pSpec.setType(mor.getType());
			pSpec.setAll(true);
			PropertyFilterSpec fSpec = new PropertyFilterSpec();

			fSpec.setPropSet(new PropertySpec[] { pSpec });
			fSpec.setObjectSet(new ObjectSpec[] { oSpec });

			ObjectContent[] oContents = vimPort.retrieveProperties(
					serviceContent.getPropertyCollector(),
					new PropertyFilterSpec[] { fSpec });
			if (oContents == null)
				return null;

			for (int k = 0; k < oContents.length; k++) {
				ObjectContent oc = oContents[k];
				int propIndex = findPropIndex(oc, lastPropertyPath);
				if (propIndex == -1)
					return null;

				if (oc.getPropSet()[propIndex].getVal().getClass().toString()
						.indexOf("ArrayOfManagedObjectReference") >= 0) {
					ArrayOfManagedObjectReference morArray = (ArrayOfManagedObjectReference) oc
							.getPropSet()[propIndex].getVal();
					ManagedObjectReference[] mors = morArray
							.getManagedObjectReference();
					for (int i = 0; i < mors.length; i++) {
						if (index > 0) {
							// A null from a deeper step raises when iterated here, and the catch
							// below turns it into a null result for the whole path.
							List moRList = resolvePath(propertyPath, mors[i],
									vimPort, serviceContent);
							for (Iterator it = moRList.iterator(); it.hasNext();)
								results
										.add((ManagedObjectReference) it.next());
						} else
							results.add(mors[i]);
					}
				} else if (oc.getPropSet()[propIndex].getVal().getClass()
						.toString().indexOf("ManagedObjectReference") >= 0) {
					ManagedObjectReference morC = (ManagedObjectReference) oc
							.getPropSet()[propIndex].getVal();
					if (index > 0) {
						List moRList = resolvePath(propertyPath, morC, vimPort,
								serviceContent);
						for (Iterator it = moRList.iterator(); it.hasNext();)
							results.add((ManagedObjectReference) it.next());
					} else
						results.add(morC);
				} else
					return null;
			}

			return results;
		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_GETPROPERTY_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
		} finally {
		}
		return null;
	}

	/**
	 * Fetches every property of one object through the property collector with a single filter;
	 * returns null for a null reference, an empty reply or a failed call, which is logged.
	 */
	public ObjectContent[] retrieveObject(ManagedObjectReference mor,
			VimPortType vimPort, ServiceContent serviceContent) throws Exception {
		try {
			ObjectContent[] oContents = null;
			if (mor == null) {
				Logger.log("Entity : ManagedObjectReference is null", new Object[0]);
				return null;
			}
			ObjectSpec oSpec = new ObjectSpec();
			PropertySpec pSpec = new PropertySpec();

			oSpec.setObj(mor);
			pSpec.setType(mor.getType());
			pSpec.setAll(true);
			PropertyFilterSpec fSpec = new PropertyFilterSpec();

			fSpec.setPropSet(new PropertySpec[] { pSpec });
			fSpec.setObjectSet(new ObjectSpec[] { oSpec });

			oContents = vimPort.retrieveProperties(serviceContent
					.getPropertyCollector(),
					new PropertyFilterSpec[] { fSpec });

			if (oContents != null)
				return oContents;

		} catch (Exception e) {
			Logger.log(
					LogCategory.INVENTORY,
					LogLevel.ERROR,
					"PRBLE_[%S]_[%S]_EXCEPTION_IN_GETPROP_<COL>_%S",
					new Object[] { siteName, serverName,
							DumpUtil.getStackTrace(e) });
			e.printStackTrace();
		} finally {
		}
		return null;
	}

	public String relationPrefixValue() {
		return relationPrefix;
	}

	public String basicFileNameValue() {
		return basicFileName;
	}

	/**
	 * Keeps bytes 32 to 126 as characters and replaces every other byte with '.'; negative bytes
	 * fail the first test, so for example bytes 0x4E, 0x41 and 0xFF give "NA.".
	 */
	private String bytesToAscii(byte[] bytes) {
		String ret = "";

		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] >= 32 && bytes[i] < 127)
				ret = ret + (char) bytes[i];
			else
				ret = ret + '.';
		}
		return (ret);
	}

	/**
	 * Prefixes every line with site and server; the error flag does not change the output.
	 */
	private void logLine(LogLevel level, boolean error, String line) {
		Logger.log(LogCategory.INVENTORY, level, "[%s] [%s] %s", new Object[] {
				siteName, serverName, line });
	}


}
