/*
 * Drives a trend view of seizure markers for one channel: events from processing and from user
 * interaction change a NeuroTrendState or replace the Markers, bump ticket counters, and ask for a
 * repaint. paint compares summed state tickets with the values recorded at the last paint to
 * decide whether to rebuild the content JSON (marker entries for the visible time window, Base64
 * encoded) and the meta JSON (view settings and marker status). set must run before events can
 * arrive, since it creates and registers the handler provider. doSecondaryCapture reuses the last
 * built content and meta.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.utils.Base64;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.EmptyRenderer;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.tail.neuro.internal.NeuroTrendResampler;
import com.dalvelia.renderer.tail.neuro.internal.NeuroTrendSecondaryCapture;
import com.dalvelia.renderer.tail.neuro.internal.NeuroTrendState;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.tail.neuro.localspace.WaveformLocalSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.IntHashtable;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base whose subclasses differ only in how they create images and convert them; all event
 * handling, ticket bookkeeping and JSON building live here.
 */
public abstract class NeuroTrendRenderer extends EmptyRenderer{

	//@formatter:off
	protected final static int eventRendererDirty    	  = EventManager.getEventId("rendererDirty");

	protected final static int eventProcessProgr          = EventManager.getEventId("processing.progr");//id of the event used to update processing progress

	protected final static int eventTimeStep              = EventManager.getEventId("time.step"); //move the clock by a certain amount of milliseconds
	protected final static int eventTimeSet                 = EventManager.getEventId("time.set"); //set the clock to the specified position in milliseconds

	/**
	 * Payload is a comma-separated string: ms per screen, optionally followed by center ms, center
	 * offset ms and start ms per screen.
	 */
	protected final static int eventSetViewScaleX         = EventManager.getEventId("setViewScaleX");

	/**
	 * Payload is the string form of a boolean that turns following the newest data on or off.
	 */
	protected final static int eventFollow                = EventManager.getEventId("follow");
	protected final static int eventSetVisible            = EventManager.getEventId("setVisible"); // Set the whole renderer visible or invisible

	/**
	 * Payload is "contentKey,boolean", for example "eeg,false" hides the trend stored under that
	 * key.
	 */
	protected final static int eventSetTrendVisible       = EventManager.getEventId("setTrendVisible");

	/**
	 * Second path the provider registers under, so processing and marker events reach handleEvent.
	 */
	protected final static String ProcessingHandlerPath     = "neuro.processing";

	/**
	 * The payload of this event replaces the markers field.
	 */
	protected static final int eventMarkersCreated          = EventManager.getEventId("markers.created");
	protected final static int eventMarkersCreatedFromSr  = EventManager.getEventId("markers.createdFromSr");
	protected final static int eventMarkersStored         = EventManager.getEventId("markers.stored");
	protected final static int eventMarkersModified       = EventManager.getEventId("markers.modified");
	//@formatter:on

	private NeuroTrendState state;
	/**
	 * May be null when the renderer is built without markers; every use checks for null first.
	 */
	protected Markers markers;
	/**
	 * Also builds the handler path "ch.<chan>.neuro.progress" registered in set.
	 */
	protected String chan;//chanspec
	/**
	 * Stays null until set runs.
	 */
	protected IEventHandlerProvider<NeuroTrendRenderer> neuroProv;

	/**
	 * The pixel ticket sum at the last render; -1 cannot equal a computed sum while tStack exists,
	 * so the first paint always renders.
	 */
	protected int ticketPixel = -1;
	/**
	 * The meta ticket sum at the last meta build; paint resets it to -1 after each render to force
	 * a meta rebuild in the same paint.
	 */
	protected int ticketMeta = -1;
	/**
	 * Counter bumped when view position or scale changes; it feeds the pixel ticket sum.
	 */
	protected int ticketData = 0;
	/**
	 * Counter bumped on any settings change; it feeds the meta ticket sum.
	 */
	protected int ticketSettings = 0;

	protected TrafoStack tStack;

	/**
	 * When markers are passed in, following is switched off, so the view does not jump to the end
	 * of existing data.
	 */
	public NeuroTrendRenderer(Map<String, Object> params, Markers markers) {
		super(params);
		state = new NeuroTrendState();
		this.markers = markers;
		if (markers != null) {
			state.setFollow(false);
		}

		// Throws ClassCastException if the "chan" param is not a String; a missing key gives null
		// and the path "ch.null.neuro.progress".
		chan = (String)params.get("chan");
		IPatientSpaceInfo patSpaceInfo = null;
		PatientSpaceTrafo pTrafo = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(patSpaceInfo);

		//create the default image trafo stack with a waveform local space
		tStack = TrafoFactory.getInstance().createDefaultImageTrafo(pTrafo, new WaveformLocalSpaceTrafo(), null);

	}

	@Override
	public void set(IUpstream before){
		super.set(before);
		setBeforeVisible(state.isVisible());


		neuroProv = EventManager.createEventHandlerProvider(this);
		man.register(neuroProv, new String[]{"ch." + chan + ".neuro.progress", ProcessingHandlerPath});

	}

	/**
	 * Reads visibility from the upstream, which can lag the state while a hide is in progress in
	 * handleEvent.
	 */
	public boolean isVisible() {
		return before.isVisible();
	}

	public void setBeforeVisible(boolean visible) {
		before.setVisible(visible);
	}

	/**
	 * Only resizes the trafo stack; unlike setSize it does not store wi/hi or request an update.
	 */
	protected void resize(int width, int height){
		setBeforeVisible( state.isVisible() );
		tStack.resizeDisplay( width, height );
	}

	/**
	 * Visibility is reapplied even when the size is unchanged; only a real change calibrates the
	 * monitor space from info, resizes the stack and requests an update.
	 */
	public void setSize(int width, int height, JSONObject info){
		setBeforeVisible( state.isVisible() );

		if (this.wi == width && this.hi == height)
			return;

		this.wi = width;
		this.hi = height;

		tStack.getMonitorSpaceTrafo().calibrate( info );
		tStack.resizeDisplay( this.wi, this.hi );
		notifySizeSet();
		updateRequest();
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventRendererDirty) {
			// Locks on this, as meta does, while the tickets are compared.
			synchronized (this) {
				if (ticketMeta < getStateMetaTicket() || ticketPixel < getStatePixTicket()) {
					updateRequest();
				}
			}
		} else if (event.getEventId() == eventProcessProgr) { // from processing thread
			// Progress keeps the current markers and only refreshes the total time from them.
			handleMarkersModified();
		} else if (event.getEventId() == eventMarkersCreated) { // from processing thread
			// Throws ClassCastException if the payload is not Markers.
			markers = (Markers) event.getPayload();
			handleMarkersModified();
		} else if (event.getEventId() == eventMarkersCreatedFromSr) { // from processing thread
			handleMarkersModified();
		} else if (event.getEventId() == eventMarkersStored) { // from processing thread
			// Unlike the other marker events, no total time update happens here.
			if (ticketMeta < getStateMetaTicket() || ticketPixel < getStatePixTicket()) {
				updateRequest();
			}
		} else if (event.getEventId() == eventMarkersModified) {
			handleMarkersModified();

			// interaction
		} else if (event.getEventId() == eventTimeStep) {
			// The payload is a signed decimal string, for example "-5000" parses to -5000 ms; a
			// non-numeric string throws NumberFormatException.
			long deltaMillis = Long.parseLong( (String)event.getPayload() );

			if ( state.moveViewPos(deltaMillis) ) {
				ticketData++;
				ticketSettings++;
				updateRequest();
			}
		} else if (event.getEventId() == eventTimeSet) {
			long posMillis;
			// Accepts either a Long or its decimal string form.
			if ( event.getPayload() instanceof Long ) {
				posMillis = (Long)event.getPayload();
			} else {
				posMillis = Long.parseLong( (String)event.getPayload() );
			}

			if ( state.setViewPos(posMillis) ) {
				ticketData++;
				ticketSettings++;
				updateRequest();
			}
		} else if (event.getEventId() == eventSetViewScaleX){
			// With one field, for example "60000", the three center values become Long.MIN_VALUE
			// to mark them absent; with more than one field all four must be present, or strs[3]
			// throws ArrayIndexOutOfBoundsException.
			String strs[] = ( (String) event.getPayload() ).split(",");
			long viewScaleMsPerScreen = Long.parseLong( strs[0] ) ;
			long scaleCenterMillis = strs.length > 1 ?  Long.parseLong(strs[1]) : Long.MIN_VALUE;
			long scaleCenterOffsetMillis = strs.length > 1 ?  Long.parseLong(strs[2]) : Long.MIN_VALUE;

			long scaleStartViewMillisPerScreen = strs.length > 1 ?  Long.parseLong(strs[3]) : Long.MIN_VALUE;

			if ( state.setViewScaleX(viewScaleMsPerScreen, scaleCenterMillis, scaleCenterOffsetMillis, scaleStartViewMillisPerScreen) ) {
				ticketData++;
				ticketSettings++;
				updateRequest();
			}
		} else if (event.getEventId() == eventFollow){
			// Any string but "true" (any case), including null, parses as false.
			boolean isFollow = Boolean.parseBoolean( (String)event.getPayload() );
			if ( state.setFollow(isFollow) ) {
				ticketSettings++;
				updateRequest();
			}
		} else if (event.getEventId() == eventSetVisible) {
			boolean isVisible = Boolean.parseBoolean( (String)event.getPayload() );
			// When showing, the upstream becomes visible before the update is requested; when
			// hiding, it is hidden only after the request.
			if ( state.setVisible(isVisible) ) {
				if (isVisible) {
					setBeforeVisible( state.isVisible() );
				}
				ticketSettings++;
				updateRequest();
				if (!isVisible) {
					setBeforeVisible( state.isVisible() );
				}
			}
		} else if (event.getEventId() == eventSetTrendVisible) {
			// A payload without a comma throws ArrayIndexOutOfBoundsException at args[1].
			String[] args = ((String)event.getPayload()).split(",");
			String contentKey = args[0];
			boolean isVisible = Boolean.parseBoolean(args[1]);

			if (state.setTrendVisible(contentKey, isVisible)) {
				ticketSettings++;
				updateRequest();
			}
		}

		super.handleEvent(event, undo, result);
	}

	private void handleMarkersModified() {
		// Copies the markers' progress time into the state as its total time, then requests an
		// update only if a ticket sum moved past the recorded one.
		if (markers != null) {
			state.setTotalTimeMillis(markers.getProgressTimeMillis());
		}

		if (ticketMeta < getStateMetaTicket() || ticketPixel < getStatePixTicket()) {
			updateRequest();
		}
	}

	@Override
	public int getStatePixTicket(){
		if(tStack==null) return -1;
		int mTicket = (markers != null) ? markers.getTicketData() : 0;
		return super.getStatePixTicket() + tStack.getPixelTicket() + ticketData + mTicket;
	}

	@Override
	public int getStateMetaTicket(){
		int mTicket = (markers != null) ? markers.getTicketMeta() : 0;
		return super.getStateMetaTicket() + ticketSettings + mTicket;
	}

	/**
	 * The started event is sent before the size check, so a paint at zero width or height sends it
	 * with no matching done or failed event.
	 */
	public void paint(RenderingContent renContent) {

		IEvent infoStart;
		infoStart = man.createEvent(eventRenditionStarted);
		infoStart.setDestination(null, "info."+before.getRendererId());
		infoStart.setPersistent(true);
		infoStart.sendAsync();

		if (wi == 0 || hi == 0) {
			return;
		}

		IEvent info;
		try {
			// When the pixel ticket moved and follow is on, the view jumps to the end before
			// rendering, unless the markers were created from SR.
			int ticketPixel_ = getStatePixTicket();
			if (this.ticketPixel != ticketPixel_) {
				if (state.isFollow()) {
					boolean markersCreatedFromSR = false;
					if (markers != null) {
						markersCreatedFromSR = markers.isCreatedFromSR();
					}
					if (!markersCreatedFromSR){
						state.moveViewPosToEnd();
					}
				}
				render(renContent);
				this.ticketPixel = ticketPixel_;
				// Forces the meta block below to rebuild, because the render may have moved the
				// view that meta reports.
				this.ticketMeta = -1;
			} else {
				// Nothing changed, so the previous content JSON is sent again.
				renContent.json.put("renCnt", lastRender);
			}

			int ticketMeta_ = getStateMetaTicket();
			if (this.ticketMeta != ticketMeta_) {
				meta(renContent);
				this.ticketMeta = ticketMeta_;
				renContent.json.put("renCnt", lastRender);
			} else {
				renContent.json.put("renInf", lastMeta);
				renContent.json.put("renCnt", lastRender);
			}

			// A null graphics context means the client takes JSON only and no image is drawn.
			if (renContent.gc == null) {
				// No image generation (resample & convert) required
			} else {
				// Draws from the last content and meta, which the steps above have set by now.
				NeuroTrendResampler.resample(renContent.gc, wi, hi, lastRender, lastMeta, markers);
			}

			info = man.createEvent(eventRenditionDone);
			info.setDestination(null, "info."+before.getRendererId());
			info.setPersistent(true);
			info.sendAsync();

		} catch (Exception e) {
			e.printStackTrace();
			info = man.createEvent(eventRenditionFailed);
			info.setDestination(null, "info."+before.getRendererId());
			info.setPersistent(true);
			info.sendAsync();
		}
	}

	/**
	 * Null until the first meta build.
	 */
	protected JSONObject lastMeta = null;

	@Override
	protected synchronized void meta(RenderingContent renContent) {
		JSONObject json = renContent.json;

		JSONObject renInf = new JSONObject();

		renInf.put("viewFirstSampleMillis", state.getFirstSampleMillis() );
		renInf.put("viewScaleX", state.getViewScaleX() );

		renInf.put("follow", state.isFollow() );
		renInf.put("isVisible", state.isVisible() );
		renInf.put("visibility", state.getTrendVisibilityMap() );

		if (markers != null) {
			renInf.put("error", markers.getErrorCondition());
			renInf.put("selection", markers.getSelectedTypesForNeuroTrendRenderer());
			renInf.put("deleted", markers.getDeletedEntries());
			renInf.put("modified", markers.isModified());
		}

		json.put("renInf", renInf);

		lastMeta = renInf;
		JSONResponse.writeResponse(renContent.json, null, null, getRendererId(), null);
	}

	/**
	 * Null until the first render.
	 */
	protected JSONObject lastRender = null;

	/**
	 * Without markers the content JSON is empty and renContent.binary is left untouched. Marker
	 * entries from the visible window are turned to a string, encoded with the platform default
	 * charset, then Base64 encoded.
	 */
	public void render(RenderingContent renContent) {
		JSONObject json = renContent.json;

		JSONObject renCnt = new JSONObject();
		if (markers != null) {
			renCnt.put("dataAcqTimeMillis", markers.getAcquisitionTimeMillis());
			renCnt.put("dataLengthMillis", markers.getTotalTimeMillis());

			// Data is reported to start at 0 and end at the current progress time.
			renCnt.put("dataFirstSampleMillis", 0);
			renCnt.put("dataLastSampleMillis", markers.getProgressTimeMillis());

			byte[] bytes = markers.getEntriesForNeuroTrendRenderer(state.getFirstSampleMillis(), state.getLastSampleMillis()).toString().getBytes();
			renContent.binary = Base64.encode(bytes);
		}

		json.put("renCnt", renCnt);
		lastRender = renCnt;
	}

	/**
	 * Left empty; the image path in paint goes through NeuroTrendResampler.
	 */
	public void resample(BufferedImage img, RenderingContent renContent, int width, int height, int xDisplace, int ydisplace) {

	}

	protected void convert( BufferedImage img, RenderingContent renContent ) {

	}

	/**
	 * Fills the "size" param: null takes the current wi and hi; "original" scales the
	 * patient-space size by the ratio of each pixel size to the smaller one. With spacing {1, 1}
	 * both ratios are 1, so 512 x 256 stays 512 x 256. The last content, meta and markers are put
	 * into params; they are null if no paint has run.
	 */
	protected Map<String,Object> doSecondaryCapture( Map<String,Object> params ) throws Exception {
		waitForSizeSet();

		if (params.get("size") == null) {
			params.put("size", new int[]{wi, hi});
		} else if (params.get("size") instanceof String) {
			String size = (String)params.get("size");
			if("original".equals(size)) {

				int xSize = tStack.getPatientSpaceTrafo().getXSize();
				int ySize = tStack.getPatientSpaceTrafo().getYSize();
				double[] spacing = {1, 1}; //TODO: implement
				// spacing holds y first and x second, so index 1 gives the x pixel size.
				double xPixSize = spacing[1];
				double yPixSize = spacing[0];
				double min = Math.min( xPixSize, yPixSize );
				xSize = (int)(xSize*(xPixSize/min));
				ySize = (int)(ySize*(yPixSize/min));
				params.put( "size", new int[]{xSize, ySize} );
			}
		}

		// A caller-supplied tStack is used as is; otherwise the display stack is cloned for the
		// given dimensions, and any non-identity local space trafo is applied to the clone.
		if (params.get("tStack") == null) {
			//create tStack with required size
			TrafoStack scStack = tStack.clone((IntHashtable) params.get("dsDims"));

			//apply a non-identity local space trafo to the cloned stack
			LocalSpaceTrafo lst = scStack.getLocalSpaceTrafo();
			if (!lst.isIdentity()) {
				lst.applyTo(scStack);
			}
			String tStackMod = (String)params.get("tStackMod");
			if ("reset".equals(tStackMod)) {
				scStack.reset();
			}

			params.put("tStack", scStack);
		}

		params.put("renCnt", lastRender);
		params.put("renInf", lastMeta);
		params.put("markers", markers);

		NeuroTrendSecondaryCapture sc = new NeuroTrendSecondaryCapture(this, markers);

		return sc.capture(params);
	}

	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {

		JSONObject basicSection;
		// Checking and adding under the lock on result means only the first caller builds the
		// "Basic" section; later callers return at once.
		synchronized (result) {
			basicSection = (JSONObject)result.get("Basic");
			if ( basicSection != null ) {
				return;
			}
			result.put("Basic", basicSection = new JSONObject() );
		}
		basicSection.put("name", "Basic");

		JSONArray basicBtns;

		basicBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, "img", "Basic", man.getSessionId());
		basicSection.put("btns", basicBtns);
	}

	protected void log(Object o) {
		System.out.println(this.getClass().getSimpleName() + ": " + o);
	}

}
