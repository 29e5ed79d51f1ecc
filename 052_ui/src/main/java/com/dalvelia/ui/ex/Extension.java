/*
 * Builds the two widget descriptions for an extension view, a frame carrying a NavigationHandler
 * and a renderer tile, both tied to the fixed display set number 30000. It first fills the
 * caller's params map with a DICOM object holding that number, index 0, the channel and a
 * represent flag. It then asks RendererFactory for a "single" renderer description for the input
 * pin and creates the renderer from the same map. If no description exists, it returns an empty
 * list.
 */
package com.dalvelia.ui.ex;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererDescr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.navi.NavigationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.json.JSONObject;

public class Extension
{
	/**
	 * This is a mutable holder shared with the caller, and createWidgetDescr hands out updateIndex
	 * and then advances it by one.
	 */
	public static class ExtensionParams
	{
		public int updateIndex;
	}

	/**
	 * The dataset, the NavigationHandler and both widgets use this one number, so they all address
	 * the same display set.
	 */
	protected static final int specialDsNr = 30000;
	protected Map<String, Object> params;

	public Extension(Map<String, Object> params)
	{
		this.params = params;
	}

	public List<WidgetDescr> createWidgetDescr(ExtensionParams extParams, String chan, String guiHead)
	{
		String extId = (String)params.get("ext.id");
		String extUi = (String)params.get("ext.ui");
		IInstance inst = (IInstance)params.get("inst");
		DicomObject ds = new BasicDicomObject();
		// (0072,0202) Display Set Number
		ds.putInt(0x00720202, VR.US, specialDsNr);
		// These entries are written into the caller's map and stay there after the method returns.
		params.put("ds", ds);
		params.put("idx", 0);
		params.put("chan", chan);
		String inPin = (String)params.get("inPin");
		if(inPin == null)
			inPin = com.dalvelia.ui.Runtime.resolveInPin(inst);
		params.put("represent", true);
		IRendererDescr descr = RendererFactory.getInstance().createDescription(guiHead, "single", inPin);
		if(descr == null)
			return Collections.emptyList();
		IRenderer renderer = descr.createRenderer(null, params, new Object[]{Collections.<IInstance> emptyList()});
		((IUpstream)renderer).setUpdatePath("ch." + chan + ".gui.handler");
		NavigationHandler naviHan = new NavigationHandler(
			extParams.updateIndex, specialDsNr, Collections.singletonList(renderer), chan, 1, 1, true);
		naviHan.setRenderer(renderer, 0);
		WidgetDescr frameDesc = new WidgetDescr(extUi);
		frameDesc.put("id", extId);
		frameDesc.put("chan", chan);
		frameDesc.put("dsNr", specialDsNr);
		frameDesc.put("naviHan", naviHan);
		String name = descr.getUI();
		if(name == null)
			name = "ImageBoxTile";
		WidgetDescr rendererDesc = new WidgetDescr(name);
		rendererDesc.put("renderer", renderer);
		// Post-increment: with updateIndex 4 this widget gets 4 and the caller's holder is left at
		// 5.
		rendererDesc.put("updateIdx", extParams.updateIndex++);
		rendererDesc.put("tileIdx", 0);
		rendererDesc.put("dsNr", specialDsNr);
		rendererDesc.put("chan", chan);
		JSONObject uiParams = (JSONObject)params.get("params");
		if(uiParams != null)
			rendererDesc.put("params", uiParams.toString());
		List<WidgetDescr> descrs = new ArrayList<>(2);
		// The frame description comes first and the renderer tile second.
		descrs.add(frameDesc);
		descrs.add(rendererDesc);
		return descrs;
	}
}
