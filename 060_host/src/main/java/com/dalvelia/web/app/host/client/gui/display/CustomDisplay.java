/*
 * Base for displays that render content themselves rather than showing tile images. The rendition
 * source is either an inline data URL, decoded on the spot, or a URL fetched with an HTTP GET.
 * Either way, the bytes go to the subclass through setContent. Sizing fits the original size into
 * the total size with one uniform scale factor. Offsets, overlays, context menus and page sizes
 * are ignored or return fixed values.
 */
package com.dalvelia.web.app.host.client.gui.display;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.lib.shared.client.codec.Base64;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public abstract class CustomDisplay extends GeneralDisplay
{
    /**
     * A value of 0 means no factor has been computed yet; scaled and unscaled then return
     * positions unchanged.
     */
    protected double scaleFactor = 0;
    protected int totalWidth, totalHeight, scaledWidth, scaledHeight;
    /**
     * These default to 500x500 until a subclass changes them, and they feed updateScaleFactor.
     */
    protected int origWidth = 500, origHeight = 500;
    
    /**
     * <code>Base64Start</code> defines the rendition url identifying Base64 encoded data.
     */
    protected final static String Base64Start = "data:";

    /**
     * Creates a new custom display.
     */
    public CustomDisplay(String wigUid, int dsNr, int tileIdx, int updateIdx)
    {
        super(wigUid, dsNr, tileIdx, updateIdx);
        sinkEvents(Event.ONCONTEXTMENU);
    }

    @Override
    public void setSize(String width, String height)
    {
        // Sizing goes through setTotalSize; this override only alerts and changes nothing.
        Window.alert("must not call setSize");
    }


    @Override
    public int getPageWidth()
    {
        // Page sizes are not supported here; the call is logged as severe and 0 is returned.
        ConsoleLog.log(Level.SEVERE, "getPageWidth() called");
        return 0;
    }

    @Override
    public int getPageHeight()
    {
        ConsoleLog.log(Level.SEVERE, "getPageHeight() called");
        return 0;
    }

    @Override
    public void setTotalSize(int width, int height)
    {
        totalWidth = width;
        totalHeight = height;
        updateScaleFactor();
    }

    protected void updateScaleFactor()
    {
        double oriWidth = getOriginalWidth();
        double oriHeight = getOriginalHeight();
        // With a zero original width, the previous factor and scaled sizes are kept.
        if(oriWidth == 0) return;
        
        // The smaller ratio fits the whole image. Example: total 800x300 over original 500x500
        // gives 1.6 and 0.6, so the factor is 0.6 and the scaled size is 300x300.
        double facWidth = totalWidth / oriWidth;
        double facHeight = totalHeight / oriHeight;
        scaleFactor = Math.min(facWidth, facHeight);
        scaledWidth  = (int) (scaleFactor * oriWidth);
        scaledHeight = (int) (scaleFactor * oriHeight);
    }

    /**
     * @return the scale factor used to scale the displayed image.
     */
    @Override
    public double getScaleFactor()
    {
        return scaleFactor;
    }

    @Override
    public double scaled(double pos)
    {
        if(scaleFactor == 0)return pos;
        // With a factor of 0.6, scaled(100) is 60 and unscaled(60) is 100.
        return pos * scaleFactor;
    }

    @Override
    public double unscaled(double pos)
    {
        if(scaleFactor == 0) return pos;
        return pos / scaleFactor;
    }
    
    @Override
    public int getOriginalWidth()
    {
        return origWidth;
    }

    @Override
    public int getOriginalHeight()
    {
        return origHeight;
    }

    /**
     * @return the current drawing width.
     */
    @Override
    public int getWidth()
    {
        return totalWidth;
    }

    /**
     * @return the current drawing height.
     */
    @Override
    public int getHeight()
    {
        return totalHeight;
    }

    /**
     * Offsets are not tracked, so getOffLeft and getOffTop always report 0.
     */
    @Override
    public void setBaseOffsets(int left, int top)
    {
    }

    @Override
    public void setOffsets(int left, int top)
    {
    }

    @Override
    public int getOffLeft()
    {
        return 0;
    }

    @Override
    public int getOffTop()
    {
        return 0;
    }

    @Override
    public void setContextMenu(JSONObject menu)
    {
    }

    @Override
    public void resizeOverlays()
    {
    }

    @Override
    public void updateOverlays(JSONArray ovls, int minOvlLayer, DelayedPainter painterParent) {
    }
    
    @Override
    public void paintOverlays(JSONArray ovls, int minOvlLayer)
    {
    }

    /**
     * Skips 5 + 18 = 23 characters, a fixed prefix length that assumes the "image/jpeg:base64,"
     * form whatever the actual media type.
     */
    protected static final int Base64Skip = Base64Start.length() + "image/jpeg:base64,".length();
    protected String url;    

    /**
     * @return the image url which is currently being shown  
     */
    @Override
    public String getImageUrl(){
        return url;
    }

    @Override
    public synchronized void prefetchAndLoadImage(String src, int[] pageRange, JSONArray overlays, JSONObject jc,
            DelayedPainter painterParent)
    {
        // The URL is stored before loading, so getImageUrl reports it even if the load fails.
        url = src;
        try {
            // A missing "renCnt" entry makes get return null and isObject throw; the catch below
            // logs it.
            JSONObject renCnt = jc.get("renCnt").isObject();  
            if(src.startsWith(Base64Start))
            {
                // handle base64 encoded data
                
                String sub = src.substring(Base64Skip);
                byte[] dec = Base64.decode(sub);                                        // decode the url payload
                // Inline payloads are decoded twice, while fetched responses are decoded once.
                dec = Base64.decode(new String(dec));                                   // the payload is Base64 encoded again
                setContent(renCnt, dec);
            }
            else
            {
                RequestBuilder requestBuilder = new RequestBuilder(RequestBuilder.GET, src);
                // The request is asynchronous, so setContent runs later from the callback, outside
                // this try block.
                requestBuilder.sendRequest(null, new PrefetchCallback(renCnt));
            }
        } catch (Throwable th) {
            // Any failure, including bad Base64, is logged with a fixed message and dropped, so
            // setContent is not called.
            ConsoleLog.log(Level.SEVERE, "prefetchAndLoadImage Exception");
        }
    }
    
    protected abstract void setContent(JSONObject jo, byte[] bytes);

    /**
     * Carries the renCnt object from the request to setContent when the response arrives.
     */
    protected class PrefetchCallback implements RequestCallback {
        protected JSONObject renContent;
        
        public PrefetchCallback(JSONObject jo)
        {
            renContent = jo;
        }
        
        @Override
        public void onResponseReceived(Request request, Response response) {
            // Only status 200 is used; any other status is logged and produces no content.
            if(response.getStatusCode() != Response.SC_OK)
            {
                ConsoleLog.log(Level.SEVERE, "failed");
                return;
            }
            CustomDisplay.this.setContent(renContent, Base64.decode(response.getText()));
        }

        @Override
        public void onError(Request request, Throwable exception)
        {
            ConsoleLog.log(Level.SEVERE, "failed");
        }        
    }
    
    @Override
    public String getRenId()
        {
           return null;
        }
}
