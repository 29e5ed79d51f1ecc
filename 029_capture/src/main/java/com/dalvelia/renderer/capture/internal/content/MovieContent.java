package com.dalvelia.renderer.capture.internal.content;

import com.dalvelia.dicom.extractor.IDropContent;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

//----------------------------------------------------------------------------------------------------------
// CLASS MovieContent
//----------------------------------------------------------------------------------------------------------

/**
 * @description This class implements the IDropContent 
 */
public class MovieContent implements IDropContent
{
    //                                                              attributes
    // protected ----------------------------------------------------------------------------------
    
    protected static final int eventCapturesGet = EventManager.getEventId ( "captures.get" );

    
    //                                                              core interface
    // public -------------------------------------------------------------------------------------
    
    public byte[] getContent ( String base64orURL )
    {
        // Only the "mov-panel" prefix is checked; the next step assumes "://" follows and strips
        // its full length.
        if ( !base64orURL.startsWith ( "mov-panel" ) ) return null;
        
        String content = base64orURL.substring ( "mov-panel://".length () );
        String chan = content.substring ( "ch.".length () );
        
        chan = chan.substring ( 0 , chan.indexOf ( '.' ) );
        
        // Skips "ch.", the channel and its dot: for "ch.3.abc" this is 3 + 1 + 1 = 5 characters,
        // leaving the key "abc".
        content = content.substring ( "ch.".length () + chan.length () + 1 );

        IEvent event = EventManager.getInstance ().createEvent ( eventCapturesGet );
        event.setPayload ( content );
        event.setDestination ( null , "ch." + chan + ".capturehandler" );
        
        // Blocks until the handler answers, so the bytes are ready when the method returns.
        IResultInfo resInfo = event.sendSync ();
        
        return (byte []) resInfo.get ( "capture" );
    }
}
