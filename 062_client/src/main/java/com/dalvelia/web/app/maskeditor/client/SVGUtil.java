/*
 * Formats three integer colour channels as a lowercase "#RRGGBB" hex string, for use as an SVG
 * colour value.
 */
package com.dalvelia.web.app.maskeditor.client;

public class SVGUtil {

    /**
     * Constructs the RRGGBB formated hex-string representing the color.
     */
    public static String toColorString(int r, int g, int b) {
        String rs = Integer.toHexString(r);
        String gs = Integer.toHexString(g);
        String bs = Integer.toHexString(b);
        // Single-digit hex values get a leading zero, so (255, 10, 0) gives "ff", "0a", "00" and
        // then "#ff0a00".
        if (rs.length() < 2)
            rs = "0" + rs;
        if (gs.length() < 2)
            gs = "0" + gs;
        if (bs.length() < 2)
            bs = "0" + bs;
        return "#" + rs + gs + bs;
    }
}
