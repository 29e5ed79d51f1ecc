/*
 * Contract for a single rendition display tile: identity, overlay updating and painting, image
 * loading, and the sizing and offset calls a grid panel such as ImageBoxPanel uses to place it by
 * tile index.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.internal.DelayedPainterContext;

public interface IDisplay {

    int getUpdateIdx();

    // for overlay action usage
    String getUIPath();

    int getDsNr();

    String getRenId();

    String getTilePath();

    DelayedPainterContext getDelayedContext();

    /**
     * ImageBoxPanel passes true only to the first display it adds, or the first it finds when
     * resetting.
     */
    void setUpdateRepresent( boolean updateRepresent );

    boolean isUpdateRepresent();

    void updateProperties( final JSONObject properties, String renId );

    void resizeOverlays();

    void updateOverlays( final JSONArray overlays, final int width, DelayedPainter delayedPainterCreator );

    void paintOverlays( final JSONArray overlays, final int width );

    String getImageUrl();
    /**
     * NOT synchronized
     */
    void prefetchAndLoadImage( final String imgUrl, int[] imgSize, JSONArray overlays, JSONObject properties, DelayedPainter delayedPainterCreator );

    int getTileIndex();

    void setTotalSize( int width, int height );

    void setPixelSize( int width, int height );

    int getOriginalWidth();

    int getOriginalHeight();

    /**
     * A result of 0 makes ImageBoxPanel skip sizing and centering when it does not resize
     * displays.
     */
    double getScaleFactor();

    void setBaseOffsets( int baseLeft, int baseTop );

    void setOffsets( int left, int top );

    int getOffLeft();

    int getOffTop();

    int getRenditionWidth();

    int getRenditionHeight();

    void setContextMenu( JSONObject contextMenu );

}
