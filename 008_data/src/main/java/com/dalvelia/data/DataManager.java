package com.dalvelia.data;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.Tag;

/**
 * The data manager manages the data handlers.
 */
public class DataManager implements IEventHandler
{
	protected static final int eventSuccessPixels =
		EventManager.getEventId("successPixels");
	protected static final int eventFailedPixels =
		EventManager.getEventId("failedPixels");

	// cache for data handlers
	protected Map<String,IDataHandler> cachedHandlers;

	// cache for instances in process
	protected Map<String,IInstance> instancesInProcess;

	// data event handling
	protected IEventHandlerProvider<DataManager> prov;

	public DataManager()
	{
		cachedHandlers = new HashMap<String,IDataHandler>();
		instancesInProcess = new HashMap<String,IInstance>();
	}

	/**
	 * Returns the data handler with the given protocol, or
	 * null if no such could be found.
	 *
	 * @param protocol name of the protocol of requested handler
	 * @return the requested data handler, or null if not found
	 */
	public synchronized IDataHandler getDataHandler(String protocol)
	{
		// special restrictions on protocols?
		
		if (!Permissions.getInstance().isAllowed(protocol))
			throw new DataLoadingException(null, "Permission denied",
				"Loading from this node is not permitted: " + protocol,
				null);

		// already loaded?

		IDataHandler found = cachedHandlers.get(protocol);
		// The permission check runs before the cache, so a cached handler is still refused once
		// its protocol is disallowed.
		if (found != null) return found;

		// not in cache, load entry point object

		found = (IDataHandler)OSGIFactory.createSingleExtension(
			"com.dalvelia.data.DataHandlerProvider",
			new DataHandlerSelector(protocol));
		// A missing handler is not cached, so the lookup is tried again on the next call.
		if (found == null)
			return null;

		// cache and return found object

		synchronized (cachedHandlers)
		{ cachedHandlers.put(protocol, found); }

		// register for data event
		if (prov == null)
		{
			prov = EventManager.createEventHandlerProvider(this);
			EventManager.getInstance().register
				(prov, "data.instance");
		}

		return found;
	}

	protected class DataHandlerSelector implements OSGISelector
	{
		protected String protocol;

		public DataHandlerSelector(String protocol)
		{ this.protocol = protocol; }

		public boolean match(OSGIAccess access)
		{
			// Protocol matching ignores case, but the cache key is case-sensitive, so "DICOM" and
			// "dicom" are cached separately.
			return protocol.equalsIgnoreCase
				(access.getAttribute("protocol"));
		}
	}

	/**
	 * Keeps the first instance for each SOP instance UID and preserves order.
	 */
	public List<IInstance> filterDuplicates(List<IInstance> instancesToLoad)
	{
		List<IInstance> filtered = new ArrayList<IInstance>
			(instancesToLoad.size());
		Set<String> multiple = new HashSet<String>();

		// eliminate duplicate SOP instance UIDs

		for (int i=0; i<instancesToLoad.size(); i++)
		{
			IInstance instanceToLoad = instancesToLoad.get(i);
			String sopInstanceUid =
				instanceToLoad.getDicomObject()
					.getString(Tag.SOPInstanceUID);
			if (multiple.contains(sopInstanceUid)) continue;
			multiple.add(sopInstanceUid);
			filtered.add(instanceToLoad);
		}

		return filtered;
	}

	/**
	 * Skips instances that already have pixels or are already being loaded, and marks the rest as
	 * in process. The caller must make sure a success or failure event follows for each returned
	 * instance, or that UID stays blocked.
	 */
	public List<IInstance> filterInProcess(List<IInstance> filtered)
	{
		// Filter: remove those covered by existing active request.

		List<IInstance> unprocessed = new ArrayList<IInstance>
			(filtered.size());

		synchronized (instancesInProcess)
		{
			// remove already istances to be loaded
			for (int i=0; i<filtered.size(); i++)
			{
				IInstance inst = filtered.get(i);
				if (inst.getPixelContainer() != null)
					continue;
				String instUid = inst.getDicomObject()
					.getString(Tag.SOPInstanceUID);
				if (instancesInProcess.containsKey(instUid)) continue;
				instancesInProcess.put(instUid, inst);
				unprocessed.add(inst);
			}

		} // synchronized

		return unprocessed;
	}

	/**
	 * Releases the in-process entry when pixel loading ends, whether it succeeded or failed.
	 */
	public void handleEvent(IEvent event,IUndoInfo undo,IResultInfo result)
	{
		// remove instances from instance-in-process map
		if (event.getEventId() == eventSuccessPixels ||
		    event.getEventId() == eventFailedPixels)
		{
			synchronized (instancesInProcess)
			{ instancesInProcess.remove(
				((IInstance)event.getPayload()).getDicomObject()
					.getString(Tag.SOPInstanceUID)); }
		}
	}

	public void handleUndoEvent(IEvent event,IUndoInfo undo,IResultInfo result)
	{}

	public IDiscardControl provideAccessControl()
	{ return null; }
}
