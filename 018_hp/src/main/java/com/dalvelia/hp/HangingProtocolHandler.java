/*
 * Turns application events into hanging-protocol selections. It picks a protocol through
 * HPManager, splits and sorts the data into an ImageSetContainer with SplitSortManager, and sends
 * the result as hp.selected or hp.updated events to "ch.<chan>.hp.notify". State carries across
 * events: the hanging name, the last root, the current and previous containers, and a cache of
 * collected protocols. A lightweight event has to come before any lightweight update, because an
 * update does nothing while no current container exists. Broadcasting available image sets stays
 * off until a castImageSets event turns it on.
 */
package com.dalvelia.hp;

import com.dalvelia.data.DbgData;
import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.ImageSetContainer.LoadStatus;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.hp.internal.DataInfo;
import com.dalvelia.hp.internal.HPAnalyzer;
import com.dalvelia.hp.internal.HPManager;
import com.dalvelia.hp.internal.ImgSetContModifyer;
import com.dalvelia.hp.internal.SplitSortManager;
import com.dalvelia.hp.internal.StartupProgressInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class HangingProtocolHandler implements IDynamicEventHandler {

    
	/**
	 * Event ids are looked up once, when the class loads. handleEvent compares each incoming id
	 * against these constants.
	 */
	protected  static final int eventQueryResult = EventManager.getEventId("queryResult");
	protected static final int eventLightweight = EventManager.getEventId("lightweight");
	protected static final int eventLWUpdate = EventManager.getEventId("lightweightUpdate");
	protected static final int eventLoadingError = EventManager.getEventId("loadingError");
	protected static final int eventHanging = EventManager.getEventId("hanging");
	protected static final int eventSubset = EventManager.getEventId("subset");
	protected static final int eventCastImageSets = EventManager.getEventId("castImageSets");
	protected static final int eventUpdtImageSets = EventManager.getEventId("updateImageSets");
	protected static final int eventAllocImgSetNr = EventManager.getEventId("allocImgSetNr");
	protected static final int eventAccessHP = EventManager.getEventId("accessHp");
	protected static final int eventApplicableHPs = EventManager.getEventId("applicableHPs");
	protected static final int eventCollectHPs = EventManager.getEventId("collectHps");
	protected static final int eventCustomerHP = EventManager.getEventId("customerHP");
	protected static final int eventInitHPforAcc = EventManager.getEventId("initHPforAcc");
	protected static final int eventResolvePrio = EventManager.getEventId("resolvePriority");
    protected static final int eventResolveLatest = EventManager.getEventId("resolveLatest");
    protected static final int eventAvailImgSets = EventManager.getEventId("availableImageSets");
    protected static final int eventCollectedHPs = EventManager.getEventId("collectedHPs");
    protected static final int eventHPSelected = EventManager.getEventId("hp.selected");
    protected static final int eventHPUpdated = EventManager.getEventId("hp.updated");
	
    
    // members for component relations:
    
    protected HPManager hpMan = null;
    /**
     * The split/sort manager is created up front, while hpMan and hpAna are created lazily by
     * their getters.
     */
    protected SplitSortManager spMan =  new SplitSortManager();
    protected HPAnalyzer hpAna = null;
    
    
    // members for state transfer:
    
    protected String hanging;
    /**
     * Stays false until a castImageSets event arrives, and nothing in this class sets it back.
     * Until then broadCastImageSets returns at once.
     */
    protected boolean broadCastImageSets = false;
    protected String chan;
    protected IRoot root;
    /**
     * Cached JSON with "hps" and "dat", built on the first collectHps event. queryResult,
     * lightweight and lightweightUpdate events reset it to null, so the next collect rebuilds it
     * against the new data.
     */
    protected JSONObject collectedHPs;
    /**
     * Replaced by every display or progress lightweight event, and read by lightweightUpdate to
     * keep the chosen protocol.
     */
    protected ImageSetContainer currImageSets;
    /**
     * Set only by a display event while data is still loading, and revoked by a subset event.
     * Later progress events and updates merge into it.
     */
    protected ImageSetContainer prevImageSets;
    
	//constructor
	public HangingProtocolHandler() {
	}
	
	
	@Override
	public void setSharedInfo(String chan, Map<String, Object> shared) {
    	// The channel name goes into every notify destination, so it must be set before any event
    	// that sends. The shared map is not used.
    	this.chan = chan;
	}
	

	
	protected HPManager getHPMan() {
		if( hpMan == null ) {
			hpMan = HPManager.getInstance();
		}
		return hpMan;
	}
	
	protected HPAnalyzer getHPAna() {
		if( hpAna == null ) {
			// Built from the manager's sources, so the first call also creates hpMan.
			hpAna = HPAnalyzer.getInstance(getHPMan().getSources());
		}
		return hpAna;
	}
	
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// Dispatches on the event id; ids not matched below are ignored.
		if( event.getEventId() == eventHanging) {
			hanging = (String)event.getPayload(); 
			// Keeps the text after the first "=", so "a=b=c" becomes "b=c". With no "=", indexOf
			// gives -1 and the whole string is kept.
			hanging = hanging.substring(hanging.indexOf("=")+1);//strm...?->...=
		} else if( event.getEventId() == eventQueryResult ) {
		    //dummy queryResult provider:
		    //won't get a result set, but just a background image and a directive
		    collectedHPs = null;
		    // Only payload entries 1 (background image) and 2 (directive) are read.
		    Object[] p = (Object[]) event.getPayload();
		    String bkgndImg = (String) p[1];
		    String directive = (String) p[2];

			//empty container with standard display for background image only
			DicomObject hp = getHPMan().emptyHP();
			// Only "display" sends a selection, but the progress info below is announced for every
			// directive.
			if ("display".equals(directive)) {
				// A null root gives a container for the empty protocol, which carries only the
				// background image.
				ImageSetContainer imageSets = spMan.splitSort(hp, (IRoot)null);
				imageSets.getMetaContainer().put("backgroundImage",bkgndImg);
				IEvent e = EventManager.getInstance().createEvent(eventHPSelected);
				e.setPayload(imageSets);
				e.setDestination(null, "ch."+chan+".hp.notify");
				e.sendSync();
			}
            // Sent asynchronously to "progr" with a fresh StartupProgressInfo.
            final int eventAnnounceProgessInfo = EventManager.getEventId("announceProgessInfo");
            IEvent announceProgInfo = EventManager.getInstance().createEvent(eventAnnounceProgessInfo);
            announceProgInfo.setPayload( new StartupProgressInfo() );
            announceProgInfo.setDestination(null, "progr");
            announceProgInfo.sendAsync();
		} else if( event.getEventId() == eventResolvePrio ) {
		    this.root = (IRoot) event.getPayload();
		    // The root is stored even when there is no result holder, so later lightweight updates
		    // and collects can use it.
		    if( result == null ) {
		        return;
		    }
		    // When priority is not allowed, the caller gets an empty list instead of resolved
		    // series.
		    if( getHPAna().allowPriority(root) ) {
		        result.put("hphandler", getHPAna().resolvePriority(root, false)); 
		    } else {
		        result.put("hphandler", Collections.emptyList()); 
		    }
        } else if( event.getEventId() == eventResolveLatest ) {
            this.root = (IRoot) event.getPayload();
            if( result == null ) {
                return;
            }
            // Same as resolvePriority, but passes true and skips the allowPriority check.
            result.put("hphandler", getHPAna().resolvePriority(root, true));
		} else if( event.getEventId() == eventLightweight ) {
		    collectedHPs = null;
			Object[] p = (Object[]) event.getPayload();
			// Payload layout: 0 root, 1 format, 2 directive, 3 warning, 4 previously resolved
			// series (may be null), 5 loading flag, 6 count still to load.
			IRoot root = this.root = (IRoot) p[0];
			String format = (String) p[1];
			String directive = (String) p[2];
			String warning = (String) p[3]; //warning message
			List<ISeries> prev = (List<ISeries>) p[4]; //using previously resolved priorities if non-empty
			boolean loading = ((Boolean)p[5]).booleanValue(); //still loadings data to display
			int toLoad = ((Integer)p[6]).intValue(); //number of items to load
			// Any other directive only stores the root and clears the collected-HP cache.
			if ("display".equals(directive) || "progress".equals(directive)) {
			    //resolve priorities: 
				ImageSetContainer imageSets;
			    // While loading with resolved series, the choice uses those series alone;
			    // otherwise the whole root is used and prev only steers checkNewestOnly. Passing
			    // !loading means volumes are allowed only once loading is finished.
			    if( loading && prev != null ) {
			        imageSets = findHP( prev, hanging, !loading);
			    } else {
			        imageSets = findHP( root, hanging, prev, !loading);
			    }
				imageSets.getMetaContainer().put("backgroundImage",format);
				imageSets.getMetaContainer().put("warning", warning);
				imageSets.getMetaContainer().put("toLoad", toLoad);
				// When not loading, the status is left as splitSort set it.
				if( loading ) {
				    imageSets.setLoadStatus(LoadStatus.Loading);
				}
				currImageSets = imageSets;
				// Merges into the container remembered by an earlier display-while-loading:
				// Prefetch while still loading, Finished afterwards. An update is sent only when
				// the protocol has more than one display set.
				if ( prevImageSets != null && "progress".equals(directive) ) {
				    prevImageSets.setLoadStatus(loading ? LoadStatus.Prefetch : LoadStatus.Finished);
					if (HPUtils.countDisplaySets( prevImageSets.getHangingProtocol() ) > 1 ) {
					    prevImageSets.update( imageSets );
						DbgData.updateHP(event, "Lightweight");
		               IEvent e = EventManager.getInstance().createEvent(eventHPUpdated);
		                DbgData.eventSent2(event, e);
		                e.setPayload(prevImageSets);
		                e.setDestination(null, "ch."+chan+".hp.notify");
		                e.setPersistent( true ); //possible replay on connect of client
		                e.sendSync();
		                DbgData.eventDone2(event, e);
					}
				}
				// The container is remembered only while loading, so later progress events and
				// updates can merge into it.
				if ("display".equals(directive)) {
					if( loading ) {
					    prevImageSets = imageSets;
					}
					DbgData.selectHP(event);
					IEvent e = EventManager.getInstance().createEvent(eventHPSelected);
					DbgData.eventSent2(event, e);
					e.setPayload(imageSets);
					e.setDestination(null, "ch."+chan+".hp.notify");
					e.setPersistent( true ); //possible replay on connect of client
					e.sendSync();
					DbgData.eventDone2(event, e);
					
					// Does nothing unless broadcasting was enabled by castImageSets.
					broadCastImageSets(root, imageSets.getHangingProtocol());
				}
			}
		} else if( event.getEventId() == eventLWUpdate ) {
		    // Without a container from an earlier lightweight event there is no protocol to
		    // refill.
		    if( currImageSets == null) {
		        return;
		    }
		    //update existing container:
		    Object[] p = (Object[]) event.getPayload();
		    List<ISeries> prev = (List<ISeries>) p[4]; //using previously resolved priorities if non-empty
		    boolean loading = ((Boolean)p[5]).booleanValue(); //still loadings data to display
		    ImageSetContainer imageSets;
		    // Keeps the current protocol and refills it, from the resolved series when given,
		    // otherwise from the root stored earlier.
		    if( prev != null ) {
		        imageSets = fillHP(null, currImageSets.getHangingProtocol(), prev);
            } else {
                imageSets = fillHP( root, currImageSets.getHangingProtocol(), prev);
            }
		    currImageSets.update(imageSets);
		    // The previous container gets Loading while data is still loading and Prefetch
		    // otherwise.
		    if (prevImageSets != null) {
                prevImageSets.update( imageSets );
                prevImageSets.setLoadStatus(loading ? LoadStatus.Loading : LoadStatus.Prefetch);
            }
		    collectedHPs = null;
            DbgData.updateHP(event, "LWUpdate");
            IEvent e = EventManager.getInstance().createEvent(eventHPUpdated);
            DbgData.eventSent2(event, e);
            e.setPayload(prevImageSets);
            e.setDestination(null, "ch."+chan+".hp.notify");
            e.setPersistent( true ); //possible replay on connect of client
            e.sendSync();
            DbgData.eventDone2(event, e);
		} else if( event.getEventId() == eventSubset) {
			Object[] p = (Object[]) event.getPayload();
			List<IDicomNode> subset = (List<IDicomNode>)p[0];
			String hangingSpecified = (String)p[1];
			String createGui = (String)p[2];
			// Clears the remembered container so later progress events no longer update a display
			// from before the subset.
			prevImageSets = null; //revoke
			// For a structured display the protocol comes from payload entry 3 and is split
			// directly, without protocol selection.
			if ("~StructuredDisplay~".equals(hangingSpecified)) {
				DicomObject hp = (DicomObject)p[3];
				ImageSetContainer imageSets = spMan.splitSort(hp, subset);
				// The GUI is created only when the text equals "createGui".
				imageSets.setCreateGui(createGui.equals("createGui"));
				IEvent e = EventManager.getInstance().createEvent(eventHPSelected);
				e.setPayload(imageSets);
				e.setDestination(null, "ch."+chan+".hp.notify");
				e.setPersistent( true ); //possible replay on connect of client
				e.sendSync();
	            // A null root keeps the root remembered from an earlier broadcast.
	            broadCastImageSets(null, imageSets.getHangingProtocol());
			}
			else {
				// Volumes are always allowed for an explicit subset.
				ImageSetContainer imageSets = findHP( subset, hangingSpecified, true);
				imageSets.setCreateGui(createGui.equals("createGui"));
				IEvent e = EventManager.getInstance().createEvent(eventHPSelected);
				e.setPayload(imageSets);
				e.setDestination(null, "ch."+chan+".hp.notify");
				e.setPersistent( true ); //possible replay on connect of client
				e.sendSync();
				
				broadCastImageSets(null, imageSets.getHangingProtocol());
			}
		} else if( event.getEventId() == eventApplicableHPs) {
			if( result == null ) {
				return;
			}
			Object[] payload = (Object[])event.getPayload();
			// Payload entry 0 is the series or study, and entry 1 is the user group.
			List<DicomObject> hps = applicableHPs(EventManager.getInstance(), (IDicomNode)payload[0], (String) payload[1]);
			result.put("hphandler", hps);
		} else if( event.getEventId() == eventCastImageSets) {
			// Enables broadcasting for the rest of this handler's life, then broadcasts with the
			// given root and protocol.
			broadCastImageSets = true;
			Object[] payload = (Object[])event.getPayload();
			IRoot root = (IRoot) payload[0];
			DicomObject hp = (DicomObject) payload[1];		
			broadCastImageSets(root, hp);
		} else if( event.getEventId() == eventUpdtImageSets) {
           // Passing nulls resends the container built from the last remembered root and protocol,
           // if both are known.
           broadCastImageSets(null, null);
		} else if( event.getEventId() == eventLoadingError ) {
			// The event payload is stored unchanged under "error" in an empty container built from
			// the error protocol.
			DicomObject hp = getHPMan().errorHP();
			ImageSetContainer imageSets = spMan.emptyContainer(hp);
			imageSets.getMetaContainer().put("error",event.getPayload());
			IEvent e = EventManager.getInstance().createEvent(eventHPSelected);
			e.setPayload(imageSets);
			e.setDestination(null, "ch."+chan+".hp.notify");
			e.setPersistent( true ); //possible replay on connect of client
			e.sendSync();
		} else if( event.getEventId() == eventAllocImgSetNr ) {
		    // A new modifier is created for each event, bound to this channel.
		    ImgSetContModifyer iscm = new ImgSetContModifyer(this.chan);
		    iscm.allocateImgSetNr((List)event.getPayload(), result);
		    
		} else if( event.getEventId() == eventAccessHP ) {
		    if( result == null ) {
		        return;
		    }
		    Object[] pl = (Object[]) event.getPayload();
		    String name = (String) pl[0];
		    List<IDicomNode> nodes = (List<IDicomNode>)pl[1];
		    // With nodes, selects the protocol that best fits them; otherwise looks it up by name
		    // alone.
		    if( nodes != null ) {
		        result.put("hp", getHPMan().selectHP( EventManager.getInstance(), nodes, name, null));
		    } else {
		        result.put("hp", getHPMan().getHP(EventManager.getInstance(), name, null));
		    }
		} else if( event.getEventId() == eventCollectHPs ) {
		    EventManager man = EventManager.getInstance();
		    // Built once and then reused until a data event clears it, but it is resent
		    // asynchronously on every request.
		    if( collectedHPs == null ) {
		    	JSONObject collected = new JSONObject();
		    	// Uses the root stored by an earlier priority or lightweight event.
		    	collected.put("hps", new HPAccess(root).getAvailableHPs(man, chan, null, null, "Patientservice", false, false) );
				collected.put("dat",new DataInfo(root).getInfo());
		        collectedHPs = collected;
		    }
	       IEvent e = man.createEvent(eventCollectedHPs);
	       e.setPayload(collectedHPs);
	       e.setDestination(null,"ch."+chan+".hp.notify");
	       e.setPersistent(true);
	       e.sendAsync();
		} else if( event.getEventId() == eventInitHPforAcc ) {
		    // Only forces the lazy creation of the manager.
		    getHPMan();
		} else if( event.getEventId() == eventCustomerHP ) {
		    DicomObject dcm = (DicomObject) event.getPayload();
		    HPManager.getInstance().storeHP(dcm);
		} //else ignore
	}
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	    //leave empty: no undo applicable 
	}


	/**
	 * Collects the hanging protocols of all registered sources.
	 * @return A list of all available hanging protocols.
	 */
	public static List<DicomObject> allHPs() {
		// Concatenates every source's list in source order, keeping duplicates.
		List<DicomObject> hps = new ArrayList<DicomObject>(); 
		List<IHPSource> sources = HPManager.getInstance().getSources();
		for(int i = 0; i < sources.size(); i++) {
			hps.addAll( sources.get(i).getHPs());
		}
		return hps;
	}
	
	/**
	 * Provides access to the hanging protocols that apply to a given series or study.
	 * @param man The event manger that should be used to access remote components during processing.
	 * @param node The series or study to find hanging protocols for.
	 * @param userGroup The user group the hanging protocols should belong to.
	 * @return A list of hanging protocols that fit to the given data.
	 */
	public static List<DicomObject> applicableHPs(EventManager man,IDicomNode node, String userGroup) {
	    // Nodes that are neither series nor study give an immutable empty list.
	    List<DicomObject> hps = Collections.emptyList();
	    if( node instanceof ISeries ) {
	        hps = HPManager.getInstance().applicableHPs(man,(ISeries)node, userGroup);
	    } else if( node instanceof IStudy ) {
            hps = HPManager.getInstance().applicableHPs(man,(IStudy)node, userGroup);
	    }
		return hps;
	}
	
    /**
     * Any failure during selection or splitting becomes an error container instead of an
     * exception. A NoMatchException passes its message as the cause; other throwables are printed
     * first.
     */
    private ImageSetContainer findHP(List<? extends IDicomNode> subset, String name, boolean allowVol) {
		try {
			DicomObject hp = getHPMan().selectHP(EventManager.getInstance(), subset, name, null, allowVol);
			return spMan.splitSort(hp, subset);
		} catch( NoMatchException nme ) {
			return errorHP(name, nme.getMessage());
		} catch( Throwable th ) {
			th.printStackTrace();
			return errorHP(name, th.getMessage());
		}
	}
	
	    
    /**
     * Selects and splits against the whole root. If checkNewestOnly says so, it selects again
     * against prev, or else against the root's priority-resolved series, and splits only those.
     * Unexpected failures give an error container with no cause.
     */
    private ImageSetContainer findHP(IRoot root, String name, List<ISeries> prev, boolean allowVol) {
        try {
            DicomObject hp = getHPMan().selectHP(EventManager.getInstance(), root, name, null, allowVol );
            ImageSetContainer imageSets = spMan.splitSort(hp, root);
            if (checkNewestOnly(hp, imageSets, prev != null )) {
                List<ISeries> n = prev != null ? prev : getHPAna().resolvePriority(root, allowVol);
                hp = getHPMan().selectHP(EventManager.getInstance(), n, name, null, allowVol );
                imageSets = spMan.splitSort(hp, n);
            }
            return imageSets;
        } catch( NoMatchException nme ) {
            return errorHP(name, nme.getMessage());
        } catch( Throwable th ) {
            th.printStackTrace();
            return errorHP(name, null);
        }
    }

    /**
     * Keeps the given protocol and only redistributes data. The root is used when non-null,
     * otherwise prev.
     */
    private ImageSetContainer fillHP(IRoot root, DicomObject hp, List<ISeries> prev) {
        //need prev or root but not both
        try {
            ImageSetContainer imageSets = root != null ? spMan.splitSort(hp, root) : spMan.splitSort(hp, prev);
            if (checkNewestOnly(hp, imageSets, prev != null )) {
                List<ISeries> n = prev != null ? prev : getHPAna().resolvePriority(root, true);
                imageSets = spMan.splitSort(hp, n);
            }
            return imageSets;
        } catch( Throwable th ) {
            th.printStackTrace();
            return errorHP(hp.getString(Tag.HangingProtocolName), null);
        }
    }

    
    /**
     * Applies only to "One up" with at least one image set. It counts the series of the first
     * image set whose first instance has pixels. Without prev it needs more than one such series,
     * with prev at least one. Example: two series, one with pixels, no prev gives 1, which is not
     * above 1, so false; the same data with prev gives true.
     */
    private boolean checkNewestOnly(DicomObject hp, ImageSetContainer imageSets, boolean prev) {
        if (!"One up".equals(hp.getString(Tag.HangingProtocolName))) {
            return false;
        }
        if (imageSets.getImageSetSize() == 0) {
            return false;
        }
        Map<String,List<IInstance>> series = imageSets.getImageSet(0).accessImageInstances();
        if (series.size() <= 1 && !prev) {
            return false;
        }
        int pixInsts = series.size();
        Iterator<List<IInstance>> itr = series.values().iterator();
        while (itr.hasNext()) {
            List<IInstance> ser = itr.next();
            // Only the first instance of each series is checked for pixels.
            IInstance ins = ser.get(0); //just test one
            if (!ins.hasPixels()) {
                pixInsts--;
            }
        }
        if ((pixInsts > (prev ? 0 : 1))) {
            return true;
        }
        return false;
    }	
    
    private ImageSetContainer errorHP(String name, String cause) { 
    	// Logged to stdout with the session id.
    	System.out.println("{" + EventManager.getInstance().getSessionId() + "} HPSelection failed: "+cause);
    	DicomObject hp = getHPMan().errorHP();
    	ImageSetContainer imageSets = spMan.emptyContainer(hp);
    	Map<String, String> error = new HashMap<String,String>();
    	// "standard" selects the standard error handler on the receiving side.
    	error.put("handler","standard"); //force standard error handler
    	error.put("title","Unable to display the requested data.");
    	error.put("info","The available data are not suitable for the requested display method."+
    			((cause!=null)?("\n\n"+cause):""));
    	error.put("extended","Requested Hanging was: "+name);
    	imageSets.getMetaContainer().put("error",error);
    	return imageSets;
    }
    
    
    /**
     * Last non-null protocol and root given to broadCastImageSets. A null argument does not clear
     * them.
     */
    private DicomObject bcHp = null;
    private IRoot bcRt = null;
    protected void broadCastImageSets(IRoot root, DicomObject hp) {
        if(!broadCastImageSets) {
            return; //must first get enabled by the appl.
        }
        if(root != null) {
            bcRt = root;
        }
        if(hp != null) {
            bcHp = hp;
        }
        // Sends only once both a root and a protocol have been seen, rebuilding the container each
        // time.
        if(bcRt != null && bcHp != null) {
	        ImageSetContainer cont = spMan.splitSort(bcHp, bcRt);
	        IEvent avail = EventManager.getInstance().createEvent(eventAvailImgSets);
	        avail.setPayload(cont);
	        avail.setDestination(null, "ch."+chan+".hp.notify");
	        avail.setPersistent(true);//e.g. after reconnect of gui
	        avail.sendAsync();
        }
    }
    
    /**
     * Created per handler instance and returned by provideAccessControl.
     */
    protected IDiscardControl discard = EventManager.createDiscardControl();
    @Override
    public IDiscardControl provideAccessControl() {
        return discard;
    }
    

    
}
