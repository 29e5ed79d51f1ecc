// Stand-in for the outside volume rendering server (renderer.volshop.url), rendering in process.
package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.Frameable;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.ImageSetHandlers;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.NothingToLoadSync;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.sc.PixelSecondaryCapture;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.img.trafo.orientation.Orientation;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.lut.LazyLut;
import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.trafo.TrafoGeometry;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.cropping.CroppingBox;
import com.dalvelia.renderer.vol.patientspace.VolumePatientSpaceInfo;
import com.dalvelia.renderer.vol.trafo.rot.ObjectSpaceRotation;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;
import org.json.JSONObject;

/**
 * The volume rendering (method "dvr"): each display pixel shows the highest value on its ray along
 * the view direction through the cropping box of the volume (maximum intensity projection), through
 * the lookup table of the transfer function; rays that miss the box show the background. The
 * markups of its image set (e.g. the profiling markup of a slave) are drawn over it.
 */
public class MIPRenderer extends VolumeRenderer<RendererStateVolume> {

	protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");

	/**
	 * the volume stack, display side first: the data oriented and scaled to millimetres, fitted
	 * and centred, zoomed, rotated about the display centre, panned, its centre at depth 0
	 */
	protected static final String[] Trafos = { "vol.orientation", "vol.rescale", "vol.scaletofit", "vol.center",
			"img.zoom", "vol.rot", "img.trans", "vol.proj" };

	protected static final int[] Identity = new int[LookupTable.Size];
	static {
		for (int i = 0; i < Identity.length; i++) {
			Identity[i] = i;
		}
	}

	protected LazyLut lazyLookupTable;
	protected boolean ready;
	protected int wi;
	protected int hi;
	protected int bgnd = 0xff000000;
	/** counts the changes of the cropping box */
	protected int ticketCrop;
	/** counts the changes of the background */
	protected int ticketBgnd;

	/**
	 * Highest value of a ray.
	 */
	protected static class MaxStop implements ILineIterator.IStopCriteria {
		protected int max = -1;
		protected int length;

		public boolean initial(int cnt, int n) {
			return stop(n);
		}

		public boolean stop(int val) {
			if (val > max) {
				max = val;
			}
			return false;
		}

		public int getMaxLength() {
			return length;
		}
	}

	/**
	 * @param params of the image box: "ds" may give the view (Display Set Patient Orientation)
	 */
	public MIPRenderer(Map<String, Object> params, List<IInstance> insts) {
		super(params, new RendererStateVolume());
		man = EventManager.getInstance();
		vol = VolumeChecker.accessVolume(insts);
		tStack = TrafoFactory.getInstance().createCustomTrafo(
				PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(new VolumePatientSpaceInfo(vol)),
				new LocalSpaceTrafo(), Trafos, TrafoGeometry.Volumetric, null);
		state.setTrafoStack(tStack);
		hans = new ImageSetHandlers((FilteredImageSet) params.get("ImageSet"), tStack, this, (String) params.get("chan"));
		DicomObject ds = (DicomObject) params.get("ds");
		Orientation orientation = (Orientation) tStack.createTrafoView("vol.orientation");
		if (orientation != null && ds != null) {
			orientation.setOrientation(ds.getStrings(Tag.DisplaySetPatientOrientation));
		}
		lazyLookupTable = new LazyLut(vol, params);
	}

	/**
	 * The pixels of the instances are asked for once; waits until the volume is filled.
	 */
	protected synchronized boolean load() {
		if (!ready) {
			vol.fetchVolume(man);
			vol.fillVolume(man);
			ready = new VolumeChecker(vol).waitForReady();
		}
		return ready;
	}

	public ILoadCompletedSync setState(int newState) {
		if (newState != 1 || ready) {
			return NothingToLoadSync.getInstance();
		}
		return new ILoadCompletedSync() {
			public boolean waitForCompletion() {
				return load();
			}
		};
	}

	public void setSize(int width, int height, JSONObject info) {
		wi = width;
		hi = height;
		tStack.getMonitorSpaceTrafo().calibrate(info);
		tStack.resizeDisplay(width, height);
		updateRequest();
	}

	/**
	 * Takes the transfer function into the lookup table; without scope its positions refer to the
	 * value range of the volume.
	 */
	public void updateTF(JSONObject tf) {
		if (lazyLookupTable.applyVolumeTF(tf, vol.getValueTrafo())) {
			updateRequest();
		}
	}

	public void updateCroppingBox(CroppingBox croppingBox) {
		ticketCrop++;
		updateRequest();
	}

	/**
	 * Changes with the view, the transfer function, the cropping box and the background, so the
	 * client asks for a new rendition after each of them.
	 */
	@Override
	public int getStatePixBTicket() {
		if (lazyLookupTable == null || lazyLookupTable.getStateTicket() < 0 || tStack.getPixelTicket() < 0) {
			return -1;
		}
		return super.getStatePixBTicket() + tStack.getPixelTicket() + lazyLookupTable.getStateTicket() + ticketCrop + ticketBgnd;
	}

	public void setBackground(int argbVal) {
		bgnd = 0xff000000 | argbVal;
		ticketBgnd++;
	}

	public void invertBackground() {
		bgnd = 0xff000000 | ~bgnd;
		ticketBgnd++;
	}

	public void paint(RenderingContent renContent) {
		if (wi == 0 || hi == 0 || !load()) {
			return;
		}
		checkTransferFunction();
		LookupTable lut = lazyLookupTable.accessLut();
		Matrix4d di2da = tStack.getDisplayToData();
		if (lut == null || di2da == null) {
			return;
		}
		if (renContent.isRes() && renContent.gc != null) {
			BufferedImage img = new BufferedImage(wi, hi, BufferedImage.TYPE_INT_RGB);
			project(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), wi, hi, lut.getRgb(), di2da);
			renContent.gc.drawImage(img, 0, 0, null);
			hans.paint(renContent.gc, renContent.json, null, null, 0, 0);
		}
		renContent.tStack = tStack;
		hans.meta(renContent.json);
		JSONResponse.writeResponse(renContent.json, tStack.getState(), tStack.getLocalSpaceTrafo().getDisplayToLocal(),
				getRendererId(), uiInfo);
	}

	/**
	 * Casts the ray of each pixel from in front of the volume (depth -depth) to behind it.
	 */
	protected void project(int[] dst, int wi, int hi, int[] rgb, Matrix4d di2da) {
		CroppingBox box = getCroppingBox();
		Vector3d dir = new Vector3d(0, 0, 1);
		di2da.transform(dir);
		int depth = 2 * (wi + hi);
		// the ray steps one voxel at a time, over the length of 2 * depth display pixels
		double step = dir.length();
		dir.scale(1 / step);
		MaxStop stop = new MaxStop();
		stop.length = (int) Math.ceil(2 * depth * step);
		ILineIterator itr = vol.getLineIterator(ILineIterator.Precise, stop);
		double[] lo = { box.getXFrom(), box.getYFrom(), box.getZFrom() };
		double[] up = { box.getXTo(), box.getYTo(), box.getZTo() };
		for (int y = 0; y < hi; y++) {
			for (int x = 0; x < wi; x++) {
				Point3d ori = new Point3d(x, y, -depth);
				di2da.transform(ori);
				stop.max = -1;
				if (hits(ori, dir, lo, up, stop.length)) {
					itr.distance(ori, dir, Identity, lo[0], lo[1], lo[2], up[0], up[1], up[2]);
				}
				dst[x + y * wi] = stop.max < 0 ? bgnd : rgb[stop.max];
			}
		}
	}

	/**
	 * @return the ray crosses the box within length steps
	 */
	protected static boolean hits(Point3d ori, Vector3d dir, double[] lo, double[] up, int length) {
		double[] p = { ori.x, ori.y, ori.z };
		double[] d = { dir.x, dir.y, dir.z };
		double from = 0, to = length;
		for (int i = 0; i < 3; i++) {
			if (d[i] == 0) {
				if (p[i] < lo[i] || p[i] > up[i]) {
					return false;
				}
				continue;
			}
			double t1 = (lo[i] - p[i]) / d[i], t2 = (up[i] - p[i]) / d[i];
			from = Math.max(from, Math.min(t1, t2));
			to = Math.min(to, Math.max(t1, t2));
		}
		return from + 1 < to;
	}

	public void updateRequest() {
		if (before != null) {
			before.updateRequest();
		}
	}

	public void updateRequest(EventDiscardInfo disc) {
		if (before != null) {
			before.updateRequest(disc);
		}
	}

	/**
	 * Answers a capture ("ren0") as the other renderers do: the projection at the asked size
	 * (default the view's) of the view (default a copy of this one's, "tStack") with the view's lookup
	 * table, see {@link PixelSecondaryCapture}; a preset held back until the volume was filled is
	 * applied first, as a paint does.
	 */
	@SuppressWarnings("unchecked")
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		super.handleEvent(event, undo, result);
		if (event.getEventId() == eventSecondaryCapture && result != null && load()) {
			checkTransferFunction();
			Map<String, Object> params = (Map<String, Object>) event.getPayload();
			params.putIfAbsent("size", new int[] { wi, hi });
			params.putIfAbsent("tStack", tStack.clone());
			params.putIfAbsent("compression", "jpeg");
			params.put("instances", vol.getInstances());
			try {
				result.put("ren0", capture.capture(params));
			} catch (Exception e) {
				System.out.println("{" + man.getSessionId() + "} No Secondary capture possible (MIP Renderer): " + e);
			}
		}
	}

	protected final PixelSecondaryCapture capture = new PixelSecondaryCapture() {

		protected byte[] captureRendition(Map<String, Object> params) throws Exception {
			int[] size = (int[]) params.get("size");
			TrafoStack scStack = (TrafoStack) params.get("tStack");
			scStack.resizeDisplay(size[0], size[1]);
			BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
			project(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), size[0], size[1],
					lazyLookupTable.accessLut().getRgb(), scStack.getDisplayToData());
			params.put("bufferedImage", img);
			String compression = (String) params.get("compression");
			return ExifCompressor.compressData(compression, img,
					"jpeg-exif".equals(compression) ? captureSetLiveDicomHeader(params, new BasicDicomObject()) : null);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		protected DicomObject captureSetLiveDicomHeader(Map<String, Object> params, DicomObject sc) {
			sc.putString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
			sc.putStrings(Tag.ImageType, VR.CS, new String[] { "DERIVED", "SECONDARY", "VOL", "DVR" });
			sc.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
			handleReferencedInstances(sc, (List) params.get("instances"));
			// the view: the display plane through the centre of the volume, as an MPR capture has it
			TrafoStack view = (TrafoStack) params.get("tStack");
			Matrix4d di2pa = view.getDisplayToPatient();
			Point3d ipp = new Point3d();
			Vector3d row = new Vector3d(1, 0, 0), col = new Vector3d(0, 1, 0);
			di2pa.transform(ipp);
			di2pa.transform(row);
			di2pa.transform(col);
			sc.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { ipp.x, ipp.y, ipp.z });
			sc.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { col.length(), row.length() });
			row.normalize();
			col.normalize();
			sc.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { row.x, row.y, row.z, col.x, col.y, col.z });
			sc.putInt(Tag.Rows, VR.US, view.getDispHeight());
			sc.putInt(Tag.Columns, VR.US, view.getDispWidth());
			return sc;
		}
	};

	/**
	 * The frames of a movie of captured views (key frames, the headers of their captures): each key
	 * frame's view is brought back onto the reset view of this size, the frames between are blended
	 * as the other views blend them and captured.
	 */
	@Override
	public IFrameable createFrameable(int width, int height) {
		RendererStateVolume base = state.clone();
		base.getTrafoStack().reset(false);
		base.getTrafoStack().resizeDisplay(width, height);
		return new Frameable(width, height) {
			protected List<RendererState> keyFrames = new ArrayList<RendererState>();

			public void addKeyFrame(DicomObject keyFrame) {
				RendererStateVolume ref = base.clone();
				restoreView(ref.getTrafoStack(), keyFrame);
				keyFrames.add(ref);
			}

			@SuppressWarnings("unchecked")
			public Map<String, Object> captureFrame(double time) throws Exception {
				int i = (int) time, last = keyFrames.size() - 1;
				base.blend(keyFrames.get(i), keyFrames.get(Math.min(i + 1, last)), i > 0 ? keyFrames.get(i - 1) : null,
						i + 2 <= last ? keyFrames.get(i + 2) : null, time - i, null);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("size", new int[] { width, height });
				params.put("compression", getCompression());
				params.put("tStack", base.getTrafoStack());
				IEvent sc = man.createEvent(eventSecondaryCapture);
				sc.setDestination(EventManager.createEventHandlerProvider(MIPRenderer.this), null);
				sc.setPayload(params);
				return (Map<String, Object>) sc.sendSync().get("ren0");
			}
		};
	}

	/**
	 * Brings the view of a capture (its display plane, see the capture's header) back onto the
	 * reset view tStack, its field fitted into the display: rotated and zoomed about the centre of
	 * the volume, then panned.
	 */
	protected static void restoreView(TrafoStack tStack, DicomObject view) {
		double[] ipp = view.getDoubles(Tag.ImagePositionPatient), iop = view.getDoubles(Tag.ImageOrientationPatient);
		double sp = view.getDoubles(Tag.PixelSpacing)[0];
		double fieldWi = view.getInt(Tag.Columns) * sp, fieldHi = view.getInt(Tag.Rows) * sp;
		double fit = Math.max(fieldWi / tStack.getDispWidth(), fieldHi / tStack.getDispHeight());
		Point3d ctr = new Point3d(tStack.getPatientSpaceTrafo().getXSize() / 2.0,
				tStack.getPatientSpaceTrafo().getYSize() / 2.0, tStack.getPatientSpaceTrafo().getZSize() / 2.0);
		Point3d ctrPat = new Point3d(ctr), ctrDisp = new Point3d(ctr);
		tStack.getPatientSpaceTrafo().getDataToPatient().transform(ctrPat);
		tStack.getDataToDisplay().transform(ctrDisp);
		// the rotation takes the display axes of the reset view to those of the capture
		Matrix3d di2pa = new Matrix3d();
		tStack.getDisplayToPatient().getRotationScale(di2pa);
		double scale = di2pa.getScale();
		di2pa.mul(1 / scale);
		Vector3d row = new Vector3d(iop[0], iop[1], iop[2]), col = new Vector3d(iop[3], iop[4], iop[5]), dir = new Vector3d();
		dir.cross(row, col);
		dir.scale(di2pa.determinant());
		Matrix3d rot = new Matrix3d();
		rot.setRow(0, row);
		rot.setRow(1, col);
		rot.setRow(2, dir);
		rot.mul(di2pa);
		ObjectSpaceRotation objRot = (ObjectSpaceRotation) tStack.createTrafoView("vol.rot");
		objRot.setRotationCenterObj(ctr);
		objRot.setRotationMatrix(new Matrix4d(rot, new Vector3d(), 1));
		ImageSpaceZoom zoom = (ImageSpaceZoom) tStack.createTrafoView("img.zoom");
		zoom.setZoomCenterImg(ctr);
		zoom.setZoomFactor(scale / fit);
		// the pan brings the centre of the volume to where the capture shows it (at): the blend of the
		// pan hands on where a key frame shows that centre less the middle of the display, and this
		// view shows it at ctrDisp without pan, so the key frame shows it at at - ctrDisp + middle
		Vector3d at = new Vector3d(ctrPat);
		at.sub(new Vector3d(ipp));
		((ImageSpaceTranslation) tStack.createTrafoView("img.trans")).setDisplaySpaceOffset(new Vector2d(
				tStack.getDispWidth() + (at.dot(row) - fieldWi / 2) / fit - 2 * ctrDisp.x,
				tStack.getDispHeight() + (at.dot(col) - fieldHi / 2) / fit - 2 * ctrDisp.y));
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}
}
