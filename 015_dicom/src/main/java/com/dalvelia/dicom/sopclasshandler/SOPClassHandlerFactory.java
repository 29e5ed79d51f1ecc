/*
 * Picks the ISOPClassHandler for a DICOM object by SOP class UID and, where registered, transfer
 * syntax UID. The shared instance fills its SOPClassHandlerProviders table once, in the
 * constructor, by passing it to a SOPClassOSGIHandler that registers every extension; the public
 * methods then only read it. Each SOP class maps to one provider, which starts as a single entry
 * and becomes a per-transfer-syntax map on the next registration.
 */
package com.dalvelia.dicom.sopclasshandler;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.dicom.reference.IResolveAETSource;
import com.dalvelia.dicom.reference.IResolver;
import com.dalvelia.event.EventManager;
import com.dalvelia.osgi.OSGIFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that maps SOP class UIDs, and optionally transfer syntax UIDs, to handlers registered
 * through the "com.dalvelia.dicom.SOPClassHandler" extension point.
 */
public class SOPClassHandlerFactory
{
	private static final Logger Log = LoggerFactory.getLogger(SOPClassHandlerFactory.class);
	protected static SOPClassHandlerFactory instance;
	
	/**
	 * The second null check inside the lock keeps two threads that both saw null from building two
	 * factories.
	 */
	public static SOPClassHandlerFactory getInstance()
	{
		if (instance != null) return instance;
		synchronized (SOPClassHandlerFactory.class)
		{
			if (instance != null) return instance;
			instance = new SOPClassHandlerFactory();
		}
		return instance;
	}
	
	protected static interface ISOPClassHandlerProvider
	{
		public ISOPClassHandler getHandler(String tsUid);

		/**
		 * Callers must store the returned provider, which may be a new object replacing this one.
		 */
		public ISOPClassHandlerProvider append(String tsUid, ISOPClassHandler handler);
	}

	protected static class SimpleSOPClassHandlerProvider implements ISOPClassHandlerProvider
	{
		protected String tsUid;
		protected ISOPClassHandler handler;

		public SimpleSOPClassHandlerProvider(String tsUid, ISOPClassHandler handler)
		{
			this.tsUid = tsUid;
			this.handler = handler;
		}
		
		public ISOPClassHandler getHandler(String tsUid)
		{
			// A null registered transfer syntax is a wildcard matching any tsUid, null included;
			// otherwise only an exact match succeeds.
			if (this.tsUid != null && !this.tsUid.equals(tsUid)) return null;
			return handler;
		}

		public ISOPClassHandlerProvider append(String tsUid, ISOPClassHandler handler)
		{
			// The new map keeps the existing entry, under the null key if it was a wildcard,
			// before adding the new one.
			MultiSOPClassHandlerProvider prov = new MultiSOPClassHandlerProvider(this.tsUid, this.handler);
			return prov.append(tsUid, handler);
		}
	}
	
	protected static class MultiSOPClassHandlerProvider implements ISOPClassHandlerProvider
	{
		protected Map<String, ISOPClassHandler> handlerLookup = new HashMap<String, ISOPClassHandler>();
		
		public MultiSOPClassHandlerProvider(String tsUid, ISOPClassHandler handler)
		{
			handlerLookup.put(tsUid, handler);
		}
		
		public ISOPClassHandler getHandler(String tsUid)
		{
			ISOPClassHandler handler = handlerLookup.get(tsUid);
			// Example: with entries for ts A and the wildcard W, a query for ts B gets W; without
			// W it gets null. Re-registering a tsUid replaces its handler.
			if (handler == null) handler = handlerLookup.get(null);
			return handler;
		}

		public ISOPClassHandlerProvider append(String tsUid, ISOPClassHandler handler)
		{
			handlerLookup.put(tsUid, handler);
			return this;
		}
	}
	
	protected static class SOPClassHandlerProviders
	{
		protected Map<String, ISOPClassHandlerProvider> handlers = new HashMap<String, ISOPClassHandlerProvider>();
		public void put(String sopClass, String tsUid, ISOPClassHandler handler)
		{
			ISOPClassHandlerProvider prov = handlers.get(sopClass);
			if (prov == null)
			{
				handlers.put(sopClass, new SimpleSOPClassHandlerProvider(tsUid, handler));
			}
			else
			{
				handlers.put(sopClass, prov.append(tsUid, handler));
			}
		}
		
		public ISOPClassHandler get(String sopClass, String tsUid)
		{
			ISOPClassHandlerProvider prov = handlers.get(sopClass);
			if (prov == null) return null;
			return prov.getHandler(tsUid);
		}
		
		public int size()
		{
			return handlers.size();
		}
		
		public Set<String> keySet()
		{
			return handlers.keySet();
		}
	}
	
	public SOPClassHandlerFactory()
	{
		// When the config value "class" is "DIAG", extensions marked notMPG are filtered out.
		boolean filterNotMPG = "DIAG".equals(ConfigAccess.getConfig().getString("class"));
		// The handlers field is already set here, because field initializers run before the
		// constructor body.
		OSGIFactory.handleExtensions("com.dalvelia.dicom.SOPClassHandler", new SOPClassOSGIHandler(handlers, filterNotMPG));
	}
	
	protected SOPClassHandlerProviders handlers = new SOPClassHandlerProviders();
	
	/**
	 * Returns the Handler for a SOP Class. If no apropriate handler 
	 * can be found the unknown sop class handler is returned.
	 * 
	 * @param tsUid can be null for unknown transfer syntax
	 */
	public ISOPClassHandler getHandler(String sopClass, String tsUid)
	{
		ISOPClassHandler handler = handlers.get(sopClass, tsUid);
		if (handler == null)
		{
			Log.warn("Not implemented: Handler for SOPClass {}", sopClass);
			// The unknown key is queried with a null transfer syntax, so only a wildcard
			// registration matches; the result stays null if none exists.
			handler = handlers.get("unknown", null);
		}
		if (Log.isDebugEnabled())
		{
			Log.debug("{{}} {} resolved for sop={} and ts={}", new Object[] {EventManager.getCurrentSessionId(), handler, sopClass, tsUid});
		}
		return handler;
	}
	/**
	 * Returns true if the sop class file is a known one.
	 */
	public boolean isSupportedSOPClass(String sopClass, String tsUid)
	{
		// No fallback to the unknown handler, so an unregistered class reports false.
		if (handlers.get(sopClass, tsUid) != null)
		{
			return true;
		}
		return false;
	}
	/**
	 * Returns an array with all supported SOPClasses
	 */
	public String[] getSupportedSOPClasses()
	{
		// Lists keys only, in hash map order; a listed class may still have no handler for a given
		// transfer syntax.
		String[] suppSOP = new String[handlers.size()];
		Iterator<String> itr = handlers.keySet().iterator();
		int i = 0;
		while (itr.hasNext())
		{
			suppSOP[i++] = itr.next();
		}
		return suppSOP;
	}
	/**
	 * Returns true if the DicomObject has a handler, which has a list of reference objects.
	 * Returns false if the DicomObject has no SOP class or is not handled.
	 */
	public boolean isReferencing(DicomObject dcm)
	{
		String clsUid = dcm.getString(Tag.SOPClassUID);
		// Without a TransferSyntaxUID the lookup uses null, which only wildcard entries match.
		String tsUid = dcm.getString(Tag.TransferSyntaxUID);
		if (clsUid == null) return false;
		ISOPClassHandler handler = handlers.get(clsUid, tsUid);
		if (handler == null) return false;
		return handler.isReferencing();
	}
	/**
	 * Returns all DicomObjects of the list which are not referencing objects.
	 */
	public List<DicomObject> resolveReferences(List<DicomObject> dcms, List<List<DicomObject>> lwRes, IResolveAETSource source, Map<String, IResolver> resolvers)
	{
		List<DicomObject> notReferencing = new LinkedList<DicomObject>();
		for (int d = 0; d < dcms.size(); d++)
		{
			DicomObject dcm = dcms.get(d);
			String clsUid = dcm.getString(Tag.SOPClassUID);
			String tsUid = dcm.getString(Tag.TransferSyntaxUID);
			
			ISOPClassHandler handler = handlers.get(clsUid, tsUid);
			if (handler == null) // not implemented
			{
				notReferencing.add(dcm);
				continue;
			}
			
			// The caller's resolvers map caches one resolver per SOP class; once one is stored,
			// later objects of that class reuse it without calling createResolver.
			IResolver resolver = resolvers.get(clsUid);
			if (resolver == null)
			{
				resolver = handler.createResolver();
				// Objects whose handler gives a resolver are left out of the returned list.
				if (resolver == null) // not referencing
				{
					notReferencing.add(dcm);
					continue;
				}
				resolvers.put(clsUid, resolver);
			}
		}
		return notReferencing;
	}
}
