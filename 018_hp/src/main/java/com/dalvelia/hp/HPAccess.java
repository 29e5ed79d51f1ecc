/*
 * Builds JSON descriptions of the hanging protocols that apply to the studies and series of a
 * DICOM root and can attach a preview thumbnail to each one. The root comes from the constructor
 * or, after initialize has run, from the DataRootListener that initialize registers on the
 * channel's lightweight data destination. getAvailableHPs walks studies and then series, asks
 * HangingProtocolHandler which protocols apply, and hands each one to processHanginProtocol, which
 * adds its description and layout from computeLayout. Previews drive a show, resize and capture
 * sequence of synchronous events. cleanup unregisters the provider that initialize registered.
 */
package com.dalvelia.hp;

import com.dalvelia.data.LoadFinishedCallback;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.hp.internal.DataRootListener;
import com.dalvelia.utils.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

public class HPAccess {

	protected static final int eventInitHPforAcc    = EventManager.getEventId("initHPforAcc");
	protected static final int eventLoadData = EventManager.getEventId("loadData");
	protected static final int eventShowData        = EventManager.getEventId("showData");
	protected static final int eventApplicableHPs   = EventManager.getEventId("applicableHPs");
	protected static final int eventScreenCapture = EventManager.getEventId("screenCapture");
	protected static final int eventRenditionSize = EventManager.getEventId("renditionSize");

	protected IRoot root;

	protected DataRootListener dr;
	protected IEventHandlerProvider<DataRootListener> prov;

	public HPAccess() {
	}
	
	public HPAccess(IRoot root) {
		this.root = root;
	}

	/**
	 * The init event is sent synchronously before the listener is registered, so the channel's HP
	 * handler is set up before any data events can reach the listener.
	 */
	public void initialize(EventManager man, String chan) {
		IEvent init = man.createEvent(eventInitHPforAcc);
		init.setDestination(null, "ch."+chan+".hp.handler");
		init.sendSync();

		dr = new DataRootListener();
		prov = EventManager.createEventHandlerProvider(dr);
		man.register(prov, "ch."+chan+".data.lightweight");			
	}
	
	public JSONObject getAllHPs() {
		JSONObject result = new JSONObject();
		List<DicomObject> allHPs = HangingProtocolHandler.allHPs();
		JSONArray hps = new JSONArray();
		result.put("hps", hps); 
		
		for (int i = 0; i < allHPs.size(); i++)
			hps.put(allHPs.get(i));
			
        return result;
	}

	public JSONObject getAvailableHPs(EventManager man, String chan, String styUidSub, String serUidSub, String hpUserGroup,
			boolean createPreview, boolean renderLeafs) {
		// A root given to the constructor takes precedence; otherwise the listener's root is
		// copied in once and kept for later calls.
		if ((root == null) && (dr != null))
			root = dr.getRoot();

		JSONObject result = new JSONObject();
		if (root == null)
			return result;
		
		Iterator<IStudy> itrSty = root.getStudies();
		for (; itrSty.hasNext();) {
			IStudy sty = itrSty.next();
			String styUid = sty.getDicomObject().getString(Tag.StudyInstanceUID);

			// With no study filter, a preview request without renderLeafs skips every study, so
			// the result stays empty.
			if (	((styUidSub != null)    && (!styUidSub.equals(styUid)))
				||  ((styUidSub == null) && (createPreview) && (!renderLeafs)))
				continue;
				
			Set<String> hpsInUse = new HashSet<String>();			
			Iterator<ISeries> itrSer = sty.getSeries();
			for (; itrSer.hasNext();) {
				ISeries ser = itrSer.next();
				String serUid = ser.getDicomObject().getString(Tag.SeriesInstanceUID);
				// Series without instances are skipped, so they never get a key in the result.
				if (    ((serUidSub != null) && (!serUidSub.equals(serUid)))
					||  ((serUidSub == null) && (createPreview) && (!renderLeafs))
					||  (ser.size() == 0) )
					continue;

				List<DicomObject> applicableHPs = HangingProtocolHandler.applicableHPs(man, ser, hpUserGroup);
				if (applicableHPs.size() > 0) {
					JSONArray hps = new JSONArray();
					// The key is added before any protocol is examined, so a series whose only
					// protocols are skipped below still maps to an empty array.
					result.put(serUid, hps);
					
					for (int i = 0; i < applicableHPs.size(); i++) {
						DicomObject applicableHP = applicableHPs.get(i);
						String hpName = applicableHP.getString(Tag.HangingProtocolName);
						// Protocols named "Mammography" are skipped before their UID is recorded,
						// so they can still be listed at study level.
						if (hpName.equals("Mammography")) {
							continue;
						}
						
						hpsInUse.add(applicableHP.getString(Tag.SOPInstanceUID));
						processHanginProtocol(man, chan, applicableHP, hps, styUid, serUid, createPreview, "SER");
					}
				}
			}

           	// A preview for one chosen series without renderLeafs stops here, leaving only
           	// series-level entries.
           	if (	((serUidSub != null) && createPreview) &&
           			(!renderLeafs) )
           		continue;
 
			List<DicomObject> applicableHPs = HangingProtocolHandler.applicableHPs(man, sty, hpUserGroup);
         	if (applicableHPs.size() > 0) {
				JSONArray hps = new JSONArray();
				boolean containsAtLeastOne = false;
				
				for (int i = 0; i < applicableHPs.size(); i++) {
					DicomObject applicableHP = applicableHPs.get(i);
					// Protocols already listed for a series of this study are left out, and the
					// study key is only written if one remains.
					if (!hpsInUse.contains(applicableHP.getString(Tag.SOPInstanceUID))) {
						processHanginProtocol(man, chan, applicableHP, hps, styUid, null, createPreview, "STY");
						containsAtLeastOne = true;
					}
				}
				
				if (containsAtLeastOne)
					result.put(styUid, hps); 
         	}
		}

        return result;
	}

	protected void processHanginProtocol(EventManager man, String chan, DicomObject applicableHP,
			JSONArray hps, String styUid, String serUid, boolean createPreview, String level) {
		String hpName = applicableHP.getString(Tag.HangingProtocolName);
		String hpDesc = applicableHP.getString(Tag.HangingProtocolDescription);
			
		boolean has3D = false;
		DicomElement dss = applicableHP.get(Tag.DisplaySetsSequence);
		// Both loops run backwards and stop at the first image box whose layout type is
		// "PROCESSED".
		for (int dssCount = dss.countItems(); (dssCount > 0) && (!has3D);) {
			dssCount--;
			DicomElement ibs = dss.getDicomObject(dssCount).get(Tag.ImageBoxesSequence);
			for (int ibxCount = ibs.countItems(); (ibxCount > 0) && (!has3D);) {
				ibxCount--;
				has3D |= "PROCESSED".equals(ibs.getDicomObject(ibxCount).getString(Tag.ImageBoxLayoutType));
			}
		}

		JSONObject hp = new JSONObject();
		hp.put("name",  hpName);
		hp.put("desc",  hpDesc);				
		hp.put("has3D", has3D);
		hp.put("level", level);
		hp.put("numDispSets", dss.countItems());
		hp.put("lytDispSets", computeLayout(dss));
		
		if (styUid != null)
			hp.put("sty", styUid);
		if (serUid != null)
			hp.put("ser", serUid);

		// The entry is added before any preview work, so it stays in the list without a "prev"
		// field if loading or capture does not deliver an image.
		hps.put(hp);					
			
		if (!createPreview)
			return;
		
		// Locking the manager keeps the show, resize and capture events of one preview from
		// interleaving with those of another preview on the same manager.
		synchronized (man) {
				// Send a show event to display the hanging protocol first.
				String payload  = "show=pg&sty="+styUid;
				if (serUid != null)
					payload +=     "&ser="+serUid;
				// For example, study "1.2", no series and protocol "Foo" give
				// "show=pg&sty=1.2&hp=Foo&gui=false".
				payload += 		   "&hp="+hpName+"&gui=false";
				
				IEvent showPreview  = man.createEvent(eventShowData);
				showPreview .setPayload(payload);
				showPreview .setDestination(null, "ch."+chan+".data.handler");
				IResultInfo res = showPreview .sendSync();
				// Wait until the request is fully loaded before capturing the preview.
				LoadFinishedCallback cb = (LoadFinishedCallback) res.get("loadrequesthandler");
				boolean success = cb.loadingFinished();
				if (!success) {
					return;
				}
				
				{
					// The renderer is set to 200 by 200 so the capture below is taken at thumbnail
					// size.
					JSONObject jo = new JSONObject();
					jo.put("w", 200);
					jo.put("h", 200);
					IEvent resize = man.createEvent(eventRenditionSize);
					resize.setPayload(jo);
					resize.setDestination(null, "ren");
					resize.sendSync();
				}
				
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("size", new int[]{200,200});
				params.put("compression", "jpeg");
				params.put("scope", "pg.ds");
				params.put("rendition", null);

				IEvent sc = man.createEvent(eventScreenCapture);
				sc.setDestination(null, "ch."+chan+".gui.handler");
				sc.setPayload(params);
				IResultInfo captures = sc.sendSync();

				// Only the capture under the "ren0" key is used; its "rendition" bytes are
				// Base64-encoded behind a data URL prefix.
				Map<String, Object> rendition = (Map<String, Object>) captures.get("ren0");
				if (rendition != null) {
					byte[] content = (byte[]) rendition.get("rendition");

					String encPreview = new String(Base64.encode("data:image/png;base64,", content, content.length));
					hp.put("prev", encPreview);		
				}
		}
	}

	/**
	 * Returns a JSON string holding one array per display set, each holding one array per image
	 * box with that box's spatial position values in order.
	 */
	protected String computeLayout(DicomElement dss) {
		JSONArray lytDs = new JSONArray();
		
		int dsCount = dss.countItems();
		for (int d = 0; d < dsCount; d++) {
			DicomObject ds = dss.getDicomObject(d);
			
			JSONArray lytIb = new JSONArray();
			DicomElement ibs = ds.get(Tag.ImageBoxesSequence);
			int ibCount = ibs.countItems();
			for (int i = 0; i < ibCount; i++) {
				DicomObject ib = ibs.getDicomObject(i);
				double[] pos = ib.getDoubles(Tag.DisplayEnvironmentSpatialPosition);
				
				JSONArray lytPos = new JSONArray();
				for (int p = 0; p < pos.length; p++)
					lytPos.put(pos[p]);
				lytIb.put(lytPos);
			}
			lytDs.put(lytIb);
		}
		
		return lytDs.toString();
	}

	public void cleanup(EventManager man) {
		man.unregister(prov);
	}

}
