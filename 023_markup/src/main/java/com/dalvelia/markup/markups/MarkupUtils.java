/*
 * Static helpers that turn markup geometry and text into JSON drawing commands and build key
 * strings. Coordinates are written as flat arrays of QRndDouble values. Annotation helpers append
 * their commands to an overlay's "gcs" array, creating it when absent, so several calls accumulate
 * in call order.
 */
package com.dalvelia.markup.markups;

import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.utils.math.QRndDouble;

import java.awt.Color;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkupUtils {
    public static String toKey(String str) {
        // Every dot becomes an underscore, e.g. "1.2.3" gives "1_2_3", so toForKey("1.2") yields
        // "markup.domain.for.1_2"; the channel in toChanForKey is inserted unchanged.
        return str.replace('.', '_');
    }

    public static String toForKey(String str) {
        return "markup.domain.for." + toKey(str);
    }

    public static String toChanForKey(String channel, String str) {
        return "markup.domain.chfor." + channel + "." + toKey(str);
    }

    public static String toDsKey(String channel, int dsNr) {
        // For example, channel "a" and dsNr 3 give "ch.a.ds.3.markup".
        return "ch." + channel + ".ds." + dsNr + ".markup";
    }

    public static final void drawStyle(JSONArray cmds, MarkupStyle.ShadowStyle shadow, MarkupStyle.FillStyle fill, Color col) {
        // Create style command
        String s = null;
        // Filled wins over any shadow; otherwise Outline gives "o" and every other case gives "p".
        // The "f" value carries col.getRGB(), which includes the alpha byte.
        if (fill == MarkupStyle.FillStyle.Filled) {
            s = "f";
        } else if (shadow == MarkupStyle.ShadowStyle.Outline) {
            s = "o";
        } else {
            s = "p";
        }
        cmds.put(new JSONObject().put("c", "s").put("s", s).put("f", col.getRGB()));
    }

    public static final void drawAnnotation(JSONObject ovl, String s, Point3d[] points, Color col) {
        Point2d pos = MarkupUtils.getPos(points);
        drawAnnotation(ovl, s, pos.x, pos.y, col);
    }

    public static final void drawAnnotation(JSONObject ovl, String[] s, Point3d[] points, Color col) {
        Point2d pos = MarkupUtils.getPos(points);
        drawAnnotation(ovl, s, pos.x, pos.y, col);
    }

    public static final Point2d getPos(Point3d[] points) {
        // Determine southernmost point
        Point2d pos = new Point2d(-Double.MAX_VALUE, -Double.MAX_VALUE);
        // Starting at -MAX_VALUE lets the first point win, and the strict > keeps the earliest of
        // equal y values: (0,5),(3,9),(7,9) gives (3,9). An empty array returns (-MAX_VALUE,
        // -MAX_VALUE).
        for (int i = 0; i < points.length; i++) {
            if (points[i].y > pos.y) {
                pos.y = points[i].y;
                pos.x = points[i].x;
            }
        }
        return pos;
    }

    public static final void drawAnnotation(JSONObject ovl, String s, double x, double y, Color col) {
        // Retrieve commands
        JSONArray cmds = ovl.optJSONArray("gcs");
        if (cmds == null) {
            // The new array is stored in ovl before use, so later calls append to it.
            ovl.put("gcs", cmds = new JSONArray());
        }

        // Create annotation data command
        JSONObject data = new JSONObject();
        // Here the command's "d" is a single object, while the String[] overload puts an array of
        // such objects.
        data.put("t", s);
        data.put("p", createPoint(x, y));
        data.put("f", col.getRGB());

        // Create annotation command
        cmds.put(new JSONObject().put("c", "p").put("p", "t").put("d", data));
    }

    public static final void drawAnnotation(JSONObject ovl, String[] s, double x, double y, Color col) {
        // Retrieve commands
        JSONArray cmds = ovl.optJSONArray("gcs");
        if (cmds == null) {
            ovl.put("gcs", cmds = new JSONArray());
        }

        // Create single annotation data entry
        JSONArray datas = new JSONArray();
        for (int i = 0; i < s.length; i++) {
            // Create annotation data command
            JSONObject data = new JSONObject();
            data.put("t", s[i]);
            // Every line gets the same point and colour.
            data.put("p", createPoint(x, y));
            data.put("f", col.getRGB());
            datas.put(data);
        }

        // Create annotation command
        cmds.put(new JSONObject().put("c", "p").put("p", "t").put("d", datas));
    }

    /**
     * Values are wrapped in QRndDouble rather than written as raw doubles.
     */
    public static final JSONArray createPoint(double x, double y) {
        JSONArray p = new JSONArray();
        p.put(new QRndDouble(x));
        p.put(new QRndDouble(y));
        return p;
    }
    
    public static final JSONArray createPoint(double x, double y, double z) {
        JSONArray p = new JSONArray();
        p.put(new QRndDouble(x));
        p.put(new QRndDouble(y));
        p.put(new QRndDouble(z));
        return p;
    }

    /**
     * z is dropped: two points give [x0, y0, x1, y1].
     */
    public static final JSONArray createPoints(Point3d[] pts) {
        JSONArray data = new JSONArray();
        for (int i = 0; i < pts.length; i++) {
            Point3d pt = pts[i];
            data.put(new QRndDouble(pt.x));
            data.put(new QRndDouble(pt.y));
        }
        return data;
    }

    public static final JSONArray createLine(Point3d[] pts, int off) {
        JSONArray data = new JSONArray();
        // Reads pts[off] and pts[off + 1], so off + 1 must be below pts.length or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < 2; i++) {
            Point3d pt = pts[off + i];
            data.put(new QRndDouble(pt.x));
            data.put(new QRndDouble(pt.y));
        }
        return data;
    }

    public static final JSONArray createPoints(Point2d[] pts) {
        JSONArray data = new JSONArray();
        for (int i = 0; i < pts.length; i++) {
            Point2d pt = pts[i];
            data.put(new QRndDouble(pt.x));
            data.put(new QRndDouble(pt.y));
        }
        return data;
    }

    public static final JSONArray createLines(Point2d f, Point2d t) {
        // Produces one four-value segment [f.x, f.y, t.x, t.y], the same layout as createLine.
        return createLine(f.x, f.y, t.x, t.y);
    }

    public static final JSONArray createLine(double fx, double fy, double tx, double ty) {
        JSONArray data = new JSONArray();

        data.put(new QRndDouble(fx));
        data.put(new QRndDouble(fy));
        data.put(new QRndDouble(tx));
        data.put(new QRndDouble(ty));
        return data;
    }

}
