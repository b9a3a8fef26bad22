/*
 * Reads recent events from a vCenter server through the vim25 API and appends them, with inventory
 * dumps of the objects they concern, to a text event file. The constructor binds to the
 * connection's session and then, in a fixed order, builds an initial event collector, a property
 * filter on that collector, and finally the eventCollector that monitorEvents reads. Each
 * monitorEvents run reconnects and rebinds. It then opens the file, writing a %meta header when
 * the file is new, reads the newest page of up to 100 events, and writes the ones newer than
 * lastEventKey, oldest first. For each event, processEvent tries a type-specific dump first; if it
 * returns false, monitorEvents falls back to VM, host, compute resource or datacenter branches
 * shaped by categorizeEvent's code. The output writer and the lastEventKey marker carry over
 * between runs, and the finally block of monitorEvents closes the writer and stores the marker.
 */
import com.vmware.vim25.AlarmActionTriggeredEvent;
import com.vmware.vim25.AlarmStatusChangedEvent;
import com.vmware.vim25.DatastoreEvent;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.HostEvent;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ResourcePoolEvent;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskEvent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VmEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

// Collects vCenter events and writes them, together with inventory dumps, to an event file.
//--------------------------------------------------
public class EventMonitor
{
    /**
     * Supplies the session for the service content and port. It is replaced by rebind on every run
     * and is also used for the server's current time when an InventoryDumper is built.
     */
    private VcenterConnection connection = null;
    /**
     * Port for all collector calls in this class. Inventory lookups go through the inventoryPort
     * passed to monitorEvents instead.
     */
    private VimPortType vimPort;
    private ServiceContent serviceContent;
    /**
     * Used only by startEventCollection to run retrieveProperties with filterSpec.
     */
    private ManagedObjectReference propertyCollector;
    /**
     * Target of both createCollectorForEvents calls, in createEventCollector and in
     * startEventCollection.
     */
    private ManagedObjectReference eventManager;
    /**
     * Serves only as the object of filterSpec; events are never read from it, since monitorEvents
     * reads eventCollector.
     */
    private ManagedObjectReference initialCollector;
    /**
     * Describes initialCollector, so it has to be rebuilt whenever createEventCollector replaces
     * that collector; rebind and the constructor do both, in that order.
     */
    private PropertyFilterSpec filterSpec;
    /**
     * Set only in startEventCollection, and only when retrieveProperties returns non-null;
     * otherwise it keeps its previous value, which is null before the first success.
     */
    private ManagedObjectReference eventCollector;
    
    /**
     * Opened anew on each monitorEvents run and closed in that method's finally block; onShutdown
     * closes it as well.
     */
    public BufferedWriter outputWriter = null;
    
    //Variables for logging purposes
    private String siteName = "";
    /**
     * Goes into the probe_id and probe_server header lines and into every log prefix.
     */
    private String server = "";
    /**
     * Written only to the probe_version header line.
     */
    private String version = "";
    /**
     * Only reported in the reconnect failure log; no code here waits on it.
     */
    private int retryDelaySecs = 10;
    /**
     * With -1 the key search in monitorEvents matches nothing unless an entry carries key -1. The
     * first run therefore walks to the first null entry or the end of the page, and with 100
     * events read it writes all 100.
     */
    private int lastEventKey = -1;
    
    
    
    /**
     * Stores the logging fields and builds the collector state. Exceptions from
     * createCollectorForEvents propagate to the caller, while startEventCollection logs its own
     * failures and lets construction finish.
     */
    public EventMonitor(VcenterConnection connection, String siteName, String server, String version, int retryDelaySecs) throws Exception
    {
        this.connection = connection;
        this.siteName = siteName;
        this.server = server;
        this.version = version;
        this.retryDelaySecs = retryDelaySecs;
        
        // Each step needs a field set by the previous one: initialize sets vimPort and
        // eventManager, createEventCollector sets initialCollector, and buildPropertyFilter sets
        // filterSpec for startEventCollection.
        initialize();
        createEventCollector();
        buildPropertyFilter();
        startEventCollection();
        
    }	//EventMonitor ()
    //--------------------------------------------------
    private void initialize()
    {
        // Reads the service content and port from whatever session the connection holds at this
        // point; rebind repeats these four assignments after each reconnect.
        this.serviceContent = connection.getSession().getServiceContent();
        this.vimPort = connection.getSession().getService();
        this.propertyCollector = this.serviceContent.getPropertyCollector();
        this.eventManager =  this.serviceContent.getEventManager();
        
    }	//initialize ()
    //--------------------------------------------------
    private void rebind(VcenterConnection connection) throws Exception
    {
        // Called by monitorEvents right after connect succeeds, so the collectors used in that run
        // belong to the new session. Each call creates fresh collectors; it does not reuse the
        // ones from the previous run.
        this.connection = connection;
        this.serviceContent = this.connection.getSession().getServiceContent();
        this.vimPort = this.connection.getSession().getService();
        this.propertyCollector = this.serviceContent.getPropertyCollector();
        this.eventManager =  this.serviceContent.getEventManager();
        
        // Same order as in the constructor, for the same reason: each step reads the field the
        // previous step wrote.
        createEventCollector();
        buildPropertyFilter();
        startEventCollection();
        
    }	//rebind ()
    //--------------------------------------------------
    private void createEventCollector() throws Exception
    {
        //Initialize Event collector with empty filter spec
        EventFilterSpec eSpec = new EventFilterSpec();
        // No criteria are set on the spec. The returned reference replaces initialCollector, and
        // filterSpec is rebuilt from it afterwards.
        initialCollector = this.vimPort.createCollectorForEvents(eventManager, eSpec);
    }	//createEventCollector ()
    //--------------------------------------------------
    private void buildPropertyFilter()
    {
        //Create property spec for Event collector
        PropertySpec eventProperty = new PropertySpec();
        // With all set to false, only the paths listed next are retrieved, here just latestPage.
        eventProperty.setAll(false);
        eventProperty.setPathSet(new String[] { "latestPage" });
        // Taking the type from the collector reference keeps the property spec consistent with the
        // object spec built below.
        eventProperty.setType(initialCollector.getType());
        PropertySpec[] specArray = new PropertySpec[] { eventProperty };

        //Create object spec for Event collector
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(initialCollector);
        // skip false includes the collector itself in the result, and the empty select set means
        // no traversal to other objects.
        oSpec.setSkip(false);
        oSpec.setSelectSet(new SelectionSpec[0]);
        ObjectSpec[] oSpecArray = new ObjectSpec[] { oSpec };
        // A new spec object on every call, so a rebind never leaves the old collector referenced
        // here.
        this.filterSpec = new PropertyFilterSpec();
        filterSpec.setPropSet(specArray);
        filterSpec.setObjectSet(oSpecArray);
    }	//buildPropertyFilter ()
    //--------------------------------------------------
    // Close all resources
    public void onShutdown()
    {
        // Exceptions are swallowed so shutdown always continues. Closing a BufferedWriter that
        // monitorEvents already closed has no effect.
        try { if (this.outputWriter != null) this.outputWriter.close(); } catch (Exception ignore) {}
    }	//onShutdown ()
    //--------------------------------------------------
    public void monitorEvents(String eventFilePath, boolean doSkipEvents, VimPortType inventoryPort, ServiceContent inventoryContent, boolean reasonableSleep) throws Exception
    {
        // Flag to indicate whether the file is new or not
        boolean isNewFile = false;
        // Set only when processEvent returns true or a VM, host, compute resource or datacenter
        // branch runs. Events handled by the general log-only branch leave it false, so a new file
        // holding only such events is deleted in finally.
        boolean isEventConsumed = false;
        // Keeps the previous marker unless the first entry of the page is read. The finally block
        // copies it into lastEventKey on every exit, so an early return leaves the marker as it was.
        int currentEventKey = this.lastEventKey;
        
        // Anything thrown from here on that is not caught per event, such as a failure in rebind,
        // file opening or resetCollector, is logged by the outer catch; the finally block runs in
        // every case.
        try
        {
            // Marks entry to each run in the debug log.
            logEvent(LogLevel.DEBUG,false, "Event : in monitorEvents");
            
            //Re-Connect
            try
            {
                // Called on every run, not only after a failure. If it throws, no file is opened;
                // the finally block then closes the writer left from the previous run, which has
                // no effect because it is already closed, and deletes nothing because isNewFile is
                // false.
                this.connection.connect();
            }
            catch(Exception e)
            {
                // Both messages carry the site and the server, so the failing probe can be
                // identified from the log.
                Logger.log("PRBLE_[%S]_[%S]_EXCEPTION_WHILE_TRYING_TO_RE-CONNECT_<COL>_%S", new Object[] { this.siteName, this.server, e.toString() });
                Logger.log("PRBLE_[%S]_[%S]_SLEEPING_FOR_%D_SECS_BEFORE_NEXT_TRY...", new Object[] { this.siteName, this.server, Integer.valueOf(this.retryDelaySecs) });
                // The delay is only reported here. This method returns without waiting, and the
                // finally block keeps lastEventKey because no key was read yet.
                return;
            }
            // Bind to new re-connected api
            rebind(this.connection);
            
            // If file already exists then append the dump to the existing file
            if(new File(eventFilePath).exists())
            {
                // Create Stream for writing the contents
                this.outputWriter = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(eventFilePath, true), "UTF-8"));
                // Left false for an existing file, so the finally block never deletes a file that
                // held earlier output.
                isNewFile = false;
            }
            else
            {
                // Create new File to dump contents
                // Create FileStream
                this.outputWriter = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(eventFilePath, true), "UTF-8"));
                
                //Meta information
                this.outputWriter.write("%meta");
                // The append-mode stream above has just created the file. The header goes first,
                // bracketed by a pair of %meta marker lines.
                this.outputWriter.newLine();
                // Site and server joined by an underscore. For example, site S1 and server vc1
                // give the line probe_id:S1_vc1.
                this.outputWriter.write("probe_id:" + this.siteName + "_" + this.server);
                this.outputWriter.newLine();
                this.outputWriter.write("probe_type:VMWare");
                this.outputWriter.newLine();
                this.outputWriter.write("probe_site:" + this.siteName);
                this.outputWriter.newLine();
                this.outputWriter.write("probe_server:" + this.server);
                this.outputWriter.newLine();
                this.outputWriter.write("probe_version:" + this.version);
                this.outputWriter.newLine();
                // This second marker closes the header block; event records follow it.
                this.outputWriter.write("%meta");
                this.outputWriter.newLine();
                
                // Marks the file for deletion in finally if the run consumes no event, so a file
                // holding only a header is not left behind.
                isNewFile = true;
            }
            
            // Stays null if the read below throws; that path returns at once.
            Event[] eventArr = null;
            // At most 100 events are read per run. If more than that arrived since the last run,
            // the search below reaches the end of the page without finding lastEventKey, and only
            // the events read are written.
            int maxCount = 100;
            
            // Resetting on every run points the read at the newest events, not at where the last
            // run stopped, so lastEventKey alone separates old events from new ones.
            this.vimPort.resetCollector(this.eventCollector);
            try
                {
                // The code treats index 0 as the newest entry, since its key becomes the new
                // marker and writing runs from higher indices down to 0.
                eventArr = this.vimPort.readPreviousEvents(this.eventCollector, maxCount);
                }
                catch (Exception e)
                {
                // A failed read ends the run. currentEventKey still holds the previous marker here,
                // so the finally block keeps it.
                Logger.log("Couldn't read any events this time, Returning from monitorEvents", new Object[0]);
                return;
                }
            // A page without events comes back as null: there is nothing to write this run.
            if(eventArr == null)
                return;
            
            // i counts the entries ahead of the last seen event. Example: keys 57, 56, 55 with
            // lastEventKey 55 give i = 2, so events 56 and 57 are written. With no match, i stops
            // at the first null entry or at the end of the page.
            int i = 0;
            // A null first entry leaves currentEventKey at the previous marker.
            if (eventArr[0] != null )
            {
                // This becomes lastEventKey in finally even if writing later fails, so events that
                // fail in this run are not read again in the next one.
                currentEventKey = eventArr[0].getKey();
            }
            
            // When skipping, the search loop below does not run and i stays 0, so nothing is
            // written, but the marker still moves to the newest key and these events are never
            // picked up later.
            if (doSkipEvents) logEvent(LogLevel.DEBUG,false, "Skipping all events since skip it true");
            
            
            // Looking for next new Event
            while ((!doSkipEvents) && (i<eventArr.length) && (eventArr[i]!=null) && (eventArr[i].getKey()!=this.lastEventKey))
            {
                // Stops before the entry whose key equals the marker, so i is the number of newer
                // entries; the next loop writes them from index i-1 down to 0.
                i++;
            }
            
            
            //Process Events from previous collection to current collection
            for(int eventIndex = i-1; eventIndex >= 0; eventIndex--)
            {
                // Each event has its own try, so an exception is logged and the loop moves on to
                // the next newer event instead of ending the run.
                try
                {
                    Event currentEvent = eventArr[eventIndex];
                    // Null entries are skipped, although the search loop above already stops at
                    // the first null.
                    if(currentEvent != null)
                    {
                        //Classifying the event
                        int eventType = categorizeEvent(currentEvent);
                        
                        
                        // Both are filled in only by the branches that write R: and t: lines.
                        String eoid = "";
                        String time = "";
                        
                        // A dumper is built per event, carrying the time zone of the server's
                        // current time, which costs one currentTime call to the server for each
                        // event written.
                        InventoryDumper inventoryDumper = new InventoryDumper(this.connection.getSession().getService().currentTime(this.connection.getSession().getServiceInstanceRef()).getTimeZone(), this.siteName, this.server);
                        
                        // Creation time of the event, formatted by DumpUtil.getTime for every t:
                        // line.
                        Calendar ts = currentEvent.getCreatedTime();
                        
                        // Class.toString gives a string such as class
                        // com.vmware.vim25.VmPoweredOnEvent. The text after the last dot is
                        // VmPoweredOnEvent, and dropping the five-character Event suffix leaves
                        // VmPoweredOn.
                        int lastDotIndex = currentEvent.getClass().toString().lastIndexOf('.');
                        String eventName;
                        // Without a dot, the whole string, including its class prefix, is kept
                        // before the suffix is dropped.
                        if(lastDotIndex > 0)
                        {
                            eventName = currentEvent.getClass().toString().substring(lastDotIndex + 1, currentEvent.getClass().toString().length());
                            if(eventName.endsWith("Event"))
                                eventName = eventName.substring(0 , eventName.length() - 5);
                        }
                        else
                        {
                            eventName = currentEvent.getClass().toString();
                            if(eventName.endsWith("Event"))
                                eventName = eventName.substring(0, eventName.length() - 5);
                        }
						
						// ':' separates the tag from the value in the output, so it is replaced in messages
						String eventLine = "$:" + eventName + " " + currentEvent.getFullFormattedMessage().replace(':', '-');
                        
                        //Processing events
                        if(processEvent(currentEvent, outputWriter, inventoryPort, inventoryContent, inventoryDumper))
                        {
                            // Such an event gets no t: or R: line from this method; processEvent
                            // wrote its dump.
                            logEvent(LogLevel.DEBUG,false, "Event : " + eventName + " consumed by process_event");
                            // A dump by processEvent counts as consumed, which keeps a new file
                            // from being deleted.
                            isEventConsumed = true;
                        }
                        else if(currentEvent.getVm() != null)
                        {
                            // Reached only when processEvent returned false. categorizeEvent's
                            // code picks the case: 1 dumps the VM, and any other value, 0 or 2,
                            // writes an R: and a $ line.
                            isEventConsumed = true;
                            
                            // The R: line is this key prefix followed by the VM reference's string
                            // form.
                            String event = inventoryDumper.vmKey();
                            eoid = currentEvent.getVm().getVm().toString();
                            
                            time = DumpUtil.getTime(ts);
                            
                            // This t: line is written before the switch, so in the LOAD case with
                            // a null lookup the file holds the timestamp with nothing after it for
                            // this event.
                            outputWriter.write("t:" + time);
                            outputWriter.newLine();
                            
                            //Upon category of event processing takes place
                            switch(eventType)
                            {
                                // Placing default first does not change dispatch: code 1 still
                                // jumps to its own label, and this label takes every other code.
                                default :	//INFORM
                                logEvent(LogLevel.DEBUG,false, "Event : VM event of category " + eventType);
                                
                                outputWriter.write("R:" + event + eoid);
                                outputWriter.newLine();
                                
                                // Two spaces separate name and message here, while the eventLine
                                // handed to the dump methods uses one.
                                outputWriter.write("$:" + eventName + "  " + currentEvent.getFullFormattedMessage().replace(':', '-'));
                                outputWriter.newLine();
                                break;
                                
                                
                                case 1 :	//LOAD
                                logEvent(LogLevel.DEBUG,false, "Event : VM event of category " + eventType);
                                
                                // Looks up the VM through the inventory port and service content
                                // passed in, not through this class's vimPort.
                                ObjectContent[] objContArr  = inventoryDumper.retrieveObject(currentEvent.getVm().getVm(), inventoryPort, inventoryContent);
                                
                                // A null result, such as for an entity removed since, skips only
                                // this event: the newer events of this page are still written.
                                if(objContArr == null)
                                {
                                    // Nothing retrieved: go on with the next event
                                    break;
                                }
                                else
                                {
                                    // Each returned content is dumped with eventLine, so the dump
                                    // carries the event's name and message.
                                    for(int j=0;j<objContArr.length;j++)
                                    {
                                        ObjectContent objCont = objContArr[j];
                                        
                                        inventoryDumper.dumpVm(currentEvent.getVm().getVm(), objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                                    }
                                }
                                break;
                            }
                            
                        }
                        
                        else if(currentEvent.getHost() != null)
                        {
                            // Mirrors the VM branch, with host keys and dumpHost.
                            isEventConsumed = true;
                            
                            // The R: line combines this host key with the host reference's string
                            // form.
                            String event = inventoryDumper.hostKey();
                            eoid = currentEvent.getHost().getHost().toString();
                            
                            //Setting of time stamp
                            time = DumpUtil.getTime(ts);
                            // As in the VM branch, written before the category is known.
                            outputWriter.write("t:" + time);
                            outputWriter.newLine();
                            
                            //Upon category of event processing takes place
                            switch(eventType)
                            {
                                default :	//INFORM
                                logEvent(LogLevel.DEBUG,false, "Event : Host event of category " + eventType);
                                
                                // The INFORM record for a host event: reference line, then name
                                // and message.
                                outputWriter.write("R:" + event + eoid);
                                outputWriter.newLine();
                                
                                outputWriter.write("$:" + eventName + "  " + currentEvent.getFullFormattedMessage().replace(':', '-'));
                                outputWriter.newLine();
                                break;
                                
                                
                                case 1 :	//LOAD
                                logEvent(LogLevel.DEBUG,false, "Event : Host event of category " + eventType);
                                
                                // As in the VM branch, a null here skips only this event.
                                ObjectContent[] objContArr  = inventoryDumper.retrieveObject(currentEvent.getHost().getHost(), inventoryPort, inventoryContent);
                                
                                if(objContArr == null)
                                {
                                    // Nothing retrieved: go on with the next event
                                    break;
                                }
                                else
                                {
                                    for(int index=0; index < objContArr.length; index++)
                                    {
                                        ObjectContent objCont = objContArr[index];
                                        
                                        // Each content returned for the host is passed with
                                        // eventLine, like the VM dumps.
                                        inventoryDumper.dumpHost(currentEvent.getHost().getHost(), objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                                    }
                                }
                                break;
                                
                            }
                            
                        }
                        
                        else if(currentEvent.getComputeResource() != null)
                        {
                            // Taken for events with a compute resource but no VM or host, since
                            // those branches are checked first.
                            isEventConsumed = true;
                            
                            // Key prefix for the R: line, combined below with the compute resource
                            // reference's string form.
                            String event = inventoryDumper.computeResourceKey();
                            eoid = currentEvent.getComputeResource().getComputeResource().toString();
                            
                            //Setting of time stamp
                            time = DumpUtil.getTime(ts);
                            // Written ahead of the switch, as in the other entity branches.
                            outputWriter.write("t:" + time);
                            outputWriter.newLine();
                            
                            //Upon category of event processing takes place
                            switch(eventType)
                            {
                                default :	//INFORM
                                logEvent(LogLevel.DEBUG,false, "Event : RP event of category " + eventType);
                                
                                // Reference line for a compute resource event, followed by its
                                // name and message.
                                outputWriter.write("R:" + event + eoid);
                                outputWriter.newLine();
                                
                                outputWriter.write("$:" + eventName + "  " + currentEvent.getFullFormattedMessage().replace(':', '-'));
                                outputWriter.newLine();
                                break;
                                
                                
                                case 1 :	//LOAD
                                logEvent(LogLevel.DEBUG,false, "Event : RP event of category " + eventType);
                                
                                // Looks up the compute resource itself; a null result skips only
                                // this event.
                                ObjectContent[] objContArr  = inventoryDumper.retrieveObject(currentEvent.getComputeResource().getComputeResource(), inventoryPort, inventoryContent);
                                
                                if(objContArr == null)
                                {
                                    // Nothing retrieved: go on with the next event
                                    break;
                                }
                                else
                                {
                                    for(int index=0; index < objContArr.length; index++)
                                    {
                                        ObjectContent objCont = objContArr[index];
                                        
                                        // dumpComputeResource receives the same reference that was
                                        // looked up.
                                        inventoryDumper.dumpComputeResource(currentEvent.getComputeResource().getComputeResource(), objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                                    }
                                }
                                break;
                                
                            }
                            
                        }
                        
                        else if(currentEvent.getDatacenter() != null)
                        {
                            // Last of the entity branches, so it runs only when the event has no
                            // VM, host or compute resource.
                            isEventConsumed = true;
                            
                            String event = inventoryDumper.dcKey();		
                            // Unlike the VM, host and compute resource branches, the datacenter
                            // reference has its ':' replaced, because it goes into an R: line
                            // where ':' separates tag and value.
                            eoid = currentEvent.getDatacenter().getDatacenter().toString().replace(':', '-');
                            
                            //Setting of time stamp
                            time = DumpUtil.getTime(ts);
                            // Written before the switch, as in the other branches.
                            outputWriter.write("t:" + time);
                            outputWriter.newLine();
                            
                            //Upon category of event processing takes place
                            switch(eventType)
                            {
                                default :	//INFORM
                                logEvent(LogLevel.DEBUG,false, "Event : DC event of category " + eventType);
                                
                                // INFORM output for a datacenter event: reference line, then the
                                // message line.
                                outputWriter.write("R:" + event + eoid);
                                outputWriter.newLine();
                                
                                outputWriter.write("$:" + eventName + "  " + currentEvent.getFullFormattedMessage().replace(':', '-'));
                                outputWriter.newLine();
                                break;
                                
                                
                                case 1 :	//LOAD
                                logEvent(LogLevel.DEBUG,false, "Event : DC event of category " + eventType);
                                
                                // A null here, as in the other LOAD cases, skips only this event.
                                ObjectContent[] objContArr  = inventoryDumper.retrieveObject(currentEvent.getDatacenter().getDatacenter(), inventoryPort, inventoryContent);
                                
                                if(objContArr == null)
                                {
                                    // Nothing retrieved: go on with the next event
                                    break;
                                }
                                else
                                {
                                    for(int index=0; index < objContArr.length; index++)
                                    {
                                        ObjectContent objCont = objContArr[index];
                                        
                                        // Each content is dumped against the same datacenter
                                        // reference.
                                        inventoryDumper.dumpDatacenter(currentEvent.getDatacenter().getDatacenter(), objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                                    }
                                }
                                break;                                    
                            }
                            
                        }
                        
                        else
                        {
                            // Events with no entity reference that processEvent did not dump go
                            // only to the debug log; nothing reaches the file and isEventConsumed
                            // stays unchanged.
                            logEvent(LogLevel.DEBUG,false, "Event : General event being logged to file");
                            time = DumpUtil.getTime(ts);
                            
                            logEvent(LogLevel.DEBUG,false, "t:" + time);
                            logEvent(LogLevel.DEBUG,false, "$:" + eventName + "   " + currentEvent.getFullFormattedMessage().replace(':', '-'));
                        }
                    }
                }catch(Exception e)
                {
                    // Logs the stack trace of a failure in this one event; the loop continues with
                    // the next newer event.
                    logEvent(LogLevel.ERROR,false, DumpUtil.getStackTrace(e));
                }
            }
            
            
            
        }
        catch(Exception ex)
        {
            // Failures outside the per-event try, such as in rebind, file setup or resetCollector,
            // end the run here.
            logEvent(LogLevel.ERROR,false, DumpUtil.getStackTrace(ex));
        }
        finally
        {
            // Runs on every exit: after a successful read the newest key, otherwise the unchanged
            // previous marker.
            this.lastEventKey = currentEventKey;
            
            try
            {
                if(this.outputWriter != null)
                {
                    // Closing flushes the buffered lines to the file; until then nothing written
                    // this run is guaranteed to be on disk.
                    this.outputWriter.close();
                }
                //Deleting if there is no processed event and it was a new file
                if(isNewFile && !isEventConsumed)
                {
                    // Deletes only a file this run created and for which no event was consumed; an
                    // existing file is never removed here.
                    new File(eventFilePath).delete();
                }
            }catch(Exception e)
            {
                // An error while closing or deleting is logged and not rethrown.
                logEvent(LogLevel.ERROR,false, DumpUtil.getStackTrace(e));
            }
        }
        
    }	//monitorEvents ()
    //--------------------------------------------------
    //Categorizing the events according to load and inform event categories
    private int categorizeEvent(Event currentEvent)
    {
        
        // Returns 1 for LOAD, 0 for INFORM and 2 when nothing matches; monitorEvents dumps
        // inventory only for 1. Matching uses endsWith on the class string and the first match
        // wins; for example, VmResourcePoolMovedEvent already returns 0 here on the
        // ResourcePoolMovedEvent check.
        if (currentEvent.getClass().toString().endsWith("ResourceViolatedEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("ResourcePoolReconfiguredEvent")) 	return 0;
        if (currentEvent.getClass().toString().endsWith("ResourcePoolMovedEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("ResourcePoolDestroyedEvent")) 		return 1;
        if (currentEvent.getClass().toString().endsWith("ResourcePoolCreatedEvent")) 		return 1;
        
        if (currentEvent.getClass().toString().endsWith("ClusterReconfiguredEvent")) 		return 1;
        if (currentEvent.getClass().toString().endsWith("ClusterDestroyedEvent")) 			return 1;
        if (currentEvent.getClass().toString().endsWith("ClusterCreatedEvent")) 			return 1;
        if (currentEvent.getClass().toString().endsWith("ClusterOvercommittedEvent")) 		return 0;
        if (currentEvent.getClass().toString().endsWith("InsufficientFailoverResourcesEvent")) return 0;
        
        // Ends-with matching keeps this check exact for the base class: DatastoreRenamedEvent or
        // DatastoreDestroyedEvent do not end with DatastoreEvent.
        if (currentEvent.getClass().toString().endsWith("DatastoreEvent")) 					return 1;
        if (currentEvent.getClass().toString().endsWith("DatastoreDuplicatedEvent")) 		return 0;
        if (currentEvent.getClass().toString().endsWith("DatastoreRenamedEvent")) 			return 1;
        if (currentEvent.getClass().toString().endsWith("DatastoreDestroyedEvent")) 		return 1;
        
        if (currentEvent.getClass().toString().endsWith("AlarmActionTriggeredEvent")) 		return 0;
        if (currentEvent.getClass().toString().endsWith("AlarmStatusChangedEvent")) 		return 0;
        // Never reached for this class, since the ResourcePoolMovedEvent check above matches first
        // with the same result, 0.
        if (currentEvent.getClass().toString().endsWith("VmResourcePoolMovedEvent")) 		return 0;
        
        if (currentEvent.getClass().toString().endsWith("MigrationResourceErrorEvent")) 	return 0;
        if (currentEvent.getClass().toString().endsWith("MigrationResourceWarningEvent")) 	return 0;
        if (currentEvent.getClass().toString().endsWith("MigrationHostErrorEvent")) 		return 0;
        if (currentEvent.getClass().toString().endsWith("MigrationHostWarningEvent")) 		return 0;
        // Placed after the host and resource variants, though ends-with matching would keep them
        // apart in any order.
        if (currentEvent.getClass().toString().endsWith("MigrationErrorEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("MigrationWarningEvent")) 			return 0;
        
        if (currentEvent.getClass().toString().endsWith("NotEnoughResourcesToStartVmEvent")) 	return 0;
        if (currentEvent.getClass().toString().endsWith("VmConfigMissingEvent")) 			return 0;
        
        // A reconfigured VM is categorised 1, so when processEvent returns false the caller's VM
        // branch dumps the VM again rather than only writing its message.
        if (currentEvent.getClass().toString().endsWith("VmReconfiguredEvent")) 			return 1;
        
        if (currentEvent.getClass().toString().endsWith("VmGuestStandbyEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("VmGuestRebootEvent")) 				return 0;
        if (currentEvent.getClass().toString().endsWith("VmGuestShutdownEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("VmRemovedEvent")) 					return 0;
        if (currentEvent.getClass().toString().endsWith("VmDiskFailedEvent")) 				return 0;
        
        if (currentEvent.getClass().toString().endsWith("VmRenamedEvent")) 					return 1;
        if (currentEvent.getClass().toString().endsWith("VmClonedEvent")) 					return 1;
        if (currentEvent.getClass().toString().endsWith("VmResourceReallocatedEvent")) 		return 0;
        if (currentEvent.getClass().toString().endsWith("VmRelocatedEvent")) 				return 1;
        if (currentEvent.getClass().toString().endsWith("VmMigratedEvent")) 				return 1;
        if (currentEvent.getClass().toString().endsWith("VmMacConflictEvent")) 				return 0;
        if (currentEvent.getClass().toString().endsWith("VmStaticMacConflictEvent")) 		return 0;
        if (currentEvent.getClass().toString().endsWith("VmAutoRenameEvent")) 				return 1;
        // Example: a VmCreatedEvent that processEvent cannot dump reaches the caller's VM branch
        // with code 1 and goes through its LOAD case, while a VmPoweredOnEvent gets 0 and only its
        // R: and $ lines.
        if (currentEvent.getClass().toString().endsWith("VmCreatedEvent")) 					return 1;
        if (currentEvent.getClass().toString().endsWith("VmOrphanedEvent")) 				return 0;
        if (currentEvent.getClass().toString().endsWith("VmPoweredOnEvent")) 				return 0;
        if (currentEvent.getClass().toString().endsWith("VmRestartedOnAlternateHostEvent")) return 0;
        if (currentEvent.getClass().toString().endsWith("VmPoweredOffEvent")) 				return 0;
        
        // The ...OnHost datastore classes do not end with DatastoreRenamedEvent or similar names,
        // so the earlier datastore checks cannot catch them.
        if (currentEvent.getClass().toString().endsWith("DatastoreRenamedOnHostEvent")) 	return 1;
        if (currentEvent.getClass().toString().endsWith("DatastoreRemovedOnHostEvent")) 	return 1;
        if (currentEvent.getClass().toString().endsWith("LocalDatastoreCreatedEvent")) 		return 1;
        if (currentEvent.getClass().toString().endsWith("NASDatastoreCreatedEvent")) 		return 1;
        if (currentEvent.getClass().toString().endsWith("VMFSDatastoreCreatedEvent")) 		return 1;
        if (currentEvent.getClass().toString().endsWith("HostAddedEvent")) 					return 1;
        if (currentEvent.getClass().toString().endsWith("ExitMaintenanceModeEvent")) 		return 0;
        if (currentEvent.getClass().toString().endsWith("EnteredMaintenanceModeEvent")) 	return 0;
        if (currentEvent.getClass().toString().endsWith("EnteringMaintenanceModeEvent")) 	return 0;
        if (currentEvent.getClass().toString().endsWith("HostShutdownEvent")) 				return 0;
        // A removed host is 1, so the caller's host branch calls retrieveObject again for it; a
        // null result there leaves only the t: line.
        if (currentEvent.getClass().toString().endsWith("HostRemovedEvent")) 				return 1;
        if (currentEvent.getClass().toString().endsWith("HostDisconnectedEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("HostConnectedEvent")) 				return 0;
        
        // The general events are all INFORM; in processEvent they are logged and handed back to
        // the caller.
        if (currentEvent.getClass().toString().endsWith("GeneralVmErrorEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("GeneralVmWarningEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("GeneralVmInfoEvent")) 				return 0;
        if (currentEvent.getClass().toString().endsWith("GeneralHostErrorEvent")) 			return 0;
        if (currentEvent.getClass().toString().endsWith("GeneralHostWarningEvent")) 		return 0;
        if (currentEvent.getClass().toString().endsWith("GeneralHostInfoEvent")) 			return 0;
        
        // Unclassified
        return 2;
        
    }
    //--------------------------------------------------
    private boolean processEvent(Event currentEvent, BufferedWriter outputWriter, VimPortType inventoryPort, ServiceContent inventoryContent, InventoryDumper inventoryDumper) throws Exception
    {
        //Setting Time stamp
        Calendar ts = currentEvent.getCreatedTime();
        
        // Writes the inventory dump for the event types it recognises and returns true. It returns
        // false when a lookup gives null or when a type is only logged. Branches match substrings
        // of currentEvent.toString(), so the first branch whose name appears wins, together with
        // its cast; the resource pool and datastore branches also ask for their event class.
        // Unlike monitorEvents, eventName keeps its trailing Event here.
        int lastDotIndex = currentEvent.getClass().toString().lastIndexOf('.');
        // Same derivation as in monitorEvents, but the trailing Event is kept, so VmCreatedEvent
        // stays VmCreatedEvent here.
        String eventName = "";
        if(lastDotIndex > 0)
            eventName = currentEvent.getClass().toString().substring(lastDotIndex + 1, currentEvent.getClass().toString().length());
        else
            eventName = currentEvent.getClass().toString();
		
		// ':' separates the tag from the value in the output, so it is replaced in messages
        String eventLine = "$:" + eventName + " " + currentEvent.getFullFormattedMessage().replace(':', '-');
        
        //Handling of resorcepool Events
        // VmResourcePoolMovedEvent also holds ResourcePoolMovedEvent, but is a VM event: it goes on
        // to the VM branch below.
        if ((currentEvent instanceof ResourcePoolEvent) && (
            ((currentEvent.toString()).indexOf("ResourceViolatedEvent") >= 0)				||			//"ResourceViolatedEvent"
            ((currentEvent.toString()).indexOf("ResourcePoolReconfiguredEvent") >= 0) ||			//"ResourcePoolReconfiguredEvent"
            ((currentEvent.toString()).indexOf("ResourcePoolMovedEvent") >= 0)			||			//"ResourcePoolMovedEvent"
            ((currentEvent.toString()).indexOf("ResourcePoolCreatedEvent") >= 0)  ))					//"ResourcePoolCreatedEvent"
        {
            
            // Looks up the pool the event refers to and dumps each returned content against it.
            ObjectContent[] objContentArr  = inventoryDumper.retrieveObject(((ResourcePoolEvent)currentEvent).getResourcePool().getResourcePool(), inventoryPort, inventoryContent);
            if(objContentArr == null)
                return false;
            
            for(int index=0; index < objContentArr.length; index++)
            {
                ObjectContent objCont = objContentArr[index];
                
                inventoryDumper.dumpResourcePool(((ResourcePoolEvent)currentEvent).getResourcePool().getResourcePool(), objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
            }
            // True tells monitorEvents that the file already holds this event's dump.
            return true;
        }
        
        else if ((currentEvent.toString().indexOf("TaskEvent") >= 0))									// "TaskEvent"
        {   
            // Both rescan checks run independently, so a message containing both texts gets both
            // dumps.
            if(currentEvent.getFullFormattedMessage().indexOf("Rescan HBA") >= 0)
            {
                // The task's entity is looked up and dumpHostDisks receives the content first and
                // the entity second, an argument order opposite to the other dump methods.
                ObjectContent[] objContentArr  = inventoryDumper.retrieveObject(((TaskEvent)currentEvent).getInfo().getEntity(), inventoryPort, inventoryContent);
                if(objContentArr == null)
                    return false;
                
                for(int index=0; index < objContentArr.length; index++)
                {
                    inventoryDumper.dumpHostDisks(objContentArr[index], ((TaskEvent)currentEvent).getInfo().getEntity(), outputWriter);
                }
            }
            
            // Even after these dumps, this branch ends at the final return false, so the caller
            // still runs its entity branches for the event.
            if(currentEvent.getFullFormattedMessage().indexOf("Rescan VMFS") >= 0)
            {
                ObjectContent[] objContentArr  = inventoryDumper.retrieveObject(((TaskEvent)currentEvent).getInfo().getEntity(), inventoryPort, inventoryContent);
                if(objContentArr == null)
                    return false;
                
                for(int index=0; index < objContentArr.length; index++)
                {
                    //dig the path to get the datastore obj
                    java.util.List<ManagedObjectReference> mors = inventoryDumper.resolvePath("datastore", ((TaskEvent)currentEvent).getInfo().getEntity(), inventoryPort, inventoryContent);
                    
                    // Each datastore found is looked up and dumped on its own.
                    for(ManagedObjectReference mor : mors)
                    {
                        ObjectContent[] objContentArrForDS  = inventoryDumper.retrieveObject(mor, inventoryPort, inventoryContent);
                        // A null for any datastore returns at once, so the datastores after it in
                        // the list are not dumped for this event.
                        if(objContentArrForDS == null)
                            return false;
                        
                        for(int indexObj=0; indexObj < objContentArrForDS.length; indexObj++)
                        {
                            inventoryDumper.dumpDatastore(mor, objContentArrForDS[indexObj], outputWriter, inventoryPort, inventoryContent, eventLine);                        
                        }
                    }
                }
            }
        }
        
        //Handling of Datastore Events; the datastore events of a host are host events, which go on
        //to the host branch below
        else if ((currentEvent instanceof DatastoreEvent) && (
                 ((currentEvent.toString().indexOf("DatastoreRenamedOnHostEvent") >= 0))	||	//"DatastoreRenamedOnHostEvent"
                 ((currentEvent.toString().indexOf("DatastoreRemovedOnHostEvent") >= 0))	||	//"DatastoreRemovedOnHostEvent"
                 ((currentEvent.toString().indexOf("LocalDatastoreCreatedEvent") >= 0))		||	//"LocalDatastoreCreatedEvent"
                 ((currentEvent.toString().indexOf("NASDatastoreCreatedEvent") >= 0))		||	//"NASDatastoreCreatedEvent"
                 ((currentEvent.toString().indexOf("VMFSDatastoreCreatedEvent") >= 0))		||	//"VMFSDatastoreCreatedEvent"
                 
                 ((currentEvent.toString().indexOf("DatastoreEvent") >= 0))					||	//"DatastoreEvent"
                 ((currentEvent.toString().indexOf("DatastoreDuplicatedEvent") >= 0))		||	//"DatastoreDuplicatedEvent"
                 ((currentEvent.toString().indexOf("DatastoreRenamedEvent") >= 0)))				//"DatastoreRenamedEvent"
                )
        {
            
            // The instanceof test above keeps this cast from failing for other classes whose text
            // contains one of the names.
            ObjectContent[] objContentArr  = inventoryDumper.retrieveObject(((DatastoreEvent)currentEvent).getDatastore().getDatastore(), inventoryPort, inventoryContent);
            
            if(objContentArr == null)
                return false;
            
            for(int index=0; index < objContentArr.length; index++)
            {
                ObjectContent objCont = objContentArr[index];
                
                inventoryDumper.dumpDatastore(((DatastoreEvent)currentEvent).getDatastore().getDatastore(), objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
            }
            // Datastore events end here, so monitorEvents writes no t: line for them.
            return true;
        }
        
        //Handling of Alarm Events
        else if (((currentEvent.toString().indexOf("AlarmActionTriggeredEvent") >= 0))	||	//"AlarmActionTriggeredEvent"
                 ((currentEvent.toString().indexOf("AlarmStatusChangedEvent") >= 0))		//"AlarmStatusChangedEvent"
                )
        {
            // The entity the alarm is on; the alarm's own reference is always of type Alarm
            ManagedObjectReference almEntity = (currentEvent instanceof AlarmStatusChangedEvent) ? ((AlarmStatusChangedEvent)currentEvent).getEntity().getEntity() : ((AlarmActionTriggeredEvent)currentEvent).getEntity().getEntity();
            // A null result returns false and the caller's entity branches take the event instead.
            ObjectContent[] objContentArr  = inventoryDumper.retrieveObject(almEntity, inventoryPort, inventoryContent);
            if(objContentArr == null)
                return false;
            
            for(int index=0; index < objContentArr.length; index++)
            {
                ObjectContent objCont = objContentArr[index];
                
                //Alarms can belong to any of the entity types handled below
                String almType = almEntity.getType();		//Get the type of the object
                // The type of the alarm's entity selects the dump method, and that same entity is
                // passed to it.
                if (almType.equals("Datacenter"))
                {
                    // Each entity type maps to one dump method, all called with the same
                    // eventLine.
                    inventoryDumper.dumpDatacenter(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else if (almType.equals("ComputeResource"))
                {
                    inventoryDumper.dumpComputeResource(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else if (almType.equals("ClusterComputeResource"))
                {
                    // Cluster entities have their own dump method, separate from plain compute
                    // resources.
                    inventoryDumper.dumpClusterResource(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else if (almType.equals("Datastore"))
                {
                    inventoryDumper.dumpDatastore(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else if (almType.equals("VmwareDistributedVirtualSwitch"))
                {
                    // Distributed switches and port groups appear only here, reached through
                    // alarms on them.
                    inventoryDumper.dumpDvSwitch(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else if (almType.equals("DistributedVirtualPortgroup"))
                {
                    inventoryDumper.dumpDvPortGroup(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else if (almType.equals("HostSystem"))
                {
                    inventoryDumper.dumpHost(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else if (almType.equals("ResourcePool"))
                {
                    inventoryDumper.dumpResourcePool(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else if (almType.equals("VirtualMachine"))
                {
                    inventoryDumper.dumpVm(almEntity, objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
                }
                else
                {
                    logEvent(LogLevel.DEBUG,false, "t:" + DumpUtil.getTime(ts));
                    logEvent(LogLevel.DEBUG,false, "$:" + eventName + "    " + currentEvent.getFullFormattedMessage().replace(':', '-'));
                    // An entity type not listed above makes the method return false at the first
                    // content, so nothing is dumped and the caller's entity branches take the
                    // event.
                    return false;
                }
                
                
                
            }
            // Reached only after every content was dumped by a listed type.
            return true;
        }
        
        else if (((currentEvent.toString().indexOf("MigrationResourceErrorEvent") >= 0))		||	//"MigrationResourceErrorEvent"
                 ((currentEvent.toString().indexOf("MigrationResourceWarningEvent") >= 0))		||	//"MigrationResourceWarningEvent"
                 ((currentEvent.toString().indexOf("MigrationHostErrorEvent") >= 0))			||	//"MigrationHostErrorEvent"
                 ((currentEvent.toString().indexOf("MigrationHostWarningEvent") >= 0))			||	//"MigrationHostWarningEvent"
                 ((currentEvent.toString().indexOf("MigrationErrorEvent") >= 0))				||	//"MigrationErrorEvent"
                 ((currentEvent.toString().indexOf("MigrationWarningEvent") >= 0))					//"MigrationWarningEvent"
                )
        {
            //No inventory dump for these; only the timestamp and message are logged
            logEvent(LogLevel.DEBUG,false, "t:" + DumpUtil.getTime(ts));
            // Returning false hands the event to the caller; a migration error on a VM, for
            // example, gets t:, R: and $ lines from the VM branch with code 0.
            logEvent(LogLevel.DEBUG,false, "$:" + eventName + "    " + currentEvent.getFullFormattedMessage().replace(':', '-'));
            return false;
        }
        
        
        else if (((currentEvent.toString().indexOf("GeneralVmErrorEvent") >= 0))	||	//"GeneralVmErrorEvent"
                 ((currentEvent.toString().indexOf("GeneralVmWarningEvent") >= 0))	||	//"GeneralVmWarningEvent"
                 ((currentEvent.toString().indexOf("GeneralVmInfoEvent") >= 0))		||	//"GeneralVmInfoEvent"
                 ((currentEvent.toString().indexOf("GeneralHostErrorEvent") >= 0))		||	//"GeneralHostErrorEvent"
                 ((currentEvent.toString().indexOf("GeneralHostWarningEvent") >= 0))||	//"GeneralHostWarningEvent"
                 ((currentEvent.toString().indexOf("GeneralHostInfoEvent") >= 0))		||	//"GeneralHostInfoEvent"
                 
                 ((currentEvent.toString().indexOf("VmRemovedEvent") >= 0))				||	//"VmRemovedEvent"
                 ((currentEvent.toString().indexOf("HostRemovedEvent") >= 0))			||	//"HostRemovedEvent"
                 ((currentEvent.toString().indexOf("DatastoreDestroyedEvent") >= 0))	||	//"DatastoreDestroyedEvent"
                 ((currentEvent.toString().indexOf("ResourcePoolDestroyedEvent") >= 0))		//"ResourcePoolDestroyedEvent"
                )
        {
            //No inventory dump for these; only the timestamp and message are logged
            logEvent(LogLevel.DEBUG,false, "t:" + DumpUtil.getTime(ts));
            // These events also go to the caller. A VmRemovedEvent there gets only reference and
            // message lines with code 0, while a HostRemovedEvent gets code 1 and a fresh host
            // lookup.
            logEvent(LogLevel.DEBUG,false, "$:" + eventName + "    " + currentEvent.getFullFormattedMessage().replace(':', '-'));
            return false;
        }
        
        
        //Handling of VM Events
        else if(	((currentEvent.toString().indexOf("VmResourcePoolMovedEvent") >= 0))			||	//"VmResourcePoolMovedEvent"
                  ((currentEvent.toString().indexOf("NotEnoughResourcesToStartVmEvent") >= 0))	||	//"NotEnoughResourcesToStartVmEvent"
                  ((currentEvent.toString().indexOf("VmConfigMissingEvent") >= 0))				||	//"VmConfigMissingEvent"
                  ((currentEvent.toString().indexOf("VmReconfiguredEvent") >= 0))				||	//"VmReconfiguredEvent"
                  ((currentEvent.toString().indexOf("VmGuestStandbyEvent") >= 0))				||	//"VmGuestStandbyEvent"
                  ((currentEvent.toString().indexOf("VmGuestRebootEvent") >= 0))				||	//"VmGuestRebootEvent"
                  ((currentEvent.toString().indexOf("VmGuestShutdownEvent") >= 0))				||	//"VmGuestShutdownEvent"
                  
                  ((currentEvent.toString().indexOf("VmDiskFailedEvent") >= 0))					||	//"VmDiskFailedEvent"
                  ((currentEvent.toString().indexOf("VmRenamedEvent") >= 0))						||	//"VmRenamedEvent"
                  ((currentEvent.toString().indexOf("VmResourceReallocatedEvent") >= 0))		||	//"VmResourceReallocatedEvent"
                  ((currentEvent.toString().indexOf("VmRelocatedEvent") >= 0))					||	//"VmRelocatedEvent"
                  ((currentEvent.toString().indexOf("VmMigratedEvent") >= 0))					||	//"VmMigratedEvent"
                  ((currentEvent.toString().indexOf("VmMacConflictEvent") >= 0))				||	//"VmMacConflictEvent"
                  ((currentEvent.toString().indexOf("VmStaticMacConflictEvent") >= 0))			||	//"VmStaticMacConflictEvent"
                  ((currentEvent.toString().indexOf("VmAutoRenameEvent") >= 0))					||	//"VmAutoRenameEvent"
                  ((currentEvent.toString().indexOf("VmCreatedEvent") >= 0))					||	//"VmCreatedEvent"
                  ((currentEvent.toString().indexOf("VmOrphanedEvent") >= 0))					||	//"VmOrphanedEvent"
                  ((currentEvent.toString().indexOf("VmPoweredOnEvent") >= 0))					||	//"VmPoweredOnEvent"
                  ((currentEvent.toString().indexOf("VmRestartedOnAlternateHostEvent") >= 0))	||	//"VmRestartedOnAlternateHostEvent"
                  ((currentEvent.toString().indexOf("VmPoweredOffEvent") >= 0))					||	//"VmPoweredOffEvent"
                  ((currentEvent.toString().indexOf("VmClonedEvent") >= 0))					||	//"VmClonedEvent"
                  ((currentEvent.toString().indexOf("VmMigratedEvent") >= 0))						//"VmMigratedEvent"
                )
        {
            
            // The cast relies on every name in the list above belonging to a VmEvent subclass.
            ObjectContent[] objContentArr  = inventoryDumper.retrieveObject(((VmEvent)currentEvent).getVm().getVm(), inventoryPort, inventoryContent);
            // A null lookup returns false, so the caller's entity branches take the event.
            if(objContentArr == null)
                return false;
            
            for(int index=0; index < objContentArr.length; index++)
            {
                ObjectContent objCont = objContentArr[index];
                
                // Each content is dumped against the VM reference carried by the event.
                inventoryDumper.dumpVm(((VmEvent)currentEvent).getVm().getVm(), objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
            }
            // A successful VM dump ends here, and monitorEvents then skips its own VM branch.
            return true;
        }
        
        
        
        //Handling of Host Events
        else if(	((currentEvent.toString().indexOf("HostAddedEvent") >= 0))			||	//"HostAddedEvent"
                  ((currentEvent.toString().indexOf("ExitMaintenanceModeEvent") >= 0))	||	//"ExitMaintenanceModeEvent"
                  ((currentEvent.toString().indexOf("EnteredMaintenanceModeEvent") >= 0)) ||	//"EnteredMaintenanceModeEvent"
                  ((currentEvent.toString().indexOf("EnteringMaintenanceModeEvent") >= 0))||	//"EnteringMaintenanceModeEvent"
                  ((currentEvent.toString().indexOf("HostShutdownEvent") >= 0))			||	//"HostShutdownEvent"
                  ((currentEvent.toString().indexOf("HostDisconnectedEvent") >= 0))		||	//"HostDisconnectedEvent"
                  ((currentEvent.toString().indexOf("HostConnectedEvent") >= 0))			||	//"HostConnectedEvent"
                  
                  ((currentEvent.toString().indexOf("DatastoreRenamedOnHostEvent") >= 0))	||	//"DatastoreRenamedOnHostEvent"
                  ((currentEvent.toString().indexOf("DatastoreRemovedOnHostEvent") >= 0))	||	//"DatastoreRemovedOnHostEvent"
                  ((currentEvent.toString().indexOf("LocalDatastoreCreatedEvent") >= 0))	||	//"LocalDatastoreCreatedEvent"
                  ((currentEvent.toString().indexOf("NASDatastoreCreatedEvent") >= 0))	||	//"NASDatastoreCreatedEvent"
                  ((currentEvent.toString().indexOf("VMFSDatastoreCreatedEvent") >= 0))		//"VMFSDatastoreCreatedEvent"
                )
        {
            // Also reached by the ...OnHost datastore events, which the datastore branch above
            // excludes through its instanceof test.
            ObjectContent[] objContentArr  = inventoryDumper.retrieveObject(((HostEvent)currentEvent).getHost().getHost(), inventoryPort, inventoryContent);
            if(objContentArr == null)
                return false;
            
            for(int index=0; index < objContentArr.length; index++)
            {
                ObjectContent objCont = objContentArr[index];
                
                // Dumps each returned content against the event's host.
                inventoryDumper.dumpHost(((HostEvent)currentEvent).getHost().getHost(), objCont, outputWriter, inventoryPort, inventoryContent, eventLine);
            }
            // The host dump stands in for the caller's host branch.
            return true;
        }
        
        // Unmatched events and TaskEvents end here, leaving the output to the caller's entity
        // branches or the general log.
        return false;
        
    }
    //--------------------------------------------------
    public void startEventCollection() throws Exception
    {
        // Any failure is logged by the catch below; eventCollector then keeps its previous value,
        // so monitorEvents reads whichever collector was last set.
        try
        {
            // Populate the filter spec
            PropertyFilterSpec[] listpfs = new PropertyFilterSpec[1];
            // retrieveProperties takes an array, so the single filter spec is wrapped.
            listpfs[0] = this.filterSpec;
            
            //Initialize event collector to retrieve latest events
            ObjectContent[] events = this.vimPort.retrieveProperties(this.propertyCollector, listpfs);
            if (events != null)
            {
                EventFilterSpec eSpec = new EventFilterSpec();
                // A second collector, separate from initialCollector; this is the one
                // monitorEvents resets and reads.
                this.eventCollector = this.vimPort.createCollectorForEvents(this.eventManager, eSpec);
                // monitorEvents resets it again before each read, so this reset only positions it
                // for its first use.
                this.vimPort.resetCollector(this.eventCollector);
            }
        }
        catch(Exception ex)
        {
            // Logs the exception text with no level, and the caller carries on without an
            // exception.
            logEvent(null, true, "Exception in startEventCollection : " + ex.toString());
        }
    }	//startEventCollection ()
    //--------------------------------------------------
    private void logEvent(LogLevel logLevel, boolean isError, String message)
    {
        // Prefixes every message with site and server and files it under the EVENT category at the
        // given level.
        Logger.log(LogCategory.EVENT, logLevel, "[%s] [%s] %s",new Object[] { this.siteName, this.server, message});
    }	//logEvent ()
    //--------------------------------------------------
}
