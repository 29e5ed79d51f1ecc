/*
 * Shows EEG waveforms from one or more DICOM instances, which are merged into a single EEG
 * instance, and sends each rendition as JSON channel descriptions plus a Base64 sample buffer. The
 * constructor merges the instances and builds the trafo stack. set() registers the event handlers,
 * and initAsync creates the EegBase signal source and initialises the shared NeuroState from it,
 * so paint and handleEvent depend on set() having run first. handleEvent changes NeuroState and
 * bumps integer ticket counters. paint compares the summed pixel and meta tickets with the values
 * it last drew: it rebuilds only what changed and otherwise replays lastRender, lastMeta and
 * lastOvls. Processing, marker, drug and streaming events arrive through the same handler and feed
 * their results into later meta output.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.utils.Base64;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.instances.EegInstanceMerged;
import com.dalvelia.dicom.instances.WaveData;
import com.dalvelia.dicom.instances.WaveMux;
import com.dalvelia.dicom.sopclasshandler.PixelContainerWAV;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.ImageSetLoadedSync;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.NothingToLoadSync;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.base.EmptyRenderer;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.interaction.InteractionUiFactory;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.tail.neuro.internal.EegAcquisitionTime;
import com.dalvelia.renderer.tail.neuro.internal.EegSourceEncevis;
import com.dalvelia.renderer.tail.neuro.internal.EegSourceNative;
import com.dalvelia.renderer.tail.neuro.internal.EnceServer;
import com.dalvelia.renderer.tail.neuro.internal.NeuroSignalResampler;
import com.dalvelia.renderer.tail.neuro.internal.NeuroSignalSecondaryCapture;
import com.dalvelia.renderer.tail.neuro.internal.NeuroState;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCache;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;
import com.dalvelia.renderer.tail.neuro.internal.drug.Drugs;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegBase;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegChunk;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.tail.neuro.internal.processing.Processing;
import com.dalvelia.renderer.tail.neuro.localspace.WaveformLocalSpaceTrafo;
import com.dalvelia.renderer.tail.neuro.patientspace.NeuroPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.IntHashtable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for the neuro renderers; it supplies the trafo stack and the source instances to
 * the rendering framework and keeps all view state in one NeuroState.
 */
public abstract class NeuroRenderer extends EmptyRenderer implements ITrafoStackProvider, IInstanceProvider {

	// Events:
	protected static final int eventRendererDirty = EventManager.getEventId("rendererDirty");
	/**
	 * Event ids are resolved once by name when the class loads; handleEvent compares each incoming
	 * id against these constants.
	 */
	protected static final int eventCalibration = EventManager.getEventId("calibrationPerformed");
	protected static final int eventTimeStep = EventManager.getEventId("time.step");
	protected static final int eventTimeSet = EventManager.getEventId("time.set");
	protected static final int eventMontageSelect = EventManager.getEventId("montage.select");
	protected static final int eventFilterHiSelect = EventManager.getEventId("filter.hi.select");
	protected static final int eventFilterLoSelect = EventManager.getEventId("filter.lo.select");
	protected static final int eventFilterNotch = EventManager.getEventId("filterNotch");
	protected static final int eventRemoveArtifacts = EventManager.getEventId("removeArtifacts");
	protected static final int eventSetViewScaleX = EventManager.getEventId("setViewScaleX");
	protected static final int eventSetViewScaleYEeg = EventManager.getEventId("setViewScaleYEeg");
	protected static final int eventSetViewScaleYEkg = EventManager.getEventId("setViewScaleYEkg");
	protected static final int eventToggleSource = EventManager.getEventId("toggleSource");
	protected static final int eventFollow = EventManager.getEventId("follow");
	protected static final int eventProcessTrigger = EventManager.getEventId("processing.trigger");
	protected static final int eventProcessProgr = EventManager.getEventId("processing.progr");
	protected static final int eventStreamingStart = EventManager.getEventId("stream.start");
	protected static final int eventStreamingProgr = EventManager.getEventId("stream.progr");
	protected static final int eventStreamingEnd = EventManager.getEventId("stream.end");
	protected static final int eventStreamingCancel = EventManager.getEventId("stream.cancel");
	protected static final int eventSignalUi = EventManager.getEventId("ui.signal");
	protected static final int eventUpdateUi = EventManager.getEventId("updateUi");
	protected static final int eventAddExtension = EventManager.getEventId("addExtension");
	
	/**
	 * Path registered in set(). It is also the destination of the markers.createFromSr and
	 * processing.doStart events sent by this renderer.
	 */
	protected static final String ProcessingHandlerPath = "neuro.processing";
	protected static final int eventProcessDoStart = EventManager.getEventId("processing.doStart");
	protected static final int eventMarkersCreateFromSr = EventManager.getEventId("markers.createFromSr");
	protected static final int eventMarkersCreated = EventManager.getEventId("markers.created");
	protected static final int eventMarkersCreatedFromSr = EventManager.getEventId("markers.createdFromSr");
	protected static final int eventMarkersStored = EventManager.getEventId("markers.stored");
	protected static final int eventMarkersModified = EventManager.getEventId("markers.modified");
	protected static final int eventDrugsCreated = EventManager.getEventId("drugs.created");

	/**
	 * Guards createMarkerExtension so that the add-extension event goes out only once per renderer
	 * instance.
	 */
	private boolean isMarkerExtensionCreated;
	/**
	 * Holds montage, filter, scale, follow and view-window settings. It is created in the
	 * constructor but only initialised from the EegBase in initAsync, which also runs again on a
	 * source toggle.
	 */
	private NeuroState state;

	// Tickets:
	protected int ticketPixel = -1;
	/**
	 * ticketPixel and ticketMeta store the summed tickets of the last rendition. toggleSource also
	 * resets them to -1, so the next paint rebuilds unless the current sum also happens to be -1.
	 */
	protected int ticketMeta = -1;
	/**
	 * Change counters that handleEvent increments and that are summed into the pixel and meta
	 * tickets. For example, a time step that only moves the visible window sets changed[0] and
	 * bumps ticketTime, which feeds only the meta sum, so paint reuses the samples and rebuilds
	 * just the metadata.
	 */
	protected int ticketData = 0;
	protected int ticketTime = 0;
	protected int ticketSettings = 0;
	protected int ticketMontage = 0;
	/**
	 * Not part of either ticket sum. It mirrors markers.getTicketMeta() so that a marker change is
	 * noticed and answered with an update request.
	 */
	protected int ticketMarker = 0;
	protected int ticketDrugs = 0;
	/**
	 * Bumped on each streaming progress and streaming end event; it is part of the pixel sum, so
	 * newly streamed samples are re-rendered.
	 */
	protected int ticketStreaming = 0;

	protected String chan;
	protected IEventHandlerProvider<NeuroRenderer> neuroProv;
	/**
	 * The unmerged instances as passed in; getInstance and the patient-space and capture code use
	 * the first entry, so the list must not be empty.
	 */
	protected List<IInstance> instances;
	protected boolean initDone = false;
	/**
	 * Merged view of all the instances; streamed samples are written back into its DICOM object.
	 */
	protected IEegInstance instEEG;
	protected EegBase base;
	/**
	 * Sent together with instEEG in the markers.createFromSr payload.
	 */
	protected List<IInstance> nonPixelInstances;
	protected Processing proc;
	/**
	 * Lock for procTriggered, so that only one triggerProcessing call goes on to start processing.
	 */
	protected Object procSync = new Object();
	protected boolean procTriggered;
	protected Markers markers;
	protected Drugs drugsGiven;
	protected Drugs drugsSuggested;
	/**
	 * Set by a failed paint and reported as renInf.error by meta().
	 */
	protected String error;

	protected TrafoStack tStack;
	/**
	 * Load-completion handle created lazily by setState and shared with isRenderingPossible while
	 * the pixel container is still missing.
	 */
	protected ILoadCompletedSync sync;
	/**
	 * Output of the last rendition: raw sample bytes, channel JSON, metadata JSON and overlays.
	 * paint replays these when the tickets have not changed, and doSecondaryCapture and the
	 * resampler read them as well.
	 */
	protected byte[] lastBinary;
	protected JSONObject lastRender = null;
	protected JSONObject lastMeta = null;
	protected JSONArray lastOvls = null;

	/** Pixel renderer state */
	protected int rendererState = 0;

	/**
	 * params must hold a FilteredImageSet under "ImageSet" and the channel name under "chan";
	 * insts must contain at least one instance.
	 */
	public NeuroRenderer(List<IInstance> insts, Map<String, Object> params) {
		super(params);
		instances = insts;
		FilteredImageSet fImgSet = (FilteredImageSet) params.get("ImageSet");
		chan = (String) params.get("chan");

		log("*** " + insts.size() + " INSTANCES ***");
		for (int i = 0; i < insts.size(); i++)
			System.out.println("DEBUG: INSTANCE #" + i + " SOPInstanceUID " + insts.get(i).getDicomObject().getString(Tag.SOPInstanceUID));
		// Runs on the separate instances before the merge, so the merged instance is built from
		// the updated multiplex group time offsets.
		EegAcquisitionTime.updateMultiplexGroupsTimeOffsets(insts);
		
		instEEG = EegInstanceMerged.mergeInstances(insts);
		
		// Reads the same "ImageSet" entry as fImgSet above.
		nonPixelInstances = ((FilteredImageSet) params.get("ImageSet")).getNonPixelInstances();
		state = new NeuroState();

		DicomObject dcm = instEEG.getDicomObject();
		logDicomInfo("RESULTING (PROBABLY MERGED) DICOM OBJECT", dcm);

		// The patient space comes from the first instance, and the default image trafo uses a
		// waveform-specific local space.
		IPatientSpaceInfo patSpaceInfo = new NeuroPatientSpaceInfo(instances.get(0));
		PatientSpaceTrafo pTrafo = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(patSpaceInfo);
		tStack = TrafoFactory.getInstance().createDefaultImageTrafo(pTrafo, new WaveformLocalSpaceTrafo(), null);
		createImageSetHandlers(fImgSet, tStack, this, chan);
	}

	/**
	 * Writes the identifying patient, study, series and SOP UIDs of a DICOM object to standard
	 * output.
	 */
	private void logDicomInfo(String lbl, DicomObject dcm) {
		log("*** " + lbl + " ***");
		log("Patient Name      " + dcm.getString(Tag.PatientName));
		log("StudyInstanceUID  " + dcm.getString(Tag.StudyInstanceUID));
		log("SeriesInstanceUID " + dcm.getString(Tag.SeriesInstanceUID));
		log("SOPInstanceUID    " + dcm.getString(Tag.SOPInstanceUID));
	}
	
	/**
	 * Switches between the native source and the Ence source. Going to Ence is refused when
	 * EnceServer is not enabled, and nothing changes then. Otherwise the tickets and cached output
	 * are reset and initAsync rebuilds the base, so the next paint renders from the new source.
	 */
	private void toggleSource() {
		boolean isNativeSource = base.getSource() instanceof EegSourceNative;
		System.out.println("TOGGLE SOURCE TO: " + (isNativeSource ? "ENCE" : "NATIVE"));
		boolean nativeSourceOnly;
		if (isNativeSource) {
			if (!EnceServer.isEnabled()) {
				System.out.println("EnceServer is not enabled");
				return;
			} else {
				nativeSourceOnly = false;
			}
		} else {
			nativeSourceOnly = true;
		}
		ticketPixel = -1;
		ticketMeta = -1;
		ticketData = 0;
		ticketTime = 0;
		ticketSettings = 0;
		ticketMontage = 0;
		ticketMarker = 0;
		ticketDrugs = 0;
		lastBinary = null;
		lastMeta = null;
		lastRender = null;
		initAsync(nativeSourceOnly);
	}

	/**
	 * Registers after super.set. It listens on the channel's neuro.progress path,
	 * streaming.progress and the processing path. The false argument lets initAsync choose a
	 * non-native source.
	 */
	@Override
	public void set(IUpstream before) {
		super.set(before);
		neuroProv = EventManager.createEventHandlerProvider(this);
		man.register(neuroProv, new String[] { "ch." + chan + ".neuro.progress", "streaming.progress", ProcessingHandlerPath });
		initAsync(false);
	}

	/**
	 * The "OFF" channel is always forced to the native source. The order matters: the base is
	 * built first, then the state is initialised from it. After that the montage and filter lists
	 * are sent synchronously to the channel's neuro.ui path, followed by an asynchronous GUI
	 * update and an asynchronous request to create markers from the non-pixel instances.
	 */
	protected void initAsync(boolean nativeSourceOnly) {
		if ("OFF".equals(chan)) { 
			log("WARNING: NeuroRenderer CREATING NATIVE SOURCE FOR OFF RENDERER!");
			nativeSourceOnly = true;
		}
		base = EegBase.create(instEEG, chan, dsNumber, nativeSourceOnly);
		state.init(base);
		JSONObject info = new JSONObject();
		info.put("debugInfo", base.getInfo());
		info.put("montages", base.getMontagesComm());
		info.put("filtersLo", base.getFiltersLoComm());
		info.put("filtersHi", base.getFiltersHiComm());
		IEvent infoUi = man.createEvent(eventSignalUi);
		infoUi.setPayload(info);
		infoUi.setDestination(null, "ch." + chan + ".neuro.ui");
		infoUi.setPersistent(true);
		infoUi.sendSync();
		IEvent updateUi = man.createEvent(eventUpdateUi);
		updateUi.setDestination(null, "ch." + chan + ".gui.handler");
		updateUi.sendAsync();
		IEvent e = man.createEvent(eventMarkersCreateFromSr);
		e.setPayload(new Object[] { instEEG, nonPixelInstances });
		e.setDestination(null, ProcessingHandlerPath);
		e.setPersistent(false);
		e.sendAsync();
	}

	public List<IInstance> getInstances() {
		return instances;
	}

	/**
	 * The first instance stands for the whole merged set.
	 */
	public IInstance getInstance() {
		return instances.get(0);
	}

	public int getDisplaySetNr() {
		return dsNumber;
	}

	protected void resize(int width, int height) {
		log("resize() " + width + " x " + height);
		tStack.resizeDisplay(width, height);
	}

	/**
	 * Stores the display size in wi and hi, then converts it to millimetres through updateSize.
	 */
	public void setSize(int width, int height, JSONObject info) {
		log("setSize() " + width + " x " + height);
		wi = width;
		hi = height;
		updateSize(info);
	}
	
	/**
	 * cx is the display's millimetres per pixel. It comes from the calibration info, or else from
	 * 96 DPI, which gives 25.4/96 ≈ 0.2646 mm; a width of 1000 px then gives a view width of about
	 * 264.6 mm. The changed flags are ignored here. The calibration event handler bumps the
	 * tickets itself.
	 */
	private void updateSize(JSONObject info) {
		double cx;
		if (info != null && info.has("cx")) {
			cx = info.getDouble("cx");
		} else {
			double dpi = 96.0; // TODO: default DPI
			double mmPerPix = 1.0 / (dpi / 25.4);
			cx = mmPerPix;
		}
		double viewWidthMM = wi * cx;
		boolean[] changed = new boolean[2];
		state.setViewWidth(viewWidthMM, changed);
		tStack.getMonitorSpaceTrafo().calibrate(info);
		tStack.resizeDisplay(wi, hi);
		notifySizeSet();
		updateRequest();
	}

	/**
	 * newState is not used. While the pixel container is missing, every caller gets the same
	 * ImageSetLoadedSync, created once under a double-checked lock; otherwise the shared
	 * NothingToLoadSync is returned.
	 */
	public ILoadCompletedSync setState(int newState) {
		if (instEEG.getPixelContainer() == null) {
			if(sync != null) {
				return sync;
			}

			synchronized (this) {
				if (sync != null) {
					return sync;
				}

				sync = new ImageSetLoadedSync(instances);
				return sync;
			}
		}

		return NothingToLoadSync.getInstance();
	}

	// ++++++++++++++++++
	// R E N D E R I N G
	// ++++++++++++++++++
	public void paint(RenderingContent renContent) {
		// Sends a started event, then decides in two stages what to rebuild: sample data when the
		// pixel ticket differs, and metadata when the meta ticket differs. Unchanged parts are
		// replayed from the cached last output. When rendering is not possible, it returns right
		// after the started event without sending done or failed.
		IEvent infoStart = man.createEvent(eventRenditionStarted);
		infoStart.setDestination(null, "info." + before.getRendererId());
		infoStart.setPersistent(true);
		infoStart.sendAsync();
		if(!isRenderingPossible()) {
			return;
		}

		try {
			int ticketPixel_ = getStatePixTicket();
			if (ticketPixel != ticketPixel_) {
				boolean doRender = true;
				if (instEEG.getLastSampleMillis() == -1) { // data still growing: drop the last cache entries and update the time range
					base.removeLastCacheEntries(state.getTotalTimeMillis());
					state.setTotalTimeMillis(instEEG.getLastAvailableSampleMillis());
					boolean[] changed = new boolean[2];
					if (state.isFollow()) {
						state.moveViewPosToEnd(changed);
					} else {
						state.expandViewRange(changed);
					}
					// While data is growing and the end of the data is off screen, no new samples
					// are drawn unless the metadata also changed. ticketPixel then stays stale, so
					// a later paint tries again.
					doRender = state.isEndOfDataVisible() || ticketMeta != getStateMetaTicket(); // also render if meta has changed
				}
				if (doRender) {
					EegChunk chunk = base.getChunk(state);
					render(renContent, chunk);
					ticketPixel = ticketPixel_;
				}
				// Any pixel-ticket mismatch forces a metadata rebuild below, even when the samples
				// were not re-rendered.
				ticketMeta = -1;
			} else {
				renContent.json.put("renCnt", lastRender);
			}

			int ticketMeta_ = getStateMetaTicket();
			// Whenever the meta ticket matches, the cached renInf, renCnt and overlays are sent
			// again, so the client always gets a full response.
			if (ticketMeta != ticketMeta_) {
				meta(renContent); // meta() also sets lastMeta/lastOvls
				ticketMeta = ticketMeta_;
				renContent.json.put("renCnt", lastRender);
			} else {
				renContent.json.put("renInf", lastMeta);
				renContent.json.put("renCnt", lastRender);
				if(lastOvls != null) {
					renContent.json.put("ovls", lastOvls);
				}
			}
			
			if (renContent.gc != null) {
				// Only when a graphics context is supplied: draws the cached samples into it using
				// the current display size.
				NeuroSignalResampler.resample(renContent.gc, wi, hi, lastRender, lastBinary, lastMeta);
			}
			
	        IEvent info = man.createEvent(eventRenditionDone);
	        info.setDestination(null, "info." + before.getRendererId());
	        info.setPersistent(true);
	        info.sendAsync();
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage();
			if (base.getSource() instanceof EegSourceEncevis) {
				error = "EnceServer ";
				if (e instanceof ConnectException) {
					error += "not reachable.";
				} else {
					error += e.getMessage();
				}
			}
			JSONObject renInf = new JSONObject();
			renInf.put("error", error);
			renContent.json.put("renInf", renInf);
	        IEvent info = man.createEvent(eventRenditionFailed);
	        info.setDestination(null, "info." + before.getRendererId());
	        info.setPersistent(true);
	        info.sendAsync();
		}
	}

	public void resample(BufferedImage img, RenderingContent renContent, int width, int height, int xDisplace, int yDisplace) {
	}
	

	/**
	 * Describes each channel by name, rate, scale, offset and sample count, and gives the covered
	 * chunk range in milliseconds. The end of that range is clamped to the total data length: if
	 * the last chunk would end at 60000 ms but the data is 58500 ms long, 58500 is reported. The
	 * raw bytes are kept in lastBinary and sent Base64-encoded as renContent.binary.
	 */
	public void render(RenderingContent renContent, EegChunk chunk) {
		JSONObject renCnt = new JSONObject();

		int nChannels = chunk.getChannelCount();
		JSONArray jsonChannels = new JSONArray();
		for (int channelIndex = 0; channelIndex < nChannels; channelIndex++) {
			WaveSampleBuffer channel = chunk.getChannel(channelIndex);
			JSONObject jsonChannel = new JSONObject();
			jsonChannel.put("name", channel.getChannelName());
			jsonChannel.put("sampleRate", channel.getSampleRate());
			jsonChannel.put("sampleScale", channel.getSampleScale());
			jsonChannel.put("sampleOffset", channel.getSampleOffset());
			jsonChannel.put("sampleCount", channel.getSampleCount());
			jsonChannels.put(jsonChannel);
		}

		renCnt.put("channels", jsonChannels);
		renCnt.put("firstChunkIndex", chunk.getFirstCacheChunkIndex());
		renCnt.put("lastChunkIndex", chunk.getLastCacheChunkIndex());
		renCnt.put("dataFirstSampleMillis", WaveCache.chunkIndex2firstSampleMillis(chunk.getFirstCacheChunkIndex()));
		renCnt.put("dataLastSampleMillis", Math.min(
				WaveCache.chunkIndex2lastSampleMillis(chunk.getLastCacheChunkIndex()),
				base.getTotalTimeMillis()));

		renContent.json.put("renCnt", renCnt);
		WaveSampleBuffer tmpSamples = EegChunk.getSamples(new EegChunk[] { chunk }, null);
		byte[] bytes = lastBinary = tmpSamples.getBuffer();
		renContent.binary = Base64.encode(bytes);

		lastRender = renCnt;
	}

	@Override
	protected synchronized void meta(RenderingContent renContent) {
		super.meta(renContent);
		JSONObject renInf = new JSONObject();
		if (error != null) {
			renInf.put("error", error);
		}
		renInf.put("dataAcqTimeMillis", base.getAcquisitionTimeMillis());
		renInf.put("dataLengthMillis", base.getTotalTimeMillis());
		renInf.put("montage", state.getMontage());
		renInf.put("filterLo", state.getFilterLo());
		renInf.put("filterHi", state.getFilterHi());
		renInf.put("filterNotch", state.getFilterNotch());
		renInf.put("removeArtifacts", state.getRemoveArtifacts());
		renInf.put("removeEyeArtifacts", state.getRemoveEyeArtifacts());
		renInf.put("viewFirstSampleMillis", state.getFirstSampleMillis());
		renInf.put("viewLastSampleMillis", state.getLastSampleMillis());
		renInf.put("viewWidth", state.getViewWidth());
		renInf.put("viewScaleX", state.getViewScaleX());
		renInf.put("viewScaleYEeg", state.getViewScaleYEeg());
		renInf.put("viewScaleYEkg", state.getViewScaleYEkg());
		renInf.put("follow", state.isFollow());
		renInf.put("processing", proc != null ? proc.getState() : Processing.State.Initial);
		// Without markers, empty JSON values are sent so that the client always finds these keys.
		renInf.put("markers", markers != null ? markers.getEntriesForNeuroRenderer(state.getFirstSampleMillis(), state.getLastSampleMillis()) : new JSONObject());
		renInf.put("selection", markers != null ? markers.getSelectedTypesForNeuroRenderer() : new JSONArray());
		renInf.put("deleted", markers != null ? markers.getDeletedEntries() : new JSONObject());
		if (drugsGiven != null) {
			renInf.put("drugsGiven", drugsGiven.toJson());
		}
		if (drugsSuggested != null) {
			renInf.put("drugsSuggested", drugsSuggested.toJson());
		}

		renContent.json.put("renInf", renInf);
		JSONResponse.writeResponse(renContent.json, tStack.getState(), null, getRendererId(), null);
		lastMeta = renInf;
		lastOvls = renContent.json.optJSONArray("ovls");
	}
	
	/**
	 * Blocks until a display size is known, fills in defaults for "size" and "tStack" in params,
	 * and renders once if nothing is cached yet. It then hands the cached rendition to the
	 * secondary-capture writer, so the capture shows the last painted state.
	 */
	protected Map<String,Object> doSecondaryCapture(Map<String,Object> params) throws Exception {
		waitForSizeSet();
		
		//
		// Size
		//
		if (params.get("size") == null) {
			
			params.put("size", new int[] { wi, hi });

		} else if (params.get("size") instanceof String) {

			String size = (String)params.get("size");
			// "original" rescales the patient-space size so that the smaller pixel spacing maps to
			// one pixel. With row spacing 0.5 and column spacing 1.0, a 300×200 size becomes
			// 600×200, because x is scaled by 1.0/0.5 and y by 0.5/0.5. The compound assignments
			// truncate back to int.
			if ("original".equals(size)) {
				int xSize = tStack.getPatientSpaceTrafo().getXSize();
				int ySize = tStack.getPatientSpaceTrafo().getYSize();
				double[] spacing = DcmValue.getPixelSpacing(this.instances.get(0).getDicomObject());
				double xPixSize = spacing[1]; 
				double yPixSize = spacing[0];
				double minPixSize = Math.min(xPixSize, yPixSize);
				xSize *= xPixSize / minPixSize;
				ySize *= yPixSize / minPixSize;
				params.put("size", new int[] { xSize, ySize });
			}
			
		}

		//
		// TrafoStack
		//
		if (params.get("tStack") == null) {

			// The capture stack is derived from the live one using the display-set dimensions in
			// "dsDims". A non-identity local-space trafo is applied to it, and "reset" in
			// "tStackMod" resets it.
			TrafoStack scStack = tStack.clone((IntHashtable)params.get("dsDims"));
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

		// This also fills lastRender, lastBinary and lastMeta, the same caches that paint replays.
		if(lastRender == null) {
			RenderingContent renContent = new RenderingContent(true, true);
			renContent.json = new JSONObject();
			EegChunk chunk = base.getChunk(state); 
			render(renContent, chunk);
			meta(renContent);
		}
		
		params.put("renCnt", lastRender);
		params.put("renDat", lastBinary);
		params.put("renInf", lastMeta);

		NeuroSignalSecondaryCapture sc = new NeuroSignalSecondaryCapture(this, instances.get(0));
		return sc.capture(params);
	}

	/**
	 * Returns false for a zero-size or stopped renderer. When the pixel container is missing, it
	 * waits for loading, and it only returns true once the container exists.
	 */
	protected boolean isRenderingPossible() {
		if(wi == 0 || hi == 0) {
			return false;
		} else if(stopped) {
			return false;
		}

		if(instEEG.getPixelContainer() == null) {
			if(rendererState == 0) { // trigger loading of pixel data
				// setState returns and stores the shared sync field, so the following check waits
				// on the same object again.
				ILoadCompletedSync sync = setState(1);
				if(!sync.waitForCompletion()) {
					return false;
				}
			}

			if(sync != null) { // a load may already be pending
				if(!sync.waitForCompletion()) { // wait for loading to finish
					return false; // load attempt failed
				}
			}

			if(instEEG.getPixelContainer() == null) {
				return false;
			}		
		}
		return true;	
	}
	
	/**
	 * The result is shared, so the sections are created under its lock. A caller that finds a
	 * section already present returns, so only the first caller fills in names and buttons.
	 */
	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {
		JSONObject basicSection = null;
		JSONObject resetSection = null;
		JSONObject naviSection = null;
		synchronized(result) {
			basicSection = (JSONObject)result.get("Basic");
			if(basicSection != null) {
				return;
			}
			result.put("Basic", basicSection = new JSONObject());
			resetSection = (JSONObject)result.get("Reset");
			if(resetSection != null) {
				return;
			}
			result.put("Reset", resetSection = new JSONObject());
			naviSection = (JSONObject)result.get("Navigation");
			if(naviSection != null) {
				return;
			}	
			result.put("Navigation", naviSection = new JSONObject());
		}
		
		resetSection.put("name", "Reset");
		// The Reset buttons come from the "pixel" group; the Basic and Navigation buttons come
		// from "img".
		JSONArray resetBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, "pixel", "Reset", man.getSessionId());
		resetSection.put("btns", resetBtns);

		basicSection.put("name", "Basic");
		JSONArray basicBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, "img", "Basic", man.getSessionId());
		basicSection.put("btns", basicBtns);

		naviSection.put("name", "Navigation");
		JSONArray naviBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, "img", "Navigation", man.getSessionId());
		naviSection.put("btns", naviBtns);
	}
	
	protected void applyMouseInteractions(IResultInfo result) {
		// Mouse interactions are looked up under the "wave" key.
		InteractionUiFactory.getInstance().applyMouseInteraction(ihMan, this, "wave", result);
	}

	
	public TrafoStack getTrafoStack() {
		return tStack;
	}

	public void tStackUpdated() {
	}

	@Override
	public int getStatePixTicket() {
		if (tStack == null) {
			return -1;
		}
		return tStack.getPixelTicket() + ticketData + ticketMontage + ticketSettings + ticketStreaming;
	}

	@Override
	public int getStateMetaTicket() {
		int mTicket = markers != null ? markers.getTicketMeta() : 0;
		return super.getStateMetaTicket() + ticketTime + ticketMontage + ticketSettings + mTicket + ticketDrugs;
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventRendererDirty) {

			// An update is requested only when the metadata has moved past what was last painted.
			synchronized (this) {
				int ticket = getStateMetaTicket();
				if (ticketMeta < ticket) {
					updateRequest();
				}
			}

		} else if (event.getEventId() == eventCalibration) {
	
			// Calibration can change the millimetre scale, so both the time window and the data
			// are treated as changed.
			updateSize((JSONObject)event.getPayload());
			ticketTime++;
			ticketData++;
			updateRequest();

		} else if (event.getEventId() == eventSetViewScaleX) {

			// Payload "viewWidthMm,msPerMm[,centerMillis,centerOffsetMm]", for example
			// "250,40,120000,125". With only two fields, both centre values fall back to
			// Long.MIN_VALUE.
			String[] strs = ((String)event.getPayload()).split(",");
			double viewWidthMM = Double.parseDouble(strs[0]);
			double msPerMm = Double.parseDouble(strs[1]);
			long scaleCenterMillis = strs.length > 2 ? (long)Double.parseDouble(strs[2]) : Long.MIN_VALUE;
			double scaleCenterOffsetMm = strs.length > 2 ? Double.parseDouble(strs[3]) : Long.MIN_VALUE;
			boolean[] changed = new boolean[2];
			if (state.setViewScaleX(viewWidthMM, msPerMm, scaleCenterMillis, scaleCenterOffsetMm, changed)) {
				// changed[0] marks a change to the visible time window (meta only); changed[1]
				// marks a change to the loaded data (samples).
				if (changed[0]) ticketTime++;
				if (changed[1]) ticketData++;
				updateRequest();
			}

		} else if (event.getEventId() == eventSetViewScaleYEeg) {

			double uvPerMm = Double.parseDouble((String)event.getPayload());
			if (state.setViewScaleYEeg(uvPerMm)) {
				ticketSettings++;
				updateRequest();
			}

		} else if (event.getEventId() == eventSetViewScaleYEkg) {

			double uvPerMm = Double.parseDouble((String)event.getPayload());
			if (state.setViewScaleYEkg(uvPerMm)) {
				ticketSettings++;
				updateRequest();
			}

		} else if (event.getEventId() == eventTimeStep) {

			long deltaMillis = Long.parseLong((String)event.getPayload());
			boolean[] changed = new boolean[2];
			if (state.moveViewPos(deltaMillis, changed)) {
				if (changed[0]) ticketTime++;
				if (changed[1]) ticketData++;
				updateRequest();
			}

		} else if (event.getEventId() == eventTimeSet) {

			long posMillis;
			// The position may arrive as a Long or as a decimal string.
			if (event.getPayload() instanceof Long) posMillis = (Long)event.getPayload();
			else posMillis = Long.parseLong((String)event.getPayload());
			boolean[] changed = new boolean[2];
			if (state.setViewPos(posMillis, changed)) {
				if (changed[0]) ticketTime++;
				if (changed[1]) ticketData++;
				updateRequest();
			}

		} else if (event.getEventId() == eventMontageSelect) {

			String montage = (String)event.getPayload();
			if (state.setMontage(montage)) {
				ticketMontage++;
				updateRequest();
			}

		} else if (event.getEventId() == eventFilterHiSelect) {

			double filter = Double.parseDouble((String)event.getPayload());
			if (state.setFilterHi(filter)) {
				ticketSettings++;
				updateRequest();
			}
			
		} else if (event.getEventId() == eventFilterLoSelect) {
	
			double filter = Double.parseDouble((String)event.getPayload());
			if (state.setFilterLo(filter)) {
				ticketSettings++;
				updateRequest();
			}
			
		} else if (event.getEventId() == eventFilterNotch) {
	
			boolean enabled = Boolean.parseBoolean((String)event.getPayload());
			if (state.setFilterNotch(enabled)) {
				ticketSettings++;
				updateRequest();
			}
			
		} else if (event.getEventId() == eventRemoveArtifacts) {
	
			String[] strs = ((String)event.getPayload()).split(",");
			boolean removeArtifacts = Boolean.parseBoolean(strs[0]);
			boolean removeEyeArtifacts = Boolean.parseBoolean(strs[1]);
			if (state.setRemoveArtifacts(removeArtifacts, removeEyeArtifacts)) {
				ticketSettings++;
				updateRequest();
			}
			
		} else if (event.getEventId() == eventToggleSource) {

			toggleSource();
			
		} else if (event.getEventId() == eventFollow) {

			boolean isFollow = Boolean.parseBoolean((String)event.getPayload());
			if (state.setFollow(isFollow)) {
				ticketSettings++;
				updateRequest();
			}
			
		} else if (event.getEventId() == eventProcessTrigger) {
			
			int maxProcessingResults = -1;
			Object payload = event.getPayload();
			// An optional String[] payload whose first entry is the maximum number of results;
			// without it the limit is -1.
			if(payload != null && payload instanceof String[]){
				String[] strs = (String[])payload;
				maxProcessingResults = Integer.parseInt(strs[0]);
			}
			triggerProcessing(maxProcessingResults);
			
		} else if (event.getEventId() == eventProcessProgr) {

			// The payload is [Processing, Markers]; both fields are replaced before the phase
			// handler runs.
			Object[] payload = (Object[])event.getPayload();
			proc = (Processing)payload[0];
			markers = (Markers)payload[1];
			switch (event.getDiscardInfo()) {
				case Start: handleProcessingStart(); break;
				case Progress: handleProcessingProgress(); break;
				case End: handleProcessingEnd(); break;
			}
			
		} else if (event.getEventId() == eventMarkersStored) {
			
			// ticketMarker is not part of either sum, but the update request still lets paint
			// compare the marker-driven meta ticket.
			ticketMarker++;
			updateRequest();

		} else if (event.getEventId() == eventMarkersModified) {
			
			ticketMarker++;
			updateRequest();
			
		}

		else if(event.getEventId() == eventStreamingStart) {
			// Streaming start also starts processing, with no result limit.
			int maxProcessingResults = -1;
			triggerProcessing(maxProcessingResults);
		} else if(event.getEventId() == eventStreamingEnd) {
			handleStreamingEnd(false);
		} else if(event.getEventId() == eventStreamingCancel) {
			handleStreamingEnd(true);
		} else if(event.getEventId() == eventStreamingProgr) {
			// Write failures are only printed. ticketStreaming is still bumped, so the samples
			// re-render regardless.
			try {
				storeStreamDataToDicomObject();
			} catch(Exception e) {
				e.printStackTrace();
			}
			ticketStreaming++;
			updateRequest();
		} else if (event.getEventId() == eventMarkersCreated) {
			markers = (Markers)event.getPayload();
			createMarkerExtension();
		} else if (event.getEventId() == eventMarkersCreatedFromSr) {
			// Assumes markers was already set by an earlier markers or processing event.
			if(ticketMarker != markers.getTicketMeta()) {
				ticketMarker = markers.getTicketMeta();
				updateRequest();
			}
		} else if (event.getEventId() == eventDrugsCreated) {
			
			// The payload is [drugs given, drugs suggested].
			Object[] payload = (Object[])event.getPayload();
			drugsGiven = (Drugs)payload[0];
			drugsSuggested = (Drugs)payload[1];
			ticketDrugs++;
			updateRequest();
		}

		super.handleEvent(event, undo, result);
	}

	/**
	 * Ignored on the "OFF" channel. Otherwise it flushes the streamed samples into the DICOM
	 * object first, then ends streaming on the instance and the base, clears the sample cache and
	 * lets the state adopt the final data length, in that order, before forcing a re-render.
	 */
	private void handleStreamingEnd(boolean cancel) {
		if ("OFF".equals(chan)) { 
			return;
		}
		try {
			storeStreamDataToDicomObject();
		} catch(Exception e) {
			e.printStackTrace();
		}
		instEEG.handleStreamingEnd();
		base.handleStreamingEnd();
		base.clearCache();
		state.handleStreamingEnd(base);
		ticketStreaming++;
		updateRequest();
	}
	
	/**
	 * Holds the instance lock while copying. Item i of the WaveformSequence is paired with
	 * multiplex group i. Each item gets the bytes written so far: for example, 1000 available
	 * samples with a 32-byte stride give 32000 bytes, with the sample count and 16 bits allocated.
	 */
	private void storeStreamDataToDicomObject() throws Exception {
		synchronized(instEEG) {
			DicomObject dst = instEEG.getDicomObject();
			PixelContainerWAV pixWav = (PixelContainerWAV)(Object)instEEG.getPixelContainer();
			WaveData wd = (WaveData)pixWav.getPixels();
			DicomElement wavSeq = dst.get(Tag.WaveformSequence);
			for (int i = 0; i < wavSeq.countItems(); i++) {
				DicomObject wavObj = wavSeq.getDicomObject(i);
				WaveMux wavMux = wd.getMultiplexGroup(i);
				int bytesLen = (int)(wavMux.getAvailableSamples() * wavMux.getSampleStrideBytes());
				ByteArrayOutputStream bOut = new ByteArrayOutputStream(bytesLen);
				wavMux.write(0L, bytesLen, bOut);
				wavObj.putBytes(Tag.WaveformData, VR.OB, bOut.toByteArray());
				wavObj.putInt(Tag.NumberOfWaveformSamples, VR.UL, (int)wavMux.getAvailableSamples());
				wavObj.putInt(Tag.WaveformBitsAllocated, VR.US, 16);
			}
		}
	}

	/**
	 * Returns null before any markers exist.
	 */
	private JSONArray getSelectedMarkerTypes() {
		if(markers == null) {
			return null;
		}
		return markers.getSelectedTypesForNeuroRenderer();
	}

	/**
	 * Synchronized and one-shot. It announces the EEG marker extension to the channel's GUI
	 * handler, with the markers object and the selected marker types as UI parameters.
	 */
	private synchronized void createMarkerExtension() {
		if(isMarkerExtensionCreated) {
			return;
		}
		isMarkerExtensionCreated = true;
		JSONObject uiParams = new JSONObject();
		uiParams.put("availtypes", getSelectedMarkerTypes());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ext.id", "ex.eeg");
		params.put("ext.ui", "ExtEegMarker");
		params.put("inPin", "eegmarker");
		params.put("markers", markers);
		params.put("params", uiParams);

		IEvent add = EventManager.getInstance().createEvent(eventAddExtension);
		add.setPayload(params);
		add.setDestination(null,  "ch." + chan + ".gui.handler");
		add.sendAsync();
	}

	/**
	 * Only the first call gets past the procTriggered flag. It then sleeps in 500 ms steps until
	 * base exists, still holding procSync, so concurrent callers block until then. Finally it
	 * sends processing.doStart synchronously with [base, maxProcessingResults].
	 */
	private void triggerProcessing(int maxProcessingResults) {
		synchronized(procSync) {
			if(procTriggered) {
				return;
			} else {
				procTriggered = true;
			}
			while(base == null) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		IEvent eventProcessingDoStart = EventManager.getInstance().createEvent(eventProcessDoStart);
		eventProcessingDoStart.setPayload(new Object[] {base, maxProcessingResults});
		eventProcessingDoStart.setDestination(null, ProcessingHandlerPath);
		eventProcessingDoStart.setPersistent(false);
		eventProcessingDoStart.sendSync();
	}

	private void handleProcessingStart() {
		
	}

	/**
	 * Adopts the markers' meta ticket when it changed, then forwards a progress notice to the
	 * renderer's info path.
	 */
	private void handleProcessingProgress() {
		if(ticketMarker != markers.getTicketMeta()) {
			ticketMarker = markers.getTicketMeta();
			updateRequest();
		}
		IEvent info = man.createEvent(eventProcessProgr);
		info.setDiscardInfo(EventDiscardInfo.Progress);
        info.setDestination(null, "info." + before.getRendererId());
        info.setPersistent(true);
        info.sendAsync();
	}

	/**
	 * Forwards the end of processing to the renderer's info path.
	 */
	private void handleProcessingEnd() {
		IEvent info = man.createEvent(eventProcessProgr);
		info.setDiscardInfo(EventDiscardInfo.End);
        info.setDestination(null, "info." + before.getRendererId());
        info.setPersistent(true);
        info.sendAsync();
	}

	@Override
	public void finish() {
		super.finish();
		if(neuroProv != null) {
			EventManager.getInstance().unregister(neuroProv);
			neuroProv = null;
		}
	}
	
	
	/**
	 * Prefixes messages with the runtime class name, so subclasses log under their own name.
	 */
	private void log(Object o) {
		System.out.println(getClass().getSimpleName() + ": " + o);
	}

}
