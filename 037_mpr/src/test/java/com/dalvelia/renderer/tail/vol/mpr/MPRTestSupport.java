package com.dalvelia.renderer.tail.vol.mpr;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.renderer.IRendererDescr;
import com.dalvelia.renderer.RendererFactory;
import com.dalvelia.renderer.base.FrontRenderer;
import com.dalvelia.renderer.vol.VolTestData;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * For the tests of the MPR views: the views of the display sets of a presentation group as the
 * user interface makes them (method "mpr", input pin "vol", the MPR trafos linked), with a gray
 * transfer function, drawn into images.
 */
public class MPRTestSupport {

	public static final int Wi = 128;

	/**
	 * The views (display sets 1, 2, ...) of the orientations (Display Set Patient Orientation,
	 * e.g. {"L", "P"} for axial), linked, sized Wi x Wi and with a gray ramp; run in the session.
	 */
	public static FrontRenderer[] views(List<IInstance> insts, String[]... orientations) {
		return views(container(orientations), new FilteredImageSet(new ImageStack(insts), null, null), orientations);
	}

	/**
	 * The hanging protocol of the views: display sets and their orientations, one navigation group.
	 */
	public static ImageSetContainer container(String[]... orientations) {
		DicomObject hp = new BasicDicomObject();
		DicomElement dss = hp.putSequence(0x00720200);
		int[] nrs = new int[orientations.length];
		for (int i = 0; i < orientations.length; i++) {
			DicomObject ds = dss.addDicomObject(new BasicDicomObject());
			ds.putInt(0x00720202, VR.US, nrs[i] = i + 1);
			ds.putStrings(0x00720700, VR.CS, orientations[i]);
		}
		hp.putSequence(0x00720214).addDicomObject(new BasicDicomObject()).putInts(0x00720218, VR.US, nrs);
		ImageSetContainer cont = new ImageSetContainer();
		cont.setHangingProtocol(hp);
		return cont;
	}

	public static FrontRenderer[] views(ImageSetContainer cont, FilteredImageSet imgSet, String[]... orientations) {
		FrontRenderer[] r = unsized(cont, imgSet, orientations);
		for (int i = 0; i < r.length; i++)
			r[i].setSize(Wi, Wi, null);
		for (int i = 0; i < r.length; i++)
			VolTestData.send(r[i], "tfParams", VolTestData.grayRamp(), EventDiscardInfo.Single);
		return r;
	}

	/**
	 * The linked views, not yet sized and without a transfer function.
	 */
	public static FrontRenderer[] unsized(ImageSetContainer cont, FilteredImageSet imgSet, String[]... orientations) {
		int n = orientations.length;
		int[][] linked = new int[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				linked[i][j] = j + 1;
		Map<String, Object> pgDesc = new HashMap<String, Object>();
		pgDesc.put("linked", linked);
		Object[] linking = { null, new String[] { "vol.mpr.rot", "vol.mpr.trans", "vol.mpr.align", "vol.mpr.scaletofit" },
				new String[n][], null };
		FrontRenderer[] r = new FrontRenderer[n];
		for (int i = 0; i < n; i++)
			r[i] = mpr(imgSet, ds(i + 1, orientations[i]), cont, pgDesc, linking);
		return r;
	}

	/**
	 * An MPR display set.
	 */
	public static DicomObject ds(int dsNr, String[] orientation) {
		DicomObject ds = new BasicDicomObject();
		ds.putInt(0x00720202, VR.US, dsNr);
		ds.putStrings(0x00720700, VR.CS, orientation);
		ds.putString(0x00720510, VR.CS, "MPR");
		return ds;
	}

	/**
	 * The renderer chain of an MPR image box as the user interface makes it.
	 */
	public static FrontRenderer mpr(FilteredImageSet imgSet, DicomObject ds, ImageSetContainer cont,
			Map<String, Object> pgDesc, Object[] linking) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ds", ds);
		params.put("chan", "0");
		params.put("ImageSetContainer", cont);
		// the one renderer of a volume's image box represents its display set
		params.put("represent", true);
		params.put("ImageSet", imgSet);
		params.put("pgDesc", pgDesc);
		params.put("linktrafo", linking);
		params.put("idx", 0);
		IRendererDescr descr = RendererFactory.getInstance().createDescription("gwtk", "progress[mpr]", "vol");
		return (FrontRenderer) descr.createRenderer(null, params,
				new Object[] { Collections.singletonList(imgSet.getInstances()) });
	}

	public static BufferedImage paint(String session, FrontRenderer ren) throws Exception {
		return VolTestData.paint(session, ren, Wi);
	}
}
