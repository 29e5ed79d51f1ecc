package com.dalvelia.renderer.interaction;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.json.JSONObject;

/**
 * Base of the interaction handlers. The client sends an interaction as events with a JSON
 * payload: a drag as Start ("xPos", "yPos"), Progress ("xPos", "yPos" of the first move, "xDrag",
 * "yDrag" from there) and End; a click or wheel step as Single ("xPos", "yPos", "xTicks",
 * "yTicks", "zTicks"); each may carry the text of the action as "payload". Sub-classes override the
 * handle methods or the coordinate methods.
 */
public abstract class InteractionHandler implements IInteractionHandler {

	/**
	 * A virtual trackball: a drag from p1 to p2 (display coordinates scaled to -1..1) turns a
	 * sphere under the pointer; near its rim the sphere becomes a hyperbolic sheet.
	 */
	public static class TrackballRotation {

		protected static final double Size = 0.8;

		/**
		 * @param q gets the rotation as quaternion x, y, z, w
		 */
		public void computeRotation(float[] q, float p1x, float p1y, float p2x, float p2y) {
			if (p1x == p2x && p1y == p2y) {
				q[0] = 0;
				q[1] = 0;
				q[2] = 0;
				q[3] = 1;
				return;
			}
			Vector3d v1 = new Vector3d(p1x, p1y, project(p1x, p1y));
			Vector3d v2 = new Vector3d(p2x, p2y, project(p2x, p2y));
			Vector3d axis = new Vector3d();
			axis.cross(v2, v1);
			Vector3d d = new Vector3d();
			d.sub(v1, v2);
			double t = Math.max(-1.0, Math.min(1.0, d.length() / (2.0 * Size)));
			double phi = 2.0 * Math.asin(t);
			axis.normalize();
			double s = Math.sin(phi / 2.0);
			q[0] = (float) (axis.x * s);
			q[1] = (float) (axis.y * s);
			q[2] = (float) (axis.z * s);
			q[3] = (float) Math.cos(phi / 2.0);
		}

		protected static double project(double x, double y) {
			double d = Math.sqrt(x * x + y * y);
			if (d < Size * Math.sqrt(0.5)) {
				return Math.sqrt(Size * Size - d * d);
			}
			double t = Size / Math.sqrt(2.0);
			return t * t / d;
		}

		/**
		 * @param m gets the rotation of the quaternion q
		 */
		public void build_rotmatrix(Matrix4d m, float[] q) {
			double x = q[0], y = q[1], z = q[2], w = q[3];
			m.setIdentity();
			m.m00 = 1 - 2 * (y * y + z * z);
			m.m01 = 2 * (x * y - z * w);
			m.m02 = 2 * (z * x + y * w);
			m.m10 = 2 * (x * y + z * w);
			m.m11 = 1 - 2 * (z * z + x * x);
			m.m12 = 2 * (y * z - x * w);
			m.m20 = 2 * (z * x - y * w);
			m.m21 = 2 * (y * z + x * w);
			m.m22 = 1 - 2 * (y * y + x * x);
		}
	}

	protected Boolean initialized;

	/**
	 * Called before the first event.
	 *
	 * @return false when the handler can not work with its renderer; it then ignores all events
	 */
	protected boolean initialize() {
		return true;
	}

	public Update handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (initialized == null) {
			initialized = initialize();
		}
		if (!initialized) {
			return Update.None;
		}
		JSONObject payload = event.getPayload() instanceof JSONObject ? (JSONObject) event.getPayload() : null;
		EventDiscardInfo di = event.getDiscardInfo();
		if (di == EventDiscardInfo.Start) {
			return handleStart(payload);
		}
		if (di == EventDiscardInfo.Progress) {
			return handleProgress(payload);
		}
		if (di == EventDiscardInfo.End) {
			return handleEnd(payload);
		}
		return handleSingle(payload, result);
	}

	protected Update handleStart(JSONObject payload) {
		return start(payload.getInt("xPos"), payload.getInt("yPos"), payload.optString("payload", null));
	}

	protected Update handleProgress(JSONObject payload) {
		return progress(payload.getInt("xPos") + payload.optInt("xDrag"), payload.getInt("yPos") + payload.optInt("yDrag"),
				payload.optString("payload", null));
	}

	protected Update handleEnd(JSONObject payload) {
		return end(payload != null ? payload.optString("payload", null) : null);
	}

	protected Update handleSingle(JSONObject payload, IResultInfo result) {
		return handleSingle(payload);
	}

	protected Update handleSingle(JSONObject payload) {
		if (payload == null) {
			return single(0, 0, 0, 0, 0);
		}
		return single(payload.optInt("xPos"), payload.optInt("yPos"), payload.optInt("xTicks"),
				payload.optInt("yTicks"), payload.optInt("zTicks"));
	}

	/**
	 * @param payload the text of the client's action, may be null
	 */
	public Update start(int xCoord, int yCoord, String payload) {
		return start(xCoord, yCoord);
	}

	public Update start(int xCoord, int yCoord) {
		return Update.None;
	}

	public Update progress(int xCoord, int yCoord, String payload) {
		return progress(xCoord, yCoord);
	}

	public Update progress(int xCoord, int yCoord) {
		return Update.None;
	}

	public Update end(String payload) {
		return end();
	}

	public Update end() {
		return Update.None;
	}

	public Update single(int xCoord, int yCoord, int xTicks, int yTicks, int zTicks) {
		return Update.None;
	}
}
