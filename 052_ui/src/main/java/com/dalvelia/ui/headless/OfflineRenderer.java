/*
 * Renders a hanging protocol applied to an image set container into a JPEG data URL without a
 * visible GUI. Each public overload first settles a protocol and a container. One builds a
 * protocol from a new display set, one edits a copy of the container's protocol, and one wraps a
 * single instance and asks a handler for its protocol. All of them end in the protected
 * createBase64, which starts an "OFF" runtime, drives its handlers with synchronous events in a
 * fixed order, captures the display sets and encodes the bytes.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.layout.LayoutUtil;
import com.dalvelia.utils.Base64;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.json.JSONObject;

public class OfflineRenderer {
	protected static final int eventHPOffline = EventManager.getEventId("hp.offline");
	protected static final int eventRenditionSize = EventManager.getEventId("renditionSize");
	protected static final int eventAccessHP = EventManager.getEventId("accessHp");

	public String createBase64(ImageSetContainer cont, ImageSet imgSet, String chan) {
		// The container index counts from zero and the display set takes a number counting from
		// one, so index 0 gives image set number 1.
		int imgSetNr = cont.getImageSetIdx(imgSet.getKey())+1;
		FilteredImageSet fSet = imgSet.getFilteredImageSet(null);
		// dims is 2 when the filtered set holds more than one instance and 1 when it holds one,
		// none or a null list; the same value is passed for both of the last two arguments.
		int dims = fSet.getInstances()!=null && fSet.getInstances().size()>1
				? 2 : 1;
		DicomObject ds = LayoutUtil.createDisplaySet(null,1,imgSetNr,dims,dims);
		return createBase64(LayoutUtil.createHangingProtocol(ds), cont, imgSet, chan);
	}
	
	/**
	 * With no protocol given, the container's protocol is copied and the copy's first display set
	 * is pointed at imgSet's own number; a given protocol is used as it is, and the size is fixed
	 * at 200 by 200.
	 */
	public String createBase64(DicomObject hp, ImageSetContainer cont, ImageSet imgSet, String chan) {
		DicomObject hpMod;
		if (hp==null) {
			hp = cont.getHangingProtocol(); 
			hpMod = new BasicDicomObject();
			hp.copyTo(hpMod);
			int imgSetNr = imgSet.getImageSetNr();
			// display sets sequence, image set number of its first item
			DicomElement dss = hpMod.get(0x00720200);
			dss.getDicomObject(0).putInt(0x00720032, VR.US, imgSetNr);
		} 
		else 
			hpMod = hp;
		return createBase64(hpMod, cont, chan, 200, 200);
	}
		
	/**
	 * Renders one instance at dim by dim inside a container built just for it; with no protocol
	 * given, the one returned by the accessHp handler is copied and edited, so that handler must
	 * put a non-null "hp" into its result.
	 */
	public String createBase64(DicomObject hp, IInstance inst, String chan, int dim) {
		ImageSetContainer cont = createCont(inst);
		DicomObject hpMod;
		if (hp==null) {
			hp = accessHP(inst); 
			hpMod = new BasicDicomObject();
			hp.copyTo(hpMod);
			// The container holds exactly one image set, so its index is taken and shifted to
			// count from one.
			int nr = cont.getImageSetIdx(cont.getImageSet(0).getKey()); 
			DicomElement dss = hpMod.get(0x00720200);
			dss.getDicomObject(0).putInt(0x00720032, VR.US, nr+1);
		} 
		else 
			hpMod = hp;
		return createBase64(hpMod, cont, chan, dim, dim);
	}
	
	/**
	 * The container has one image set, keyed "token", whose single series "ser.1" lists only inst.
	 */
	private ImageSetContainer createCont(IInstance inst) {
		ImageSetContainer cont = new ImageSetContainer();
		cont.addImageSet(new ImageSet("token",Collections.singletonMap(
			"ser.1",Collections.singletonList(inst)),1));
		return cont;
	}
	
	/**
	 * Asks "ch.OFF.hp.handler" synchronously for a protocol, passing the name "One up" and the
	 * instance as a one-element list, and reads it from the result key "hp".
	 */
	private DicomObject accessHP(IInstance inst) {
		IEvent accHP = EventManager.getInstance().createEvent(eventAccessHP);
		accHP.setPayload(new Object[] {"One up",Collections.singletonList(inst)});
		accHP.setDestination(null, "ch.OFF.hp.handler");
		IResultInfo res = accHP.sendSync();
		return (DicomObject)res.get("hp");
	}
	
	@SuppressWarnings("unchecked")
	protected String createBase64(DicomObject hpMod, ImageSetContainer cont, String chan, int w, int h) {
		IGuiRoot guiRoot = LayoutUtil.getGuiRoot(chan);
		String guiHead = guiRoot.getHead();
		
		com.dalvelia.ui.Runtime offRun = new com.dalvelia.ui.Runtime("OFF");
		offRun.init();
		
		// The clone takes the GUI flag and the protocol, so these settings land on contMod and not
		// on the caller's container object.
		ImageSetContainer contMod = cont.clone();
		contMod.setCreateGui(false);
		contMod.setHangingProtocol(hpMod);
		
		IEvent paramsMsk = EventManager.getInstance().createEvent(eventHPOffline);
		paramsMsk.setPayload(contMod);
		paramsMsk.setDestination(null, "ch.OFF.msk.handler");
		paramsMsk.sendSync();

		IWidget wig = offRun.createPresenationGroup(contMod, guiHead, 1);
		wig.start();

		IEvent paramsTf = EventManager.getInstance().createEvent(eventHPOffline);
		paramsTf.setPayload(contMod);
		paramsTf.setDestination(null, "ch.OFF.tf.handler");
		paramsTf.sendSync();

		JSONObject jo = new JSONObject();
		jo.put("w", w);
		jo.put("h", h);

		IEvent resize = EventManager.getInstance().createEvent(eventRenditionSize);
		resize.setPayload(jo);
		// The wildcard reaches the front of every display set on the OFF channel, so all of them
		// render at w by h.
		resize.setDestination(null, "ch.OFF.ds.*.front");
		resize.sendSync();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("size", new int[] { w, h });
		params.put("compression", "jpeg");
		params.put("scope", "pg.ds");
		params.put("rendition", null);

		Map<String, Object> result = wig.screenCapture(params);

		wig.finish();
		byte[] rendition = (byte[])result.get("rendition");
		
		// The prefix names a JPEG data URL, which matches the "jpeg" compression asked of
		// screenCapture.
		return new String(Base64.encode("data:image/jpeg;base64,", rendition, rendition.length));
	}
}
