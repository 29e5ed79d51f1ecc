package com.dalvelia.renderer.resampler;

import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISorting;
import com.dalvelia.renderer.IResampler;
import com.dalvelia.renderer.IResamplerConstr;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered resamplers by kind of renderer: {@code <resampler type="img"
 * class="...IResamplerConstr" [order="10"]/>}, asked in order.
 */
public class ResamplerFactory {

	public static final String ExtPt = "com.dalvelia.renderer.Resampler";

	protected static final ResamplerFactory instance = new ResamplerFactory();

	public static ResamplerFactory getInstance() {
		return instance;
	}

	protected static class Entry {
		protected String type;
		protected IResamplerConstr constr;
	}

	protected static class ResamplerOSGIHandler implements IOSGIHandler<String, OSGISorting<Entry>> {
		public OSGISorting<Entry> createRuntime(OSGIAccess access) {
			Entry e = new Entry();
			e.type = access.getAttribute("type");
			e.constr = (IResamplerConstr) access.createExecutable("class");
			return e.constr == null ? null : new OSGISorting<Entry>(e, access.getAttribute("order"));
		}

		public String getKey(OSGIAccess access) {
			return access.getAttribute("class");
		}
	}

	protected List<Entry> constrs = new ArrayList<Entry>(
			OSGIFactory.createSortedExtensionsList(ExtPt, new ResamplerOSGIHandler()));

	/**
	 * @return the first resampler of the type that takes the pixels, null when none does
	 */
	public IResampler createResampler(String type, IPixelContainer cont) {
		for (int i = 0; i < constrs.size(); i++) {
			Entry e = constrs.get(i);
			if (type.equals(e.type)) {
				IResampler res = e.constr.create(cont);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}
}
