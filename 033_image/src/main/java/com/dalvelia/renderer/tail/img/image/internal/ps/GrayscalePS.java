package com.dalvelia.renderer.tail.img.image.internal.ps;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.ValueTrafoFactory;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.img.trafo.orientation.Orientation;
import com.dalvelia.renderer.img.trafo.rescale.ImageRescale;
import com.dalvelia.renderer.img.trafo.rot.ImageSpaceRotation;
import com.dalvelia.renderer.img.trafo.scaletofit.ScaleToFit;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.img.utils.JustifyUtil;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.arrays.Arr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a grayscale presentation state header into renderer state: transfer function, spatial
 * transforms, layers, shutters, overlays and graphic annotations.
 */
public class GrayscalePS {
	protected static final int eventSetLayer = EventManager.getEventId("setLayer");
	protected static final int eventRestoreMarkup = EventManager.getEventId("restoreMarkup");
	protected static final int eventRestoreUpdate = EventManager.getEventId("restoreUpdate");
	
	protected RendererState renState;
	protected String chan;
	protected IInstance inst;
	
	public GrayscalePS(RendererState renState, String chan, IInstance inst) {
		this.renState = renState;
		this.chan = chan;
		this.inst = inst;
	}
	
	/**
	 * Markup is restored after the spatial step so that events carry the patient-space transform
	 * as the spatial step left it.
	 */
	public void recapture(DicomObject header, int dsNr, String renId) {
		boolean noty = false;
		recaptureLut(header, dsNr);
		recaptureSpat(header, dsNr);
		recaptureLyrs(header, dsNr, renId);
		// Plain assignment on purpose; the later results are ORed in, so an end-of-load
		// notification goes out when any markup was sent.
		noty = recaptureShut(header, dsNr, renId);
		noty |= recaptureOvly(header, dsNr, renId);
		noty |= recaptureGran(header, dsNr, renId);
		if (noty) notifyMarkupHandler(dsNr, renId);
	}
	
	/**
	 * Returns true when no applicable VOI LUT was found, so the caller falls back to the
	 * presentation LUT; false means the transfer function was already set.
	 */
	protected boolean recaptureVOILUT(DicomObject header, IValueTrafo vTra) {
		/*
		 * Check if a VOI LUT is present; check if it is a window
		 * center/width pair or explicit LUT. Use window center/width to set
		 * the transfer function;
		 */
		DicomElement vLutSeq = header.get(Tag.SoftcopyVOILUTSequence);
		// An item that references another image or frame counts as absent.
		if (vLutSeq == null || vLutSeq.isEmpty()) return true;

		DicomObject vLutObj = getReferencing(vLutSeq);
		if (vLutObj == null) return true;
		
		// An explicit LUT takes precedence over a window center/width pair.
		if (vLutObj.contains(Tag.VOILUTSequence))
			renState.setTf(computeTF("VOILUT"));
		else if (vLutObj.contains(Tag.WindowCenter)) {
			double wc = vLutObj.getDouble(Tag.WindowCenter);
			double ww = vLutObj.getDouble(Tag.WindowWidth);
			renState.setTf(computeTF(wc, ww, vTra));
		}
		return false;
	}
	
	protected void recaptureLut(DicomObject header, int dsNr) {
		IValueTrafo vTra = null;
		if (header.contains(Tag.RescaleIntercept)) vTra = ValueTrafoFactory.getInstance().getValueTrafo(header, inst);
		// A VOI LUT wins over any presentation LUT settings.
		if (!recaptureVOILUT(header, vTra)) return;
		
		/*
		 * Check if PRESENTATION LUT SHAPE or a PRESENTATION LUT SEQUENCE is
		 * specified. Use the value if present;
		 */
		String plS = header.getString(0x20500020); // PRESENTATION LUT SHAPE
		if (plS != null) {
			// INVERSE sets the same ramp as IDENTITY here.
			if (plS.equals("IDENTITY"))
				renState.setTf(computeFullRamp());
			else if (plS.equals("INVERSE"))
				renState.setTf(computeFullRamp());
		} else {
			DicomElement plSeq = header.get(0x20500010); // PRESENTATION LUT SEQUENCE
			if (plSeq == null || plSeq.isEmpty()) return;
			
			// With a presentation LUT sequence the current transfer function is written back as it
			// is.
			renState.setTf(renState.getTf());
		}
	}

	/**
	 * Builds a linear window ramp. Example: wc 40, ww 400 gives min -160.5 and max 239.5 in
	 * rescaled values, converted to stored values and divided by (range - 1) to get 0..1
	 * positions.
	 */
	private JSONObject computeTF(double wc, double ww, IValueTrafo vTra) {
		JSONObject params = new JSONObject();
		
		IValueTrafo valTra = vTra != null ? vTra : inst.getValueTrafo();
		double range = valTra.getOptimizedValueRange();
		double min = (wc - 0.5) - (ww - 1.0) * 0.5;
		double max = (wc - 0.5) + (ww - 1.0) * 0.5;
		// 'min' and 'max' represent the boundaries of the window expressed in
		// stored values. We map them to the range 0.0...1.0 in order to set
		// them as from and to values for the transfer function.
		double from = valTra.re2st(min) / (range - 1.0);
		double to = valTra.re2st(max) / (range - 1.0);
		// 'from' and 'to' must be in ascending order
		boolean invert = to < from;
		if (invert) {
			double tmp = from;
			from = to;
			to = tmp;
		}
		
		int fCol = invert ? 255 : 0;
		int tCol = invert ? 0 : 255;
	
		// alphas
		JSONArray alphas = new JSONArray();
		alphas.put(new JSONArray().put(from).put(0));
		alphas.put(new JSONArray().put(to).put(1));
		TF.setAlphas(params, alphas);
		// colors
		JSONArray colors = new JSONArray();
		colors.put(new JSONArray().put(from).put(new JSONArray().put(fCol).put(fCol).put(fCol)));
		colors.put(new JSONArray().put(to).put(new JSONArray().put(tCol).put(tCol).put(tCol)));
		TF.setColors(params, colors);
		// colInter/opaInter
		TF.setColorInterpolation(params, "Linear");
		TF.setAlphaInterpolation(params, "Linear");
		// rendering mode
		TF.setRenderingMode(params, "2D");
		// normalization
		// Note that the normalization affects only the thresholds (in opaque
		// mode) and the transformation function (in interactive mode). It does
		// not determine the interpolation mode (in interactive mode)
		TF.setNormalize (params, from, to);

		return params;
	}

	/**
	 * Covers the whole stored range. Example: range 4096 without signed offset gives positions 0
	 * and 1; with a signed offset it gives -0.5 and 0.5.
	 */
	private JSONObject computeFullRamp() {
		int fCol = 0;
		int tCol = 255;
		JSONObject params = new JSONObject();
		
		// In a full ramp, 'min' is 0 and 'max' is (range - 1) if the pixel data
		// have no signed offset. If there is a signed offset of -0.5 * (range - 1),
		// min becomes - 0.5 * (range - 1) and 'max' becomes 0.5 * (range - 1)
		// We map them to the range 0.0...1.0 in order to set them as from and
		// to values for the transfer function. 
		IValueTrafo valTra = inst.getValueTrafo();
		double range = valTra.getOptimizedValueRange();
		double fVal = 0D;
		double tVal = range - 1;
		if (valTra.hasSignedOffset()) {
			fVal -= 0.5 * (range - 1);
			tVal -= 0.5 * (range - 1);
		}
		double fPos = fVal / (range - 1);
		double tPos = tVal / (range - 1);
		
		// alphas
		JSONArray alphas = new JSONArray();
		alphas.put(new JSONArray().put(fPos).put(0));
		alphas.put(new JSONArray().put(tPos).put(1));
		TF.setAlphas(params, alphas);
		// colors
		JSONArray colors = new JSONArray();
		colors.put(new JSONArray().put(fPos).put(new JSONArray().put(fCol).put(fCol).put(fCol)));
		colors.put(new JSONArray().put(tPos).put(new JSONArray().put(tCol).put(tCol).put(tCol)));
		TF.setColors(params, colors);
		// colInter/opaInter
		TF.setColorInterpolation(params, "Linear");
		TF.setAlphaInterpolation(params, "Smooth");
		// rendering mode
		TF.setRenderingMode(params, "2D");
		// no normalization
		return params;
	}
	
	/**
	 * Only marks the transfer function for special VOI LUT handling; the single white color point
	 * and 0..1 alpha ramp are not derived from the LUT data.
	 */
	private JSONObject computeTF(String lutMode) {
		JSONObject params = new JSONObject();
		
		// alphas
		JSONArray alphas = new JSONArray();
		alphas.put(new JSONArray().put(0).put(0));
		alphas.put(new JSONArray().put(1).put(1));
		TF.setAlphas(params, alphas);
		// colors
		JSONArray colors = new JSONArray();
		colors.put(new JSONArray().put(0).put(new JSONArray().put(255).put(255).put(255)));
		TF.setColors(params, colors);
		// colInter/opaInter
		TF.setColorInterpolation(params, "Linear");
		TF.setAlphaInterpolation(params, "Smooth");
		// rendering mode
		TF.setRenderingMode(params, "2D");
		// special LUT mode
		TF.setSpecialLutMode(params, "VOILUT");
		// no normalization
		return params;
	}
	
	protected void recaptureSpat(DicomObject header, int dsNr) {
		/*
		 * Rotate the image in 90 degree steps.
		 */
		int rot = header.getInt(Tag.ImageRotation);
		// getInt reads 0 when the tag is missing, so the contains check together with rot != 0
		// skips an absent or zero rotation.
		if (header.contains(Tag.ImageRotation) && rot != 0) {
			double angle = rot;
			angle = angle / 180D * Math.PI;
			TrafoStack tStack = renState.getTrafoStack();
			PatientSpaceTrafo pTra = tStack.getPatientSpaceTrafo();
			ImageSpaceRotation rotView;
			rotView = (ImageSpaceRotation)tStack.createTrafoView("img.rot");
			// Rotates about the image centre in pixel coordinates, e.g. (255.5, 255.5) for 512 x
			// 512.
			rotView.setRotationCenterImg(new Point2d((pTra.getXSize() - 1) * 0.5, (pTra.getYSize() - 1) * 0.5));
			rotView.setRotation(angle);
		}
		
		/*
		 * Flip the image horizontally.
		 */
		String flipH = header.getString(0x00700041);
		if ("Y".equals(flipH)) {
			TrafoStack tStack = renState.getTrafoStack();
			Orientation ori;
			ori = (Orientation)tStack.createTrafoView("img.orientation");
			ori.flipOrientation(0);
		}
		
		/*
		 * Check if a DISPLAY AREA is present. Magnify or reduce and pan the
		 * image accordingly. PRESENTATION SIZE MODE may be:
		 *   SCALE TO FIT -> no further steps necessary
		 *   TRUE SIZE -> apply one of PIXEL ASPECT RATIO, IMAGER PIXEL SPACING
		 *                or PIXEL SPACING Info the calibration of the patient
		 *                space trafo.
		 *   MAGNIFY -> use MAGNIFICATION FACTOR to magnify or reduce the image
		 *              accordingly
		 * The PRESENTATION PIXEL ASPECT RATIO describes how to scale the x axis
		 * in relation to the y axis.
		 * The PRESENTATION PIXEL SPACING describes how to scale the x and y
		 * axes in relation to the modality image.
		 * In a display area, the top-left hand image pixel of the presentation
		 * image must be present (PRESENTATION PIXEL POSITION may contain more
		 * information, but we ignore it): The top-left hand image pixel is the
		 * one which is visualized at the upper left hand corner of the monitor
		 * screen.
		 */
		DicomElement dispAreaSeq = header.get(Tag.DisplayedAreaSelectionSequence);
		if (dispAreaSeq == null || dispAreaSeq.countItems() <= 0) return;
		DicomObject dispAreaObj = getReferencing(dispAreaSeq);
		if (dispAreaObj == null) return;
		TrafoStack tStack = renState.getTrafoStack();
		
		/*
		 * Prepare PPA.
		 */
		int[] ppar = dispAreaObj.getInts(0x00700102);
		// Aspect ratio is stored as vertical:horizontal; frac = ppar[0] / ppar[1] becomes the y
		// spacing, with x fixed at 1.
		if (ppar != null && ppar.length > 1 && !(ppar[0] == 1 && ppar[1] == 1)) {
			// If the PPAR is 1:1, do not call setSpacing() on the patient space
			// calibration block as this will request re-creation of the patient
			// space even if there is already a calibration whose spacing is a PPA
			// of 1:1
			double frac = (double)ppar[0] / (double)ppar[1];
			ImageRescale resc = (ImageRescale)tStack.createTrafoView("img.rescale");
			if (resc != null) resc.setSpacing(1D / frac, 1D);
			tStack.getPatientSpaceTrafo().createCalibration().setSpacing(1D, frac, 1D);
		}
		
		/*
		 * Prepare PS.
		 */
		double[] pps = dispAreaObj.getDoubles(0x00700101);
		if (pps != null && pps.length > 1) {
			ImageRescale resc = (ImageRescale)tStack.createTrafoView("img.rescale");
			// Pixel spacing is stored row then column, so index 1 is x and index 0 is y.
			if (resc != null) resc.setSpacing(pps[1], pps[0]);
			tStack.getPatientSpaceTrafo().createCalibration().setSpacing(pps[1], pps[0], 1D);
		}
		
		/*
		 * Prepare for FIT, TRUE SIZE and MAGNIFY.
		 */
		int[] tl = dispAreaObj.getInts(0x00700052);
		int[] br = dispAreaObj.getInts(0x00700053);
		// The display area corners are 1-based in the header; subtract 1 to get 0-based pixel
		// coordinates.
		Point3d tlImg = new Point3d(tl[0] - 1, tl[1] - 1, 0D);
		Point3d brImg = new Point3d(br[0] - 1, br[1] - 1, 0D);
		// The +1 counts both corner pixels; e.g. columns 1 to 512 give width 512.
		Vector3d dim = new Vector3d(Math.abs(tl[0] - br[0]) + 1, Math.abs(tl[1] - br[1]) + 1, 0D);
		Matrix4d da2di = tStack.getDataToDisplay();
		da2di.transform(tlImg);
		da2di.transform(brImg);
		da2di.transform(dim);
		double wi = Math.abs(dim.x);
		double hi = Math.abs(dim.y);
		
		// For SCALE TO FIT the smaller of the two ratios is used later, so the whole area fits the
		// display.
		double wZoom = tStack.getDispWidth() / wi;
		double hZoom = tStack.getDispHeight() / hi;
		String psMode = dispAreaObj.getString(0x00700100);
		
		if ("MAGNIFY".equals(psMode)) {
			double zoom = dispAreaObj.getDouble(0x00700103);
			Vector3d vec = new Vector3d(1D, 1D, 0D);
			da2di.transform(vec);
			// The magnification factor applies to image pixels, so it is divided by the display
			// size of one data unit along each axis.
			wZoom = zoom / vec.x;
			hZoom = zoom / vec.y;
		} else if ("TRUE SIZE".equals(psMode)) {
			// With TRUE SIZE, PAN and ZOOM are set in pixel units of the
			// virtually zoomed image. As a precondition for the successful
			// application of PAN and ZOOM, the virtual zoom factor must be
			// known at the moment PAN and ZOOM modules are displaying their
			// factor values. If a zoom value is not yet known (for example, if
			// no first fit operation has been performed yet), no PAN and ZOOM
			// module must be called. However we want any SR ROI to appear at
			// the exact location and have the exact dimensions even before
			// input message arrive at the graphics modules.
			// As a workaround to allow the proper display of SR ROIs, we call
			// FIT, but leaving any other translation or zoom operation
			// untouched.
			ScaleToFit imgScale = (ScaleToFit)tStack.createTrafoView("img.scaletofit");
			imgScale.setFitMode(ScaleToFit.ModeTru, chan, dsNr);
			// TRUE SIZE leaves the scaling to the fit trafo, so no extra zoom is applied here.
			wZoom = 1;
			hZoom = 1;
		}
		double aZoom = Math.min(wZoom, hZoom);
		// aZoom = first zoom step to have the image match the display area.
		
		/*
		 * If the width of the displayed presentation image (width of the DISPLAY
		 * AREA) is less than the display window, adjust the left coordinate of
		 * the upper left hand pixel accordingly, to present the presentation
		 * image centered within the display window. If the height of the
		 * displayed image is less than the height of the display window, adjust
		 * the top coordinate accordingly.
		 * 
		 * However: If the display window has not been defined before (all zoom
		 * operations applied to the image were "scaletofit" operations), fitting
		 * the displayed image into the display window has happened automatically
		 * during the drawing operation. In this case, movement of the display
		 * (which previously was centered like the displayed image) would result
		 * in additional implicit translations of what is shown on the screen.
		 * This movement will be triggered by the addition of a "trafo:translate"
		 * block. To avoid this implicit translation, we must anticipate the
		 * implicit movement in the initial DICOM presentation state recapture
		 * session so that after recapture has finished, no further implicit
		 * translations occur and the image will be displayed exactly like
		 * intended.
		 */
		Point3d tlDsp = new Point3d(Math.min(tlImg.x, brImg.x), Math.min(tlImg.y, brImg.y), 0D);
		double cntrX = 0;
		double cntrY = 0;
		if ("SCALE TO FIT".equals(psMode)) {
			// Example: display width 800, area width 512 at zoom 1, horizontal factor 0.5 gives a
			// shift of 144 pixels.
			if (wi * aZoom < tStack.getDispWidth()) {
				double fac = JustifyUtil.getHoriJustificationFac(tStack);
				cntrX = (tStack.getDispWidth() - wi * aZoom) * fac;
				tlDsp.x -= cntrX;
			}
			if (hi * aZoom < tStack.getDispHeight()) {
				double fac = JustifyUtil.getVertJustificationFac(tStack);
				cntrY = (tStack.getDispHeight() - hi * aZoom) * fac;
				tlDsp.y -= cntrY;
			}
		}
		
		if (Math.abs(tlDsp.x) <= 0.00001) tlDsp.x = 0D; // do not translate for floating point errors
		if (Math.abs(tlDsp.y) <= 0.00001) tlDsp.y = 0D; // do not translate for floating point errors

		/*
		 * Instruct pan module to translate all marker and images accordingly.
		 */
		if (tlDsp.x != 0 || tlDsp.y != 0) {
			ImageSpaceTranslation trans;
			trans = (ImageSpaceTranslation)tStack.createTrafoView("img.trans");
			if (trans != null) {
				trans.setDisplaySpaceOffset(new Vector2d(-tlDsp.x, -tlDsp.y), true, false);
			}
		}
		
		/*
		 * Apply zoom.
		 */
		if (Math.abs(aZoom - 1D) > 0.000001) {
			ImageSpaceZoom zoom;
			zoom = (ImageSpaceZoom)tStack.createTrafoView("img.zoom");
			if (zoom != null) zoom.setZoomCenterDisp(cntrX, cntrY);
			if (zoom != null) zoom.setZoomFactor(aZoom);
		}
		
		/*
		 * To present an image in magnify or true size mode centered we need the
		 * following:
		 *  1. An entry in the trafo stack which sets the zoom factor
		 *     accordingly to make the DICOM value multiplied by the pixel
		 *     spacing be represented by the renderer correctly.
		 *  2. An entry in the trafo stack which translates the image so that
		 *     the presentation image centre is moved to the centre of the
		 *     display.
		 *     
		 * The computations concerning the zoom further down do not consider the
		 * zoom already applied above though, because all along the following
		 * code, our calculation must assume that the zoom operation has not yet
		 * been performed. We have to take the zoom into account though in the
		 * translation matrix we want to set up.
		 */
		if ("MAGNIFY".equals(psMode) || "TRUE SIZE".equals(psMode)) {
			Point3d tlImgCtr = new Point3d(tl[0] - 1, tl[1] - 1, 0D);
			// Without the +1 here, the centre is computed between pixel centres, matching display
			// sizes minus 1.
			Vector3d dimCtr = new Vector3d(Math.abs(tl[0] - br[0]), Math.abs(tl[1] - br[1]), 0D);
			Matrix4d da2diCtr = tStack.getDataToDisplay();
			da2diCtr.transform(tlImgCtr);
			da2diCtr.transform(dimCtr);
			double wiImg = dimCtr.x;
			double hiImg = dimCtr.y;
			double wiDsp = tStack.getDispWidth() - 1;
			double hiDsp = tStack.getDispHeight() -1;
			// Shift that moves the centre of the area to the centre of the display, computed
			// without the zoom set above.
			double wiSft = (wiDsp - wiImg) * 0.5 - tlImgCtr.x;
			double hiSft = (hiDsp - hiImg) * 0.5 - tlImgCtr.y;
			if (Math.abs(wiSft) > 0.0001 || Math.abs(hiSft) > 0.0001) {
				ImageSpaceTranslation trans;
				trans = (ImageSpaceTranslation)tStack.createTrafoView("img.trans");
				if (trans != null)
					trans.setDisplaySpaceOffset(new Vector2d(wiSft, hiSft));
			}
		}
	}
	
	protected boolean recaptureShut(DicomObject header, int dsNr, String renId) {
		String[] shutters = header.getStrings(Tag.ShutterShape);
		// No shutter shape means no markup event and no end-of-load notification from this step.
		if (shutters == null) return false;
		
		String scopePath = getScopePath(dsNr, renId);
		TrafoStack tStack = renState.getTrafoStack();
		List<DicomObject> layers = Collections.singletonList(header);
		IEvent createMarkupEvent = EventManager.getInstance().createEvent(eventSetLayer);
		// Registers the header itself as a layer in the "non" scope before the shutters restored
		// next are added.
		createMarkupEvent.setPayload(new Object[] {layers, scopePath, "non"});
		createMarkupEvent.setDestination(null, "markup.handler");
		createMarkupEvent.sendSync();
		
		for (int i = 0; i < shutters.length; i++) {
			IEvent restore = EventManager.getInstance().createEvent(eventRestoreMarkup);
			restore.setPayload(new Object[] {
					scopePath,
					header,
					tStack.getPatientSpaceTrafo(),
					"shutter",
					"SHUTTER." + shutters[i]});
			restore.setDestination(null, "markup.handler");
			restore.sendSync();
		}
		
		return true;
	}
	
	protected boolean recaptureOvly(DicomObject header, int dsNr, String renId) {
		String type = header.getString(0x60000040);
		// Only the first overlay group is read, and only graphic type "G" is used.
		if (type == null || !"G".equals(type)) return false;
		
		/*
		 * There is a strange constellation so that both OVERLAY and BITMAP representation exist.
		 * This may happen in case of several frames, with some frames represented in overlay
		 * and some frames represented in bitmap shutter form. Only one overlay is referenced.
		 * In this case the overlay is valid only for the one frame where it is referenced.
		 * Bitmap shutters are valid for every frame in the first place. The end result is:
		 * If there is a BITMAP representation, forget the OVERLAY representation.
		 */
		String[] shutters = header.getStrings(Tag.ShutterShape);
		if (shutters != null && Arr.contains(shutters, "BITMAP")) return false;
		
		String scopePath = getScopePath(dsNr, renId);
		TrafoStack tStack = renState.getTrafoStack();
		// The overlay activation layer becomes the layer id in the event payload.
		String glId = header.getString(0x60001001);
		IEvent restore = EventManager.getInstance().createEvent(eventRestoreMarkup);
		/*
		 * In case of payloads that contain overlay data, the last element (the 5th in the payload
		 * below) is a String holding a marker tool id. Since no id can directly be
		 * provided from the overlay representation, we fix the id used for all overlays.
		 */
		restore.setPayload(new Object[] {
				scopePath,
				header,
				tStack.getPatientSpaceTrafo(),
				glId,
				"OVERLAY"
		});
		restore.setDestination(null, "markup.handler");
		restore.sendSync();

		return true;
	}
	
	protected boolean recaptureGran(DicomObject header, int dsNr, String renId) {
		boolean created = false;
		
		DicomElement gaSeq = header.get(Tag.GraphicAnnotationSequence);
		if (gaSeq == null) return created;
		
		String scopePath = getScopePath(dsNr, renId);
		TrafoStack tStack = renState.getTrafoStack();
		
		for (int i = 0; i < gaSeq.countItems(); i++) {
			DicomObject gaObj = gaSeq.getDicomObject(i);
			String glId = gaObj.getString(Tag.GraphicLayer);
			
			// Annotation items that reference other images or frames are skipped.
			if (isReferencing(gaObj)) {
				DicomElement goSeq = gaObj.get(0x00700009);
				if (goSeq != null) {
					for (int j = 0; j < goSeq.countItems(); j++) {
						DicomObject goObj = goSeq.getDicomObject(j);
						IEvent restore = EventManager.getInstance().createEvent(eventRestoreMarkup);
						// Graphic payloads have four elements; text payloads add a "TEXT" marker.
						restore.setPayload(new Object[] {
								scopePath,
								goObj,
								tStack.getPatientSpaceTrafo(),
								glId
						});
						restore.setDestination(null, "markup.handler");
						restore.sendSync();
						created = true;
					}
				}
				DicomElement toSeq = gaObj.get(0x00700008);
				if (toSeq != null) {
					for (int j = 0; j < toSeq.countItems(); j++) {
						DicomObject toObj = toSeq.getDicomObject(j);
						IEvent restore = EventManager.getInstance().createEvent(eventRestoreMarkup);
						restore.setPayload(new Object[] {
								scopePath,
								toObj,
								tStack.getPatientSpaceTrafo(),
								glId,
								"TEXT"
						});
						restore.setDestination(null, "markup.handler");
						restore.sendSync();
						created = true;
					}
				}
			}
		}
		return created;
	}
	
	protected void recaptureLyrs(DicomObject header, int dsNr, String renId) {
		DicomElement glSeq = header.get(Tag.GraphicLayerSequence);
		if (glSeq == null) return;

		// Graphic layers are only sent to the markup handler, in header order, under the "usr"
		// scope.
		List<DicomObject> layers = new ArrayList<DicomObject>(glSeq.countItems());
		for (int i = 0; i < glSeq.countItems(); i++)
			layers.add(glSeq.getDicomObject(i));

		/*
		 * Set the layer list in the markup handler.
		 */
		String scopePath = getScopePath(dsNr, renId);
		IEvent createMarkupEvent = EventManager.getInstance().createEvent(eventSetLayer);
		createMarkupEvent.setPayload(new Object[] {layers, scopePath, "usr"});
		createMarkupEvent.setDestination(null, "markup.handler");
		createMarkupEvent.sendSync();
	}
	
	protected void notifyMarkupHandler(int dsNr, String renId) {
		String scopePath = getScopePath(dsNr, renId);
		/*
		 * Signal the end of the load cycle to the markup handler.
		 */
		IEvent update = EventManager.getInstance().createEvent(eventRestoreUpdate);
		update.setPayload(scopePath);
		update.setDestination(null, "markup.handler");
		update.sendSync();
	}
	
	/**
	 * The scope depends only on the renderer id; dsNr is not used.
	 */
	protected String getScopePath(int dsNr, String renId) {
		return renId + ".back";
	}
	
	/**
	 * Returns the first item that applies to this instance, or null when none does, including for
	 * an empty sequence.
	 */
	protected DicomObject getReferencing(DicomElement seq) {
		for (int i = 0; i < seq.countItems(); i++) {
			DicomObject cand = seq.getDicomObject(i);
			
			if (isReferencing(cand)) return cand;
		}

		return null;
	}

	protected boolean isReferencing(DicomObject cand) {
		// An item without referenced images applies to every image.
		if (!cand.contains(Tag.ReferencedImageSequence)) return true;
		
		DicomElement refImgs = cand.get(Tag.ReferencedImageSequence);
		
		for (int j = 0; j < refImgs.countItems(); j++) {
			DicomObject refImg = refImgs.getDicomObject(j);

			// Frame numbers are checked only for a non-zero instance frame number; a reference
			// without a frame list matches all frames.
			if (inst.getFrameNr() != 0) {
				int[] frameNr = refImg.getInts(Tag.ReferencedFrameNumber);
				
				if (frameNr != null) {
					boolean found = false;
					for (int i = 0; !found && i < frameNr.length; i++) {
						if (frameNr[i] == inst.getFrameNr()) found = true;
					}

					if (!found) continue;
				}
			}

			String refUid = refImg.getString(Tag.ReferencedSOPInstanceUID);
			String insUid = inst.getDicomObject().getString(Tag.SOPInstanceUID);
			
			if (insUid.equals(refUid)) {
				return true;
			}
		}
		
		return false;
	}
	
}
