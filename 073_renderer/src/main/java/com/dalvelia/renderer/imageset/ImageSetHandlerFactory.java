package com.dalvelia.renderer.imageset;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISorting;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.IImageSetHandlerConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered image set handlers: {@code <handler class="...IImageSetHandlerConstr"
 * [order="10"]/>}, asked in order.
 */
public class ImageSetHandlerFactory {

	public static final String ExtPt = "com.dalvelia.renderer.ImageSetHandler";

	protected static final ImageSetHandlerFactory instance = new ImageSetHandlerFactory();

	public static ImageSetHandlerFactory getInstance() {
		return instance;
	}

	protected static class ConstrOSGIHandler implements IOSGIHandler<String, OSGISorting<IImageSetHandlerConstr>> {
		public OSGISorting<IImageSetHandlerConstr> createRuntime(OSGIAccess access) {
			IImageSetHandlerConstr constr = (IImageSetHandlerConstr) access.createExecutable("class");
			return constr == null ? null : new OSGISorting<IImageSetHandlerConstr>(constr, access.getAttribute("order"));
		}

		public String getKey(OSGIAccess access) {
			return access.getAttribute("class");
		}
	}

	protected List<IImageSetHandlerConstr> constrs = OSGIFactory.createSortedExtensionsList(ExtPt, new ConstrOSGIHandler());

	/**
	 * @return the handlers the renderer needs
	 */
	public List<IImageSetHandler> createHandlers(FilteredImageSet imgSet, TrafoStack tStack, IRenderer renderer, String chan) {
		List<IImageSetHandler> hans = new ArrayList<IImageSetHandler>();
		for (int i = 0; i < constrs.size(); i++) {
			IImageSetHandler han = constrs.get(i).createHandler(imgSet, tStack, renderer, chan);
			if (han != null) {
				hans.add(han);
			}
		}
		return hans;
	}

	/**
	 * @return the handler named id, null when no constructor knows it
	 */
	public IImageSetHandler createHandler(String id, IRenderer renderer, Object[] params) {
		for (int i = 0; i < constrs.size(); i++) {
			IImageSetHandler han = constrs.get(i).createHandler(id, renderer, params);
			if (han != null) {
				return han;
			}
		}
		return null;
	}
}
