/*
 * Sits between one upstream renderer and a list of child renderers and combines the children into
 * one picture. Size, state, visibility and quality changes are passed on to every child, while
 * index, channel, display set, dimensions and memory pool are read from the single upstream. Once
 * set() receives the upstream, the instance registers for events on back paths built from it.
 * handleEvent then routes each event to one, some or all children, depending on its id, a .fuse
 * path suffix and the current Scope. paint() sums the children's state tickets and calls the
 * subclass's convert only when that sum has changed, otherwise convertCached.
 */
package com.dalvelia.renderer.mid.fusion;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.extractor.DicomExtractor;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.ICaptureable;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.mem.bi.BIPool;
import com.dalvelia.renderer.mid.fusion.internal.SecondaryCapture;
import com.dalvelia.renderer.mid.fusion.internal.SplitSecondaryRecapture;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FusionRenderer merges two IRenderer instances into one result.
 * 
 * 
 */
public abstract class FusionRenderer implements IUpstream, IDownstream, ICaptureable {

	/**
	 * Event ids are looked up once by name when the class loads, and handleEvent compares them by
	 * value.
	 */
	protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
	protected static final int eventParamsTF = EventManager.getEventId("tfParams");
	protected static final int eventActionWindowLevel = EventManager.getEventId("action.windowlevel");
	protected static final int eventContextMenu = EventManager.getEventId("contextMenu");
	protected static final int eventFusionScope = EventManager.getEventId("fusion.scope");
	protected static final int eventContentDrop = EventManager.getEventId("contentDrop");
	protected static final int eventMarkupsChanged = EventManager.getEventId("markupsChanged");
	protected static final int eventMarkupBLCreation = EventManager.getEventId("markup.basic.line");
	protected static final int eventHandlesTF = EventManager.getEventId("tfHandles");

	protected IEventHandlerProvider<FusionRenderer> prov; 
	protected EventManager man = EventManager.getInstance();

	protected boolean represent = false;
	protected IUpstream before;
	protected List<IDownstream> next = new ArrayList<IDownstream>();
	protected String rendererId;
	protected List<IInstance> nonPixelInstances;
	protected int wi, hi;
	protected BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	/**
	 * -1 means nothing has been converted yet; a valid ticket sum is never negative, so the first
	 * successful paint converts.
	 */
	protected int ticketRendered = -1;
	protected RenderingContent lastRendition;
	protected InteractionHandlerManager ihMan = new InteractionHandlerManager();
	/**
	 * Starts as Superimposed, so transfer-function edits first go to the children from index 1 on.
	 */
	protected Scope scope = Scope.Superimposed;

	/**
	 * The represent flag is on whenever the key is present, whatever its value. The non-pixel
	 * instances come from params directly or, if absent, from the ImageSet entry, so params must
	 * hold one of the two.
	 */
	public FusionRenderer(String rendererId, Map<String, Object> params) {
		this.rendererId = rendererId;
		represent = params.containsKey("represent");
		nonPixelInstances = (List<IInstance>)params.get("nonPixelInstances");
		if( nonPixelInstances == null ) {
		FilteredImageSet filIs = (FilteredImageSet)params.get("ImageSet");
		nonPixelInstances = filIs.getNonPixelInstances();
		}
	}

	@Override
	public ILoadCompletedSync setState(int newState) {
		// Collects one sync per child so the caller can wait on all of them through one object;
		// with no children there is nothing to wait for.
		CombinedCompletedSync comb = new CombinedCompletedSync();
		for( int i=0; i<next.size(); i++ ) {
			comb.add(next.get(i).setState(newState));
		}
		return comb;
	}

	@Override
	public void paint(RenderingContent renContent) {
		// Nothing is drawn until setSize has given a non-zero width and height.
		if( wi==0 || hi==0 ) {
			return;
		}
		// The buffer starts as 1x1 and is recreated through the subclass only when the size
		// changes, so its pixel type is the subclass's choice.
		if( (img.getWidth() != wi) || (img.getHeight()!=hi) ) {
			img = createBufferedImage(wi,hi);
		}
		// A negative ticket means some child is not ready; paint returns without touching
		// ticketRendered, so the next paint tries again.
		int ticketPixState = getStatePixTicket();
		if( ticketPixState < 0 ) {
			return;
		}
		int ticketMetaState = getStateMetaTicket();
		if( ticketMetaState < 0 ) {
			return;
		}
		// The sum works as a version, e.g. pix 7 plus meta 3 gives 10; if the last full conversion
		// was also at 10, the cached path is taken.
		int ticketState = ticketPixState+ticketMetaState;
		if( ticketRendered == ticketState ) {
			convertCached(img,renContent);
		}else {
			convert(img,renContent);
			// Records the version and the content just produced, which convertCached in a subclass
			// may copy from.
			ticketRendered = ticketState;
			lastRendition = renContent;
		}
	}
	
	@Override
	public void finish() {
		// Unregisters before finishing the children so no further events reach them, then drops
		// them from the list.
		man.unregister(prov);
		for( int i=0; i<next.size(); i++ ) {
			next.get(i).finish();
		}
		next.clear();
	}

	@Override
	public String getRendererId() {
		return rendererId;
	}

	/**
	 * This and the other getters that read before need set() to have been called first; unlike
	 * updateRequest, they do not check for null.
	 */
	@Override
	public void setIndex(int idx) {
		before.setIndex(idx);
	}

	@Override
	public int getIndex() {
		return before.getIndex();
	}

	@Override
	public int getDisplaySetNr() {
		return before.getDisplaySetNr();
	}	

	@Override
	public String getChannel() {
		return before.getChannel();
	}

	@Override
	public void setSize(int width, int height, JSONObject info) {
		wi= width;
		hi = height;
		for( int i=0; i<next.size(); i++ ) {
			next.get(i).setSize(width,height, info);
		}
	}

	@Override
	public int getWidth() {
		return before.getWidth();
	}

	@Override
	public int getHeight() {
		return before.getHeight();
	}

	@Override
	public BIPool getMemPool() {
		return before.getMemPool();
	}

	/**
	 * Children keep insertion order, and index 0 is the base: scope handling, markup routing and
	 * getTrafoStackProvider all single it out.
	 */
	public void add(IDownstream next) {
		this.next.add(next);
	}

	@Override
	public void updateRequest() {
		if( before != null ) {
			before.updateRequest();
		}
	}

	@Override
	public void updateRequest(EventDiscardInfo disc) {
		if( before != null ) {
			before.updateRequest(disc);
		}
	}

	@Override
	public void setUpdatePath(String path) {
		before.setUpdatePath(path);
	}

	@Override
	public void incQualityTicket() {
		for( int i=0; i<next.size(); i++ ) {
			next.get(i).incQualityTicket();
		}
	}

	@Override
	public void setVisible(boolean visible) {
		for( int i=0; i<next.size(); i++ ) {
			next.get(i).setVisible(visible);
		}
	}

	@Override
	public boolean isVisible() {
		return before.isVisible();
	}

	public IFrameable createFrameable(int width, int height) {
		return null;
	}

	/**
	 * Child 0 keeps the params it was given; each later child gets its own non-pixel list, built
	 * for its index.
	 */
	public void processChildrenParams(int idx, Map<String, Object> params, Object ... args) {
		if( nonPixelInstances == null ) {
			return;
		}
		if( idx == 0 ) {
			return;
		}
		List<IInstance> subNonPixelInstances = getSubNonPixelData(idx);
		if( subNonPixelInstances == null ) {
			return;
		}
		params.put("nonPixelInstances", subNonPixelInstances);
	}

	/**
	 * Instances of either listed SOP class are split for the given index; if split returns the
	 * same object the instance is kept, otherwise every instance DataBuilder creates from the
	 * split part is added. All other instances pass through unchanged, and source order is kept.
	 */
	protected List<IInstance> getSubNonPixelData(int idx) {
		List<IInstance> subs = new ArrayList<IInstance>(nonPixelInstances.size());
		for( int i=0; i<nonPixelInstances.size(); i++ ) {
			IInstance nonPixIns = nonPixelInstances.get(i);
			DicomObject nonPixDcm = nonPixIns.getDicomObject();
			String sopClass = nonPixDcm.getString(Tag.SOPClassUID);
			if ( ("1.3.6.1.4.1.40771.1002".equals(sopClass)) || ("1.2.840.10008.5.1.4.1.1.7".equals(sopClass)) ) {
				DicomObject sub = SplitSecondaryRecapture.split(nonPixDcm, idx);
				if( sub == nonPixDcm ) {
					subs.add(nonPixIns);
				}else {
					subs.addAll(DataBuilder.createIInstance(sub));
				}
			}else {
				subs.add(nonPixIns);
			}
		}
		return subs;
	}

	/**
	 * Only the first call registers, so later calls replace before but keep the paths of the first
	 * upstream. For example, channel a and display set 2 give the path ch.a.ds.2.back.
	 */
	public void set(IUpstream before) {
		
		this.before = before;
		
		if (prov == null) {
			prov = EventManager.createEventHandlerProvider(this);

			Set<String> paths = new HashSet<String>();
			paths.add(before.getRendererId() + ".back");
			paths.add("ch." + before.getChannel() + ".ds." + before.getDisplaySetNr() + ".back");
			if (represent) {
				paths.add("ch." + before.getChannel() + ".represent.ds." + before.getDisplaySetNr() + ".back");
			}

			man.register(prov, paths);
		}
	}

	/**
	 * merges update pix ticket from all sub renderers
	 * 
	 */
	@Override
	public int getUpdatePixTicket() {
		// Children's tickets are added up, but any negative ticket makes the result -1; with no
		// children it is 0. The three merge methods below follow the same rule.
		int ticket = 0;
		for( int i=0; i<next.size(); i++ ) {
			int t = next.get(i).getUpdatePixTicket();
			if( t < 0 ) {
				return -1;
			}
			ticket += t;
		}
		return ticket;
	}

	/**
	 * merges update meta ticket from all sub renderers
	 * 
	 */
	@Override
	public int getUpdateMetaTicket() {
		int ticket = 0;
		for( int i=0; i<next.size(); i++ ) {
			int t = next.get(i).getUpdateMetaTicket();
			if( t < 0 ) {
				return -1;
			}
			ticket += t;
		}
		return ticket;
	}

	/**
	 * merges state pix ticket from all sub renderers
	 * 
	 */
	@Override
	public int getStatePixTicket() {
		int ticket = 0;
		for( int i=0; i<next.size(); i++ ) {
			int t = next.get(i).getStatePixTicket();
			if( t < 0 ) {
				return -1;
			}
			ticket += t;
		}
		return ticket;
	}

	/**
	 * merges state meta ticket from all sub renderers
	 * 
	 */
	@Override
	public int getStateMetaTicket() {
		int ticket = 0;
		for( int i=0; i<next.size(); i++ ) {
			int t = next.get(i).getStateMetaTicket();
			if( t < 0 ) {
				return -1;
			}
			ticket += t;
		}
		return ticket;
	}

	public boolean isRepresent() {
		return represent;
	}

	@Override
	public ITrafoStackProvider getTrafoStackProvider() {
		// The transform stack is always that of child 0; with no children this throws
		// IndexOutOfBoundsException.
		return next.get(0).getTrafoStackProvider();
	}

	/**
	 * creates a BufferedImage for usage inside renderer.<br>
	 */
	public abstract BufferedImage createBufferedImage(int width, int height);

	protected abstract void convert(BufferedImage img, RenderingContent renContent);

	protected abstract void convertCached(BufferedImage img, RenderingContent renContent);
	
	// ----- event handling -----

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// The payload Super selects Superimposed, Both selects Both and any other string selects
		// Base. On a real change, the transfer function of the first edited child is sent to this
		// channel's tf presets, with vo holding that child's index.
		if( event.getEventId() == eventFusionScope ) {
			String sc = (String)event.getPayload();
			Scope newScope = null;
			if( sc.equals("Super") ) {
				newScope = Scope.Superimposed;
			}else if( sc.equals("Both")  ) {
				newScope = Scope.Both;
			}else {
				newScope = Scope.Base;
			}
			if( scope != newScope ) {
				List<IDownstream> downs = next;
				if( downs == null ) {
					return;
				}
				JSONObject tfToSend = new JSONObject();
				switch( newScope ) {
				case Base:
					tfToSend.put("vo", 0);
					tfToSend.put("ha", ((IRendererStateProvider)downs.get(0)).getRendererState().getTf());
					break;
				case Superimposed:
					// Superimposed needs a second child; without one the event is dropped and the
					// scope stays unchanged.
					if( downs.size() < 2 ) {
						return;
					}
					tfToSend.put("vo", 1);
					tfToSend.put("ha", ((IRendererStateProvider)downs.get(1)).getRendererState().getTf());
					break;
				// With no break, Both runs into the empty default, so it sends child 0's transfer
				// function just as Base does.
				case Both:
					tfToSend.put("vo", 0);
					tfToSend.put("ha", ((IRendererStateProvider)downs.get(0)).getRendererState().getTf());
				default:
				}
				IEvent handlesUpdate = EventManager.getInstance().createEvent(eventHandlesTF);
				handlesUpdate.setPayload(tfToSend);
				handlesUpdate.setDestination(null, "ch."+getChannel()+".tf.display.presets");
				handlesUpdate.setDiscardInfo(EventDiscardInfo.Progress);
				handlesUpdate.sendAsync();
			}
			// Also reached when the scope is unchanged, in which case nothing is sent.
			scope = newScope;
			return;
		}
		String path = event.getPath();
		// A path with .fuse after its first character addresses one child, e.g. view.fuse1: the
		// text after the five characters of .fuse is 1, so only child 1 receives the event.
		// Targets past the last child are dropped, and a non-numeric suffix makes parseInt throw.
		int idx = path==null?-1:path.indexOf(".fuse");
		if( idx>0 ) {
			int target = Integer.parseInt(path.substring(idx+5));
			if( target < next.size() ) {
				next.get(target).handleEvent(event, undo, result);
			}
			return;
		}
		// The capture is returned under ren0; a failure is only printed, so the event still
		// completes.
		if (event.getEventId() == eventSecondaryCapture) {
			try {
				Map<String, Object> sc = doSecondaryCapture((Map<String, Object>)event.getPayload());
				if( result != null ) {
					result.put("ren0", sc);
				}
			} catch (Exception e) {
				System.out.println("{" + EventManager.getInstance().getSessionId() +"} No Secondary capture possible (FusionRenderer): " + e.getMessage());
				e.printStackTrace();
			}
			return;
		}
		// The scope picks the receiving children: Base sends to child 0 only, Superimposed to
		// children 1 to the end, and Both to all of them.
		if( (event.getEventId() == eventParamsTF) || (event.getEventId() == eventActionWindowLevel) ) {
			List<IDownstream> downs = next;
			if( downs == null ) {
				return;
			}
			int from=0;
			int to = 0;
			switch( scope ) {
			case Base:
				from=0; to = 1;
				break;
			case Superimposed:
				from=1; to = downs.size();
				break;
			case Both:
				from=0; to = downs.size();
			default:
			}
			for( int i=from; i<to; i++ ) {
				downs.get(i).handleEvent(event, undo, result);
			}
			return;
		}
		// The upload is extracted once, and each child gets its own event carrying the part split
		// for its index.
		if (event.getEventId() == eventContentDrop) {
			DicomObject presentationState = DicomExtractor.extractFromUpload((String)event.getPayload());
			List<IDownstream> downs = next;
			if( downs == null ) {
				return;
			}
			for( int i=0; i<downs.size(); i++ ) {
				IEvent sub = man.createEvent(eventContentDrop);
				sub.setPayload(SplitSecondaryRecapture.split(presentationState, i));
				downs.get(i).handleEvent(sub, undo, result);
			}
			return;
		}
		// Markup events reach child 0 only.
		if( (event.getEventId() == eventMarkupsChanged) || (event.getEventId() == eventMarkupBLCreation) ) {
			List<IDownstream> downs = next;
			if( downs == null ) {
				return;
			}
			downs.get(0).handleEvent(event, undo, result);
			return;
		}

		// All other events go to every child in order; the context menu is filled only afterwards,
		// because the fusion buttons are appended to the TransferFunction section the children
		// produce.
		List<IDownstream> downs = next;
		if( downs == null ) {
			return;
		}
		for( int i=0; i<downs.size(); i++ ) {
			downs.get(i).handleEvent(event, undo, result);
		}
		if (event.getEventId() == eventContextMenu) {
			ContextMenuInfo menInfo = (ContextMenuInfo) event.getPayload();
			fillContextMenu(result, menInfo);
		}
	}

	/**
	 * adds the fusion buttons to the transfer function section of the
	 * context menu.<br>
	 */
	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {
		// If no child produced a TransferFunction section, no buttons are added.
		JSONObject tfSection = (JSONObject) result.get("TransferFunction");
		if( tfSection == null ) {
			return;
		}
		JSONArray tfBtns = tfSection.getJSONArray("btns");
		JSONArray fusionBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, "fuse","Fusion", man.getSessionId());
		for (int i = 0; i < fusionBtns.length(); i++) {
			JSONObject fusionBtn = fusionBtns.getJSONObject(i);
			// Each fusion button is placed at top and appended after the existing buttons.
			fusionBtn.put("loc", "top");
			tfBtns.put(tfBtns.length(), fusionBtn);
		}
	}

	/**
	 * 
	 * creates a secondary capture of the sub renderers. Uses jpeg compression
	 * if none is given.<br>
	 * 
	 */
	@Override
	public Map<String, Object> doSecondaryCapture(Map<String, Object> params) throws Exception {
		// The caller's params map is changed in place.
		if( params.get("compression") == null ) {
			params.put("compression","jpeg");
		}
		// SecondaryCapture receives this renderer together with the live child list.
		SecondaryCapture sc = new SecondaryCapture(this,next);
		return sc.capture(params);
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}
	
	/**
	 * Waits on every collected sync, even after one returns false, and returns true only if all of
	 * them did.
	 */
	protected static class CombinedCompletedSync implements ILoadCompletedSync{

		List<ILoadCompletedSync> syncs = new ArrayList<ILoadCompletedSync>();
		
		public void add(ILoadCompletedSync sync) {
			syncs.add(sync);
		}
		
		@Override
		public boolean waitForCompletion() {
			boolean ret = true;
			for( int i=0; i<syncs.size(); i++) {
				ret &= syncs.get(i).waitForCompletion();
			}
			return ret;
		}
		
	}
	
	/**
	 * Chooses which children receive transfer-function and window-level edits.
	 */
	public enum Scope {
		Base,
		Superimposed,
		Both;
	}

}
