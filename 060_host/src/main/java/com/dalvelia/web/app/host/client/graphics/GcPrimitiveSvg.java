/*
 * Draws images referenced by the URL under key i, placed by the matrix under key m and scaled from
 * the original canvas size to the current one. prefetch starts loading each URL once and keeps its
 * Image in a map keyed by the URL. drawPrimitive takes that Image out of the map, or creates a new
 * one if none is waiting, so each prefetch serves one draw.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * A primitive to handle svg graphics.
 *
 */
public class GcPrimitiveSvg implements GcPrimitive {

    protected Map<JSONString, Image> prefetched;

    public GcPrimitiveSvg() {

        prefetched = new HashMap<JSONString, Image>();
    }

    @Override
    public void prefetch(DelayedPainter dp, JSONValue data) {

        JSONObject obj = data.isObject();
        JSONString svg = obj.get("i").isString();

        // A URL already waiting is not loaded again, and the DelayedPainter is registered only on
        // the first request.
        if (prefetched.containsKey(svg)) {

            return;
        }

        Image img = new Image();

        prefetched.put(svg, img);

        // The load handler is added before setUrl so the load event cannot be missed.
        img.addLoadHandler(dp);
        img.setUrl(svg.stringValue());

        // A zero width means the image is not loaded yet; it is attached hidden to the page and
        // taken off again after drawing.
        if (img.getWidth() == 0) {

            img.setVisible(false);
            RootPanel.get().add(img);
        }
    }

    @Override
    public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data, int origWidth, int origHeight) {

        JSONObject obj = data.isObject();
        JSONString svg = obj.get("i").isString();
        JSONArray mat = obj.get("m").isArray();

        Matrix matT = new Matrix(mat);

        // fix matrix scales to current canvas size

        Matrix m = new Matrix();

        // Maps original coordinates to the canvas's current pixel size; an original width of 512
        // on a 1024-pixel canvas gives m00 = 2.
        m.m00 = gc.getCanvas().getWidth() / (double) origWidth;
        m.m11 = gc.getCanvas().getHeight() / (double) origHeight;
        m.m22 = 1;

        m.mul(matT);

        // draw

        Image img = null;

        gc.save();

        try {

            img = prefetched.remove(svg);

            if (img == null) {

                img = new Image(svg.stringValue());
            }

            // Passes the matrix to setTransform in canvas order a, b, c, d, e, f, taking the
            // translation from m03 and m13.
            gc.setTransform(m.m00, m.m10, m.m01, m.m11, m.m03, m.m13);
            gc.drawImage(ImageElement.as(img.getElement()), 0, 0);
        } catch (Throwable th) {

            ConsoleLog.log(Level.SEVERE, "Error drawing svg image: " + th.toString());
        }

        // Reached even when drawing fails, since the error is caught and logged.
        gc.restore();

        RootPanel.get().remove(img);
    }
}
