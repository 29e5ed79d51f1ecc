/*
 * Merges a newly loaded image set into a display set that is already shown, reusing a renderer
 * wherever the new sorted instance key matches the old one at the current position, and creating a
 * renderer otherwise. addImageBox and addWidget must run before append, because append reads the
 * image set, renderer description, parameters, navigation handler and widget they store.
 * addImageBox also records the transform stack and renderer state of the first renderer flagged
 * represent. createRenderers copies zoom, pan, rotation and transfer function from these onto
 * created renderers only. append then hands the merged list to navigation and widget, sends the
 * init event synchronously to the new renderers, and asks the markup handler to refresh.
 */
package com.dalvelia.ui.pg;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.imgset.RenderableInsts;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererDescr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.Warning;
import com.dalvelia.renderer.state.IRendererState;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.json.JSONUtil;
import com.dalvelia.ui.IIbxWidget;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.navi.NavigationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public class DsAppender {
	protected final static int eventInit = EventManager.getEventId("initRenderer");
	protected final static int eventActionMarkup = EventManager.getEventId("actionMarkup");
	protected DicomObject displaySet;
	protected HashMap<String, Object> dsDescr;
	protected ImageSetContainer imgCont;
	
	protected FilteredImageSet imgSet;
	protected IRendererDescr renDescr;
	protected IIbxWidget ibxWidget;
	protected String renType;
	protected String inPin;
	protected Map<String, Object> params;
	protected NavigationHandler naviHan;
	/**
	 * Renderers currently in the box, kept in the same order as the stored sorted image list so
	 * that index o in one matches index o in the other.
	 */
	protected List<? extends IRenderer> renderer;

	/**
	 * Set only when a represent renderer exists and has a provider; stays null otherwise, and
	 * copyState then skips that part.
	 */
	protected TrafoStack tStackRepr;
	protected IRendererState renStateRepr;

	/**
	 * rendererNew is the whole merged list in the new sort order. rendererCrea holds only the
	 * renderers built during this merge. reSorted is set when a key mismatch forced a new renderer
	 * in the middle.
	 */
	protected static class MergeResult {
		public List<IRenderer> rendererNew;
		public List<IRenderer> rendererCrea;
		boolean reSorted = false;
	}
	
	public DsAppender(DicomObject displaySet, HashMap<String, Object> dsDescr, ImageSetContainer imgCont){
		this.displaySet = displaySet;
		this.dsDescr = dsDescr;
		this.imgCont = imgCont;
	}
	public void addImageBox(FilteredImageSet imgSet, IRendererDescr renDescr, String renType, String inPin, Map<String, Object> params, List<? extends IRenderer> renderer, NavigationHandler naviHan){
		this.imgSet = imgSet;
		this.renDescr = renDescr;
		this.renType = renType;
		this.inPin = inPin;
		// Works on a copy, so the later removals and the "idx" writes don't change the caller's
		// map.
		this.params = new HashMap<String, Object>(params);
		this.renderer = renderer;
		this.naviHan = naviHan;
		
		this.params.remove("represent");
		IRenderer represent = null;
		// The loop condition stops at the first renderer whose isRepresent is true, so a later one
		// is never chosen.
		for (int i = 0; i < renderer.size() && represent == null; i++){
			if (renderer.get(i).isRepresent())
				represent = renderer.get(i);
		}
		if (represent != null){
			ITrafoStackProvider tStackProv = represent.getTrafoStackProvider();
			if (tStackProv != null)
				tStackRepr = tStackProv.getTrafoStack();
			IRendererStateProvider renStateProv = represent.getRendererStateProvider();
			if (renStateProv != null)
				renStateRepr = renStateProv.getRendererState();
		}
	}
	public void addWidget(IWidget ibx){
		if (ibx != null && ibx instanceof IIbxWidget)
			this.ibxWidget = (IIbxWidget)ibx;
	}

	public void append(ImageSetContainer imgSetCont, String chan){
		// tag (0072,0032)
		ImageSet imgSetRawNew = imgSetCont.getImageSet(displaySet.getInt(7471154) - 1);
		FilteredImageSet imgSetNew = imgSetRawNew.getFilteredImageSet(displaySet);
		
		MergeResult mr = createRenderers(imgSet, imgSetNew, renDescr, chan);
		// Null means there are no renderable instances, no stored sorting, or every new key
		// matched, so only the markup refresh is needed.
		if (mr == null) {
			sendRefresh();
			return;
		}
		
		// Only the created renderers receive the represent's state; reused ones keep their own.
		copyState(mr.rendererCrea);
		this.naviHan.setAllRenderers(mr.rendererNew);
		this.ibxWidget.setAllRenderers(mr.rendererNew);
		IEvent init = EventManager.getInstance().createEvent(eventInit);
		init.setPayload(params);
		// The payload is the shared params map, which still holds the "idx" of the last renderer
		// created.
		init.setDestination(EventManager.createEventHandlerProvider(mr.rendererCrea), null);
		init.sendSync();
		sendRefresh();
	}
	protected void sendRefresh(){
		// A refresh is sent only when the descriptor has this id, and the id must be an Integer
		// for the cast to succeed.
		Object demogrId = this.dsDescr.get("demographics.id");
		if (demogrId != null){
			IEvent mod = EventManager.getInstance().createEvent(eventActionMarkup);
			mod.setPayload(new JSONObject().put("payload", new JSONObject().put("id", ((Integer)demogrId).intValue()).put("action", "refresh")));
			mod.setDestination(null, "markup.handler");
			mod.sendSync();
		}
	}

	protected MergeResult createRenderers(FilteredImageSet imgSetOld, FilteredImageSet imgSetNew, IRendererDescr renDescr, String chan){
		List<IInstance> imgsNew = null;
		List<IInstance> supsNew = null;

		RenderableInsts instancesNew = imgSetNew.getRenderableInstances();
		// The old filtered set takes the new content before any early return, so it reflects the
		// new instances even when no merge follows.
		imgSetOld.setContent(imgSetNew.getInstances(), imgSetNew.getSuperimposedInstances(), imgSetNew.getNonPixelInstances());

		List<List<IInstance>> sortedNew = new ArrayList<List<IInstance>>(2);
		// The image list goes first and the superimposed list second, keeping whichever of the two
		// exist.
		if (instancesNew.hasImg())
			sortedNew.add(imgsNew = ImageSet.getSortedInstances(displaySet, instancesNew.getAllImg()));
		if (instancesNew.hasSup())
			sortedNew.add(supsNew = ImageSet.getSortedInstances(displaySet, instancesNew.getAllSup()));
		if (sortedNew.isEmpty())
			return null;
		
		// tag (0072,0202)
		List<List<IInstance>> sortedOld = imgCont.getSorted(displaySet.getInt(7471618));
		if (sortedOld == null)
			return null;
		List<IInstance> imgsOld = sortedOld.get(0);

		MergeResult mr = new MergeResult();		
		// imgsNew is only set when the new set has images; a superimposed-only set merges its
		// superimposed list in that place, as the first sorted list.
		if (imgsNew == null) {
			imgsNew = supsNew;
			supsNew = null;
		}
		mr.rendererNew = new ArrayList<IRenderer>(imgsNew.size());
		mr.rendererCrea = new ArrayList<IRenderer>();

		boolean diff = false;
		boolean modified = false;

		IRenderer ren;
		// n walks the new list and o advances only on a match. For old keys A,B and new keys
		// A,X,B: A reuses renderer 0, X mismatches B and gets a new renderer, then B reuses
		// renderer 1. An old entry passed over in this walk is dropped and not reused.
		for (int n = 0, o = 0; n < imgsNew.size(); n++){
			IInstance imgNew = imgsNew.get(n);
			String keyNew = imgNew.getKey();
			// New entries past the end of the old list set diff but not modified, so a plain
			// append never re-indexes or warns.
			if (o >= imgsOld.size()){
				diff = true;
				params.put("idx", n);
				// The superimposed list is read at the same index n, so it must be at least as
				// long as the image list.
				ren = createRenderer(chan, imgsNew.get(n), supsNew != null ? supsNew.get(n) : null);
				mr.rendererNew.add(ren);
				mr.rendererCrea.add(ren);
			} else {
				IInstance imgOld = imgsOld.get(o);
				String keyOld = imgOld.getKey();
				if (keyNew.equals(keyOld))
					mr.rendererNew.add(renderer.get(o++));
				else {
					diff = true;
					modified = true;
					params.put("idx", (n));
					ren = createRenderer(chan, imgsNew.get(n), supsNew != null ? supsNew.get(n) : null);
					mr.rendererNew.add(ren);
					mr.rendererCrea.add(ren);
					mr.reSorted = true;
				}
			}
		}
		// The stored sorting is replaced even when every key matched and null is returned.
		imgCont.putSorted(displaySet.getInt(7471618), sortedNew);
		// The next append compares against this merged list.
		renderer = mr.rendererNew;

		// Indexes are rewritten only after a mismatch. A warning follows only if some visible
		// renderer ends up at a new position.
		if (modified) {
			boolean posChanged = false;
			IUpstream rn = null;
			for (int i = 0; i < renderer.size(); i++) {
				// The cast requires every renderer in the list to implement IUpstream.
				rn = (IUpstream)renderer.get(i);
				if (rn.isVisible() && rn.getIndex() != i)
					posChanged = true;
				rn.setIndex(i);
			}
			if (posChanged) {
				int dsNr = displaySet.getInt(7471618);
				Warning.showWarning(chan, dsNr, "RendererPositionUpdated", "@RendererPositionUpdated", createAction(chan, dsNr), true);
			}
		}
		// A merge that only reused renderers returns null, so append skips the state copy and
		// init.
		return diff ? mr : null;
	}
	protected IRenderer createRenderer(String chan, IInstance img, IInstance sup){
		// Image first, then superimposed; either may be absent. The list goes to the renderer
		// description as the single construction argument.
		List<IInstance> shuffel = new ArrayList<IInstance>(2);
		if (img != null)
			shuffel.add(img);
		if (sup != null)
			shuffel.add(sup);
		IRenderer renderer = renDescr.createRenderer(null, params, new Object[]{shuffel});
		((IUpstream)renderer).setUpdatePath("ch." +chan+".gui.handler");
		// "fuse" is removed after the first creation, so later renderers in the same merge are
		// built without it.
		params.remove("fuse");
		return renderer;
	}
	protected void copyState(List<IRenderer> rens){
		if (tStackRepr != null) {
			ITrafoView zoom = tStackRepr.createTrafoView("img.zoom");
			ITrafoView pan = tStackRepr.createTrafoView("img.trans");
			ITrafoView rot = tStackRepr.createTrafoView("img.rot");
			IRenderer ren;
			ITrafoView z;
			ITrafoView p;
			ITrafoView r;
			ITrafoStackProvider renProv;
			// The represent stack stays locked while each target stack is locked in turn, so the
			// lock order is always represent first, then target.
			synchronized(tStackRepr) {
				for (int i = 0; i < rens.size(); i++){
					ren = rens.get(i);
					// Each new renderer takes the represent's display width, height and monitor
					// calibration before any transforms are applied.
					ren.setSize(tStackRepr.getDispWidth(), tStackRepr.getDispHeight(), tStackRepr.getMonitorSpaceTrafo().getCalibration());
					if ((renProv = ren.getTrafoStackProvider()) != null) {
						TrafoStack tStack = renProv.getTrafoStack();
						synchronized(tStack) {
							z = tStack.createTrafoView("img.zoom");
							p = tStack.createTrafoView("img.trans");
							r = tStack.createTrafoView("img.rot");
							// A null view means the target stack has no such transform, and that
							// step is skipped.
							if (z != null) z.apply(zoom);
							if (p != null) p.apply(pan);
							if (r != null) r.apply(rot);
						}
					}
				}
			}
		}
		if (renStateRepr != null) {
			JSONObject initialTf = renStateRepr.getInitialTf();
			JSONObject tf = renStateRepr.getTf();
			IRenderer ren;
			IRendererState renState;
			IRendererStateProvider renProv;
			for (int i = 0; i < rens.size(); i++){
				ren = rens.get(i);
				if ((renProv = ren.getRendererStateProvider()) != null) {
					renState = renProv.getRendererState();
					// The transfer function is first set from the represent's initial one, then
					// adjusted by its current one.
					renState.setTf(JSONUtil.clone(initialTf));
					renState.adjustTf(JSONUtil.clone(tf));
				}
			}
		}
	}
	/**
	 * Builds an event-type action aimed at the channel's navigation for this display set; for
	 * example chan "1" and dsNr 3 give destination "ch.1.navi.ds3".
	 */
	protected JSONObject createAction(String chan, int dsNr){
		JSONObject action = new JSONObject();
		action.put("type", "event");
		action.put("close", false);
		action.put("drag", false);
		JSONObject evt = new JSONObject();
		action.put("event", evt);
		evt.put("name", "action.img.navi");
		evt.put("payload", "-100000");
		evt.put("destination", "ch."+chan+".navi.ds"+dsNr);
		return action;
	}
}
