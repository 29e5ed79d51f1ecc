package com.dalvelia.renderer;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.osgi.OSGISorting;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * The registered image set processors: {@code <processor class="...IImageSetProcessor"
 * [order="10"]/>}, run in order.
 */
public class ImageSetProcessors {

	public static final String ExtPt = "com.dalvelia.renderer.ImageSetProcessor";

	protected static class ProcessorOSGIHandler implements IOSGIHandler<String, OSGISorting<IImageSetProcessor>> {
		public OSGISorting<IImageSetProcessor> createRuntime(OSGIAccess access) {
			IImageSetProcessor proc = (IImageSetProcessor) access.createExecutable("class");
			return proc == null ? null : new OSGISorting<IImageSetProcessor>(proc, access.getAttribute("order"));
		}

		public String getKey(OSGIAccess access) {
			return access.getAttribute("class");
		}
	}

	protected static List<IImageSetProcessor> processors;

	protected static synchronized List<IImageSetProcessor> getProcessors() {
		if (processors == null) {
			processors = OSGIFactory.createSortedExtensionsList(ExtPt, new ProcessorOSGIHandler());
		}
		return processors;
	}

	public void resetRenderers(FilteredImageSet imgSet, DicomObject dispSet, String chan) {
		List<IImageSetProcessor> procs = getProcessors();
		for (int i = 0; i < procs.size(); i++) {
			procs.get(i).reset(imgSet, dispSet, chan);
		}
	}

	public void processRenderers(ImageSetContainer imgSetCont, List<? extends IRenderer> renderer, FilteredImageSet imgSet,
			DicomObject dispSet, String chan) {
		List<IImageSetProcessor> procs = getProcessors();
		for (int i = 0; i < procs.size(); i++) {
			procs.get(i).process(imgSetCont, renderer, imgSet, dispSet, chan);
		}
	}
}
