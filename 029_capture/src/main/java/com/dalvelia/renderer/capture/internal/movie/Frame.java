/*
 * One captured image in a movie, built from a rendition map. Each frame gets an id from a shared
 * counter. When the constructor finds image bytes, it resizes them to a preview and keeps that
 * preview as a base64 data URL. The display size comes from the map, either given directly or
 * taken from a transform stack.
 */
package com.dalvelia.renderer.capture.internal.movie;

import com.dalvelia.renderer.capture.internal.GalleryPreviewResizer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.Base64;

import java.util.Map;

public class Frame
{
    //                                                              constants
    // protected ----------------------------------------------------------------------------------

    protected static final int defaultPreviewSize = 100;

    //                                                              attributes
    // protected ----------------------------------------------------------------------------------
    
    protected static int frameIdCounter = 0;
    
    protected int                 frameId;
    protected Map<String,Object> rendition;
    protected String              base64;

    //                                                              constructor
    // public -------------------------------------------------------------------------------------
    
    public Frame ( Map<String,Object> rendition )
    {
        this.rendition = rendition;
        
        // The lock is on the class because the counter is static, so frames built at the same time
        // on several threads still get distinct ids.
        synchronized ( Frame.class )
        {
            this.frameId = frameIdCounter;
            
            frameIdCounter++;
        }
        
        // The preview is made once, at construction, from the map's contents at that moment.
        byte[] resized = getResizedRendition ();
        
        // With no "rendition-exif" bytes, getBase64 returns null for this frame.
        if ( null == resized ) return;
        
        // The prefix is given to the encoder, so the stored string can be used directly as an
        // image data URL.
        base64 = new String ( Base64.encode ( "data:image/png;base64," , resized , resized.length ) );
    }

    //                                                              methods
    // public -------------------------------------------------------------------------------------

    public byte[] getResizedRendition ()
    {
        byte[] content = getRendition ();
        
        if ( null == content ) return null;
        
        // Scales the image to fit a 100-pixel preview.
        return GalleryPreviewResizer.resizeToFit ( content , defaultPreviewSize );
    }

    public byte[] getRendition ()
    {
        return (byte []) rendition.get ( "rendition-exif" );
    }
    
    /**
     * An explicit "size" entry wins. Otherwise the transform stack's display width and height are
     * used. With neither, the result is null.
     */
    public int[] getDisplaySize ()
    {
        int[] size = (int[]) rendition.get ( "size" );
        
        if ( null != size ) return size;
        
        TrafoStack tStack = (TrafoStack) rendition.get ( "tStack" );
        
        if ( null == tStack ) return null;
        
        int width  = tStack.getDispWidth ();
        int height = tStack.getDispHeight ();
        
        return new int[]{ width, height };
    }

    public String getBase64 ()
    {
        return base64;
    }

    public int getFrameId ()
    {
        return frameId;
    }
}
