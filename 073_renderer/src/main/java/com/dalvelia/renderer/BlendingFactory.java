package com.dalvelia.renderer;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISorting;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * The registered blendings between the key frames of a movie: {@code <blending
 * class="...IBlendingConstr" [order="10"]/>}, asked in order.
 */
public class BlendingFactory {

	public static final String ExtPt = "com.dalvelia.renderer.Blending";

	protected static final BlendingFactory instance = new BlendingFactory();

	public static BlendingFactory getInstance() {
		return instance;
	}

	protected static class BlendingOSGIHandler implements IOSGIHandler<String, OSGISorting<IBlendingConstr>> {
		public OSGISorting<IBlendingConstr> createRuntime(OSGIAccess access) {
			IBlendingConstr constr = (IBlendingConstr) access.createExecutable("class");
			return constr == null ? null : new OSGISorting<IBlendingConstr>(constr, access.getAttribute("order"));
		}

		public String getKey(OSGIAccess access) {
			return access.getAttribute("class");
		}
	}

	protected List<IBlendingConstr> constrs = OSGIFactory.createSortedExtensionsList(ExtPt, new BlendingOSGIHandler());

	/**
	 * @return the first blending for the two key frames, null when there is none
	 */
	public IBlending findBlender(DicomObject prev, DicomObject next) {
		for (int i = 0; i < constrs.size(); i++) {
			if (constrs.get(i).isApplicable(prev, next)) {
				return constrs.get(i).create(prev, next);
			}
		}
		return null;
	}
}
