/*
 * Drawable form of a markup: 2D and 3D paint and meta calls write into a JSON content object,
 * alongside hooks for secondary capture, shrink and finish, plus the state tickets and visibility.
 */
package com.dalvelia.markup.markups;

import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

public interface IMarkupVisual {
    void paint2d(Graphics2D g, JSONObject content, Map<TrafoStack, TrafoStack> scTrafoMap, Map<String, Object> attr, int jId, int vpId);

    void meta2d(JSONObject content);

    void paint3d(Graphics2D g, JSONObject content, Map<TrafoStack, TrafoStack> scTrafoMap, Map<String, Object> attr, int jId, int vpId);

    void meta3d(JSONObject content);

    void secondaryCapture(DicomObject sc);

    void shrink();

    void finish();

    int getStatePixTicket();

    int getStateMetaTicket();

    boolean isVisible();
}
