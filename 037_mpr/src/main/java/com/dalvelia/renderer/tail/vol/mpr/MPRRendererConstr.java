/*
 * Builds the init object for an MPR renderer from the request map and the instance list in
 * args[0], then lets a subclass pick the concrete renderer. A fusion transform exchanger is shared
 * through the map's fuse entry: the first renderer created with a map adds a provider's consumer
 * to it, and later renderers reuse that consumer.
 */
package com.dalvelia.renderer.tail.vol.mpr;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.tail.vol.mpr.internal.init.FusionTrafoProvider;
import com.dalvelia.renderer.tail.vol.mpr.internal.init.IFusionTrafoExchanger;
import com.dalvelia.renderer.tail.vol.mpr.internal.init.MPRInit;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public abstract class MPRRendererConstr implements IRendererConstr {

	@Override
	public IRenderer createRenderer(IUpstream pre, Map<String,Object> params, Object... args) {
		IFusionTrafoExchanger exchange = null;
		// Puts the new provider's consumer into the caller's map, so the next renderer built from
		// the same map takes the else branch.
		if (params.get("fuse") == null) {
			exchange = new FusionTrafoProvider();
			params.put("fuse", ((FusionTrafoProvider)exchange).getConsumer());
		} else
			exchange = (IFusionTrafoExchanger)params.get("fuse");
		MPRInit init = new MPRInit(params);
		init.setChannel((String)params.get("chan"));
		init.setFilteredImageSet((FilteredImageSet)params.get("ImageSet"));
		// args must hold at least one element, a list of DicomObject; otherwise the cast or the
		// index fails.
		init.setInstances((List<DicomObject>)args[0]);
		init.setRendererId(pre.getRendererId());
		init.setFusionExchanger(exchange);
		init.setDisplaySet((DicomObject)params.get("ds"));
		// The map must contain an ImageSetContainer, or this line throws a NullPointerException.
		init.setHangingProtocol (((ImageSetContainer)params.get("ImageSetContainer")).getHangingProtocol());
		// Only the presence of the represent key counts; its value is ignored.
		init.setRepresent(params.containsKey("represent"));
		return createRenderer(params, init);
	}

	protected abstract MPRRenderer createRenderer(Map<String, Object> params, MPRInit init);
}
