package com.dalvelia.renderer.lut;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
 * The lookup table of a renderer, computed when it is needed after the transfer function changed.
 */
public class LazyLut {

	protected static final long Timeout = 300000;

	protected IInstance instance;
	protected boolean withAlpha;
	protected JSONObject params;
	protected DicomObject presentationState;
	protected LookupTable lut;
	protected boolean valid;
	protected int ticket;

	/**
	 * @param params renderer parameters; a renderer fused onto another ("fuse" holds the stack of
	 *        the other) keeps the alpha of its transfer function
	 */
	public LazyLut(IInstance instance, Map<String, Object> params) {
		this.instance = instance;
		withAlpha = params != null && params.get("fuse") instanceof TrafoStack;
	}

	/**
	 * Takes the transfer function of a volume (its parameters under "params"); without scope its
	 * positions refer to the value range of the volume's values.
	 *
	 * @return false when the transfer function has no parameters
	 */
	public boolean applyVolumeTF(JSONObject tf, IValueTrafo vt) {
		if (tf == null || !tf.has("params")) {
			return false;
		}
		JSONObject params = tf.getJSONObject("params");
		if (!params.has("Scope")) {
			JSONObject scope = new JSONObject();
			scope.put("Range", vt.getOptimizedValueRange());
			scope.put("Intercept", vt.st2re(0));
			scope.put("Slope", vt.st2re(1) - vt.st2re(0));
			params.put("Scope", scope);
		}
		applyParamsTF(params, null);
		return true;
	}

	/**
	 * Sets a new transfer function.
	 */
	public synchronized void applyParamsTF(JSONObject params, DicomObject presentationState) {
		this.params = params;
		this.presentationState = presentationState;
		valid = false;
		ticket++;
		notifyAll();
	}

	/**
	 * @return ticket of the transfer function, 0 while there is none: a renderer whose transfer
	 *         function waits for its pixels (fused layers paint only when no ticket is negative)
	 *         must still be painted to apply it
	 */
	public synchronized int getStateTicket() {
		return ticket;
	}

	/**
	 * @return the table, null while there is no transfer function
	 */
	public synchronized LookupTable accessLut() {
		if (params == null) {
			return null;
		}
		if (!valid) {
			lut = LookupTable.createLut(lut, params, instance, presentationState, withAlpha);
			valid = true;
		}
		return lut;
	}

	/**
	 * Blocks until a transfer function is set (at most 5 minutes).
	 */
	public synchronized LookupTable waitForLut() {
		long end = System.currentTimeMillis() + Timeout;
		while (params == null && System.currentTimeMillis() < end) {
			try {
				wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				break;
			}
		}
		return accessLut();
	}
}
