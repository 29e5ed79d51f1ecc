package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Tcoord;

import java.util.Date;

public class SVGUtils {

    /** TODO Replace Hack */
    protected static final String Frequency = "R-407E7";

    /** TODO Replace Hack */
    protected static final String Amplitude = "109013";

	/**
	 * @param cont the container.
	 * @param metrics the metrics.
	 * @return new TransformInfo []
	 */
	public static TransformInfo [] createTransforms(Container cont, Metrics metrics, Substitution subst) {
	    // Returns null when the substitution's condition rejects the container, so callers must
	    // treat null as "no transform".
	    if (!subst.isApplicable(cont)) {
	        return null;
	    }

	    TransformInfo[] trafX = null;
	    TransformInfo[] trafY = null;
        if (subst.getValuePathX() != null) {
            trafX = chooseTransforms(cont.getChild(subst.getValuePathX()), metrics);
        }
	    if (subst.getValuePathY() != null) {
	        trafY = chooseTransforms(cont.getChild(subst.getValuePathY()), metrics);
	    }

	    // When only one axis path is set or resolves, that axis's transforms are returned
	    // unchanged without interleaving.
	    if (trafX == null) {
	        return trafY;
	    }
	    if (trafY == null) {
	        return trafX;
	    }

        // Assumes trafY has at least as many entries as trafX; the result length follows the x
        // side only.
        TransformInfo [] traf = new TransformInfo[trafX.length];
        for(int i = 0; i < traf.length; i++) {
            double[] valsX = trafX[i].getValues();
            double[] valsY = trafY[i].getValues();
            // Values are interleaved as x0,y0,x1,y1 so a rect can read x and y pairs; a shorter
            // side leaves its slots at 0.0. Example: x {0.1,0.4} and y {0.2,0.6} give
            // {0.1,0.2,0.4,0.6}.
            double[] vals = new double[2 * Math.max(valsX.length, valsY.length)];
            for(int v = 0; v < vals.length; v += 2) {
                if (v/2 < valsX.length) {
                    vals[v+0] = valsX[v/2];
                }
                if (v/2 < valsY.length) {
                    vals[v+1] = valsY[v/2];
                }
            }
            traf[i] = new TransformInfo(vals);
        }

        return traf;
	}

    /**
     * @param node the node whos value to apply on the container.
     * @param metrics the metrics.
     * @return new TransformInfo []
     */
    protected static TransformInfo [] chooseTransforms(Node node, Metrics metrics) {

        if (node == null) {
            return null;
        }

        if (node instanceof Tcoord) {
            return createTransforms((Tcoord) node, metrics);
        }

        if (node instanceof Num) {
            return createTransforms((Num) node, metrics);
        }

        // Only Tcoord and Num children can drive a transform; any other node type fails the whole
        // render.
        throw new RuntimeException("Unsupported value child: " + node);
    }

    /**
     * @param tco the temporal coord whos value to apply on the container.
     * @param metrics the metrics.
     * @return new TransformInfo []
     */
	public static TransformInfo [] createTransforms(Tcoord tco, Metrics metrics) {

	    String type = tco.getTempType();
	    Tcoord.Format format = tco.getFormat();

	    double[] rawValues;
	    if (Tcoord.Format.Double == format) {
	        rawValues = tco.getDataTimeOffs();
	    } else if (Tcoord.Format.Int == format) {
	        int[] sampleOffs = tco.getDataSamplePoss();
	        rawValues = new double[sampleOffs.length];
	        for(int i = 0; i < sampleOffs.length; i++) {
	            // Converts a sample index to seconds, e.g. 2 ms per sample at offset 500 gives
	            // 1.0.
	            rawValues[i] = metrics.getMillisPerSample() * sampleOffs[i] / 1000.;
	        }
	    } else if (Tcoord.Format.Date == format) {
	        Date[] times = tco.getDataDates();
            rawValues = new double[times.length];
            for(int i = 0; i < times.length; i++) {
                // Seconds between the date and the metrics start time, taken as date minus start.
                rawValues[i] = (times[i].getTime() - metrics.getStartTimeMillis()) / 1000.;
            }
	    } else {
	        throw new RuntimeException("Format: " + format + " not supported in SVG creation.");
	    }

	    TransformInfo[] transforms;
	    // The type decides how raw values are grouped: one per POINT, pairs per SEGMENT or
	    // MULTISEGMENT, and everything in one group for MULTIPOINT, BEGIN and END.
	    if ("POINT".equals(type)) {
	        transforms = new TransformInfo[rawValues.length];
	    } else
	    if ("MULTIPOINT".equals(type)) {
            transforms = new TransformInfo[1];
        } else
	    if ("SEGMENT".equals(type)) {
            transforms = new TransformInfo[rawValues.length / 2];
        } else
	    if ("MULTISEGMENT".equals(type)) {
            transforms = new TransformInfo[rawValues.length / 2];
        } else
	    if ("BEGIN".equals(type)) {
            transforms = new TransformInfo[1];
        } else
        if ("END".equals(type)) {
            transforms = new TransformInfo[1];
        } else
        {
            throw new RuntimeException("Type: " + type + " not supported in SVG creation.");
        }

	    // Integer division drops a trailing odd value for SEGMENT types; an empty value list with
	    // POINT gives zero transforms and this line divides by zero.
	    int valsPerTransform = rawValues.length / transforms.length;
	    // Values are normalised against the total duration, e.g. 3 s in a 12000 ms duration gives
	    // 0.25.
	    double scale = metrics.getDurationMillis() / 1000.;
        for(int i = 0; i < transforms.length; i++) {
            double[] vals = new double[valsPerTransform];
            for (int j = 0; j < vals.length; j++) {
                vals[j] = rawValues[i * valsPerTransform + j] / scale;
            }
            transforms[i] = new TransformInfo(vals);
        }
		return transforms;
	}

    /**
     * @param num the num whos value to apply on the container.
     * @param metrics the metrics.
     * @return new TransformInfo []
     */
    public static TransformInfo [] createTransforms(Num num, Metrics metrics) {
        double[] vals = num.getValues();
        double[] scaled = new double[vals.length];

        for(int i = 0; i < scaled.length; i++) {
            // The concept code selects which fixed log scale applies; any other code throws.
            if (Frequency.equals(num.getConceptName().getCode())) {
                scaled[i] = calcLog16Norm(vals[i]);
            }  else
            if (Amplitude.equals(num.getConceptName().getCode())) {
                scaled[i] = calcLog400Norm(vals[i]);
            }  else
            {
                // TODO HACK
                throw new RuntimeException("Scaling HACK not available for: " + num);
            }
        }

        TransformInfo[] transforms = new TransformInfo[1];
        transforms[0] = new TransformInfo(scaled);
        return transforms;
    }

    /**
     * Hack to avoid generic scaling solutions for graphs.
     * TODO replace called of this method with an automatic scaling functionality.
     * @param freq the value in Hz.
     * @return value in range [0..1].
     */
    private static double calcLog16Norm(double freq) {
        // ln(0.25) and ln(64)
        final double logMin = -1.3862943611198906;
        final double max = 4.1588830833596715;
        // Maps ln(0.25)..ln(64) onto 0..1, e.g. 4 Hz gives (1.386+1.386)/4.159 = 0.667; values
        // outside that band fall outside 0..1, and zero or negative input gives infinity or NaN.
        double log = Math.log(freq) - logMin;
        log /= max;
        return log;
    }

    /**
     * Hack to avoid generic scaling solutions for graphs.
     * TODO replace called of this method with an automatic scaling functionality.
     * @param amp the value in down b steps.
     * @return value in range [0..1].
     */
    private static double calcLog400Norm(double amp) {
        // ln(10) and ln(40)
        final double log10 = 2.302585092994046;
        final double max = 3.688879454113936;
        // Maps ln(10)..ln(400) onto 0..1, e.g. 20 gives (2.996-2.303)/3.689 = 0.188.
        double log = Math.log(amp) - log10;
        log /= max;
        return log;
    }

}
