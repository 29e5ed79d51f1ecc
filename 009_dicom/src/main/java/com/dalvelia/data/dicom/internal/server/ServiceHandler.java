/*
 * Receives N-CREATE notifications about referenced instances and forwards each one as asynchronous
 * events. addNotifications groups the configured services by AE title, then registers one acceptor
 * AE per title on the shared store connection. Each AE gets its own handler that holds a
 * SOP-class-to-destinations map. doNCreate reads the first referenced SOP item, resolves a
 * retrieve location and writes it back into the dataset. It then sends an event to every
 * destination registered for that SOP class and to every catch-all destination. Each event's
 * session name is built from a shared counter that is incremented under a lock.
 */
package com.dalvelia.data.dicom.internal.server;

import com.dalvelia.data.dicom.internal.DicomCfg;
import com.dalvelia.data.dicom.internal.association.AssocUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.service.NCreateService;

public class ServiceHandler extends NCreateService {
	/**
	 * Key for services that list no SOP classes. It is looked up in addition to the concrete class
	 * of each notification.
	 */
	private static final String All = "ALL";

	protected static class Destination {
		public String eventPath;
		public String sessionPrefix; 
		public Destination(String eventPath, String sessionPrefix) {
			this.eventPath = eventPath;
			// Normalises the service name into a session prefix: name "store" becomes "STORE-",
			// which later joins a postfix such as "7-1000_prev" to give "STORE-7-1000_prev".
			this.sessionPrefix = sessionPrefix.toUpperCase()+"-";
		}
	}

    public static void addNotifications(NetworkConnection storeConn, List<NetworkApplicationEntity> aes) {
		List<DicomCfg.ServiceAE> services = DicomCfg.getInstance().services;
		// With no services configured, aes is left unchanged.
		if(services.isEmpty()) return;
		// AET -> SOP class -> destinations
		Map<String, Map<String, List<Destination>>> aetLookup = new HashMap<String, Map<String, List<Destination>>>();
		for(int i=0; i<services.size(); i++) {
			DicomCfg.ServiceAE service = services.get(i);
 			Destination dest = new Destination(service.path, service.name);
			Map<String, List<Destination>> clsLookup = aetLookup.get(service.aet);
			// The first service for a title creates that title's map. Later services with the same
			// title merge into it.
			if(clsLookup==null) aetLookup.put(service.aet, clsLookup = new HashMap<String, List<Destination>>());
			// Class specific callbacks
			for(int j=0; j<service.sopClasses.length; j++) 
				append(clsLookup, service.sopClasses[j], dest);
			// Example: services A with classes [X] and B with none, both on one title, give
			// {X:[A], ALL:[B]}.
			if(service.sopClasses.length==0) // All sop classes
				append(clsLookup, All, dest);
		}
		log(aetLookup);
		// Register service for each AET
		Iterator<Map.Entry<String, Map<String, List<Destination>>>> itr = aetLookup.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, Map<String, List<Destination>>> e = itr.next();
			String aet = e.getKey();
			Map<String, List<Destination>> clsLookup = e.getValue();
			// Every notification AE gets the same acceptor capabilities, whatever classes its
			// services listed.
			TransferCapability[] transferCapability = AssocUtils.getTransferCapabilitiesSCP(AssocUtils.IANPresentationUids, AssocUtils.IANPresentationTS);
			NetworkApplicationEntity storeLwAE = new NetworkApplicationEntity();
			storeLwAE.setAssociationAcceptor(true);
			storeLwAE.setAETitle(aet);
			storeLwAE.setNetworkConnection(storeConn);
			storeLwAE.setTransferCapability(transferCapability);
			// The handler keeps this map by reference, and each title gets its own handler.
			storeLwAE.register(new ServiceHandler(clsLookup));
			aes.add(storeLwAE);
		}
    }

    /**
     * Keeps insertion order and does not merge duplicates, so a destination listed twice is
     * notified twice.
     */
    private static void append(Map<String, List<Destination>> clsLookup, String key, Destination dest) {
    	List<Destination> dests = clsLookup.get(key);
    	if(dests==null) clsLookup.put(key, dests = new LinkedList<Destination>());
    	dests.add(dest);
 	}

    private static void log(Map<String, Map<String, List<Destination>>> aetLookup) {
    	StringBuilder buf = new StringBuilder();
    	buf.append("Registered Instance Availability Notifications\n");
 		Iterator<Map.Entry<String, Map<String, List<Destination>>>> aetItr = aetLookup.entrySet().iterator();
		while(aetItr.hasNext()) {
			Map.Entry<String, Map<String, List<Destination>>> e = aetItr.next();
			String aet = e.getKey();
			Map<String, List<Destination>> clsLookup = e.getValue();
			buf.append("  " + aet + "\n");
			Iterator<Map.Entry<String, List<Destination>>> clsItr = clsLookup.entrySet().iterator();
			while(clsItr.hasNext()) {
				Map.Entry<String, List<Destination>> cls = clsItr.next();
				String clsUid = cls.getKey();
				List<Destination> dsts = cls.getValue();
				buf.append("    " + clsUid + " -> ");
				for(int i=0; i<dsts.size(); ++i) {
					buf.append(dsts.get(i).eventPath);
					// Event paths are joined with commas, and a newline ends each class line.
					if(i<dsts.size()-1) buf.append(",");
					else buf.append("\n");
				}
			}
		}
		System.out.println(buf.toString());
    }
    
    protected static final int eventNotification = EventManager.getEventId("instance.notification");
    protected Map<String, List<Destination>> clsLookup;
    /**
     * Shared by all handler instances. It is only read and incremented under the class lock in
     * doNCreate.
     */
    protected static int counter = 0;
    
    protected ServiceHandler(Map<String, List<Destination>> clsLookup) {
        // Passes this SOP class UID to NCreateService as the class it serves.
        super("1.2.840.10008.5.1.4.33");
        this.clsLookup = clsLookup;
    }

    @Override
    protected DicomObject doNCreate(Association as, int pcid, DicomObject rq,
            DicomObject data, DicomObject rsp) throws DicomServiceException {
    	// (0008,1115) Referenced Series Sequence
    	DicomObject refSer = data.getNestedDicomObject(0x00081115);
    	// A missing element at any of these three steps logs the dataset and returns without
    	// sending any notification.
    	if(refSer==null) return dumpError(data, "Missing or empty referenced series sequence");
    	// (0008,1199) Referenced SOP Sequence
    	DicomObject refSop = refSer.getNestedDicomObject(0x00081199);
     	if(refSop==null) return dumpError(data, "Missing or empty referenced SOP sequence");
    	// (0008,1150) Referenced SOP Class UID
    	String refCls = refSop.getString(0x00081150); 
    	if(refCls==null) return dumpError(data, "Missing referenced SOP class uid");
    	// (0040,E010) Retrieve URI, (0008,1190) Retrieve URL, (0008,0054) Retrieve AE Title
    	String loadURI = handleRetrieveURI(refSop.getString(0x0040E010)); 
    	if(loadURI==null) loadURI = handleRetrieveURL(refSop.getString(0x00081190));
    	if(loadURI==null) loadURI = handleRetrieveAET(refSop.getString(0x00080054));
    	if(loadURI==null) {
    		System.out.println("WARN: Could not resolve propper retrieve location for:\n" + data);
    	}
    	// refSop is an item nested inside data, so the resolved location travels with the payload
    	// sent below.
    	refSop.putString(0x0040E010, VR.UT, loadURI);
    	
    	// Multiple threads, ensure different sessions!
    	int counter_;
    	// The counter is taken under the lock, so two concurrent notifications arriving in the
    	// same millisecond still get distinct session names.
    	synchronized(ServiceHandler.class) {counter_ = counter++;}
    	String sessionPostfix = counter_ + "-" + System.currentTimeMillis() + "_prev";
    	// Dispatch notifications
    	sendNotification(sessionPostfix, refCls, data);
    	// A destination registered both for this class and as catch-all gets two events with the
    	// same session name.
    	sendNotification(sessionPostfix, All, data);
    	
        // Returning null means no attributes are added to the N-CREATE response.
        return null;
    }
    
    private String handleRetrieveURI(String uri) {
    	if(uri!=null) System.out.println("WARN: Notification service - unimplemented retrieve uri handling: " + uri);
		return null;
	}
    
	private String handleRetrieveURL(String url) {
    	if(url!=null) System.out.println("WARN: Notification service - unimplemented retrieve url handling: " + url);
		return null;
	}

	private String handleRetrieveAET(String aet) {
    	// An AE title with no entry in aet2load yields null, which leaves the location unresolved.
    	return DicomCfg.getInstance().aet2load.get(aet);
	}

	private void sendNotification(String sessionPostfix, String refCls, DicomObject data) {
    	List<Destination> dests = clsLookup.get(refCls);
    	if(dests==null) return;
    	for(int i=0; i<dests.size(); ++i) {
    		Destination dest = dests.get(i);
    		// Each destination gets its own event in the session named by its prefix plus the
    		// shared postfix.
    		IEvent notify = EventManager.getInstance(dest.sessionPrefix + sessionPostfix).createEvent(eventNotification);
    		notify.setPayload(data); 
    		notify.setDestination(null, dest.eventPath);
    		notify.sendAsync();
    	}
	}
    
    /**
     * Returns null so that callers can return its result directly from doNCreate.
     */
    private static DicomObject dumpError(DicomObject data, String msg) {
    	System.out.println("ERROR: " + msg); System.out.println(data);
		return null;
	}
}
