/*
 * Serves as the static link between the capture UI and the remote event manager. The send methods
 * build JSON payloads and address them to destinations scoped by channel, of the form
 * "ch.<chan>.". Once connect has run, incoming capture and display-set events reach
 * CaptureHandler, which parses their JSON and passes the values to every registered
 * ICaptureHandler. The static fields chan and activeDsNr are shared by both directions, so
 * setChannel must run before connect or before any send builds an address.
 */
package com.dalvelia.web.app.capture.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.lib.event.client.EventHandler;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.event.client.IEventHandler;
import com.dalvelia.web.lib.event.client.IResultInfo;
import com.dalvelia.web.lib.event.client.IUndoInfo;
import com.dalvelia.web.lib.event.client.SaveEventHandler;

import java.util.ArrayList;
import java.util.List;

public class EventComm
{
	// the registered event handler
    protected static IEventHandler eHan;

    // the number of the active displayset
    protected static int activeDsNr = 1;

    /**
     * Holds the channel id that Capture sets once at startup, which defaults to "0".
     */
    protected static String chan;
    
    // register the capture event handler
    public static void connect()
    {
        // register a capture handler for the capture and displayset focus events of channel chan
        EventManager.getInstance().register( eHan = new SaveEventHandler( new CaptureHandler() ),  
        		new String[] { "ch." + chan + ".capture", "ch." + chan + ".focus.displayset" } );
    }
    
    // unregister all events used by this panel
    public static void disconnect()
    {
        // This passes the same wrapper instance that connect stored, since that is the object the
        // manager holds.
        EventManager.getInstance().unregister( eHan );
        EventManager.getInstance().unregister();
    }

    
    public static void setChannel( String chan )
    {
    	EventComm.chan = chan;
    }
    
    public static String getChannel()
    {
    	return chan;
    }
    
    // send select capture event
    //
    public static void sendSelectCaptureEvent( String content )
    {
        // Reads activeDsNr, which starts at 1 and is updated by activateDisplaySet events, so the
        // drop targets the display set that is active when the method is called.
        int disp = activeDsNr;
        
        JSONObject cmd = new JSONObject();
        cmd.put( "cmd", new JSONString( "replace" ) );
        // JSONObject.put replaces the earlier value for the same key, so the payload carries
        // "load" as cmd.
        cmd.put( "cmd", new JSONString( "load" ) );
        // The display number is sent as a string, so activeDsNr 2 becomes "2".
        cmd.put( "disp", new JSONString( "" + disp ) );
        cmd.put( "cont", new JSONString( content ) );
        
        IEvent select = EventManager.getInstance().createEvent( "contentDrop" );
        select.setPayload( cmd );
        // With channel "0", the event goes to "ch.0.data.handler".
        select.setDestination( "ch." + chan + ".data.handler" );
        select.sendAsync();
    }
    
    // send the event to remove one capture frame
    //
    public static void sendRemoveCaptureEvent( int movIdx, int fraId )
    {
        JSONObject info = new JSONObject();
        // Both values are sent as JSON numbers and identify the movie and the frame for the
        // capture handler on this channel.
        info.put( "movIdx", new JSONNumber( movIdx ) );
        info.put( "fraId", new JSONNumber( fraId ) );
        IEvent reorder = EventManager.getInstance().createEvent( "captures.remove" );
        reorder.setPayload( info );
        reorder.setDestination( "ch." + chan + ".capturehandler" );
        reorder.sendAsync();
    }
    
    // send the event to reorder captures (move one frame)
    //
    public static void sendReorderCapturesEvent( int movIdx, int fraId, int dstIdx )
    {
        JSONObject info = new JSONObject();
        info.put( "movIdx", new JSONNumber( movIdx ) );
        // dstIdx is the target position of the frame named by fraId within movie movIdx.
        info.put( "dstIdx", new JSONNumber( dstIdx ) );
        info.put( "fraId", new JSONNumber( fraId ) );
        IEvent reorder = EventManager.getInstance().createEvent( "captures.reorder" );
        reorder.setPayload( info );
        reorder.setDestination( "ch." + chan + ".capturehandler" );
        reorder.sendAsync();
    }

    // send the event to create a new movie
    //
    public static void sendNewMovieEvent( JSONObject movie )
    {
        IEvent dvr = EventManager.getInstance().createEvent( "captures.movie.new" );
        // The caller's JSON object is sent as the payload without any changes.
        dvr.setPayload( movie );
        dvr.setDestination( "ch." + chan + ".capturehandler" );
        dvr.sendAsync();
    }

    // send the event to take the capture
    //
    public static void sendAddCaptureEvent()
    {
        JSONObject p = new JSONObject();
        // The capture request always has position 0,0 and an empty payload string.
        p.put( "yPos", new JSONNumber( 0 ) );
        p.put( "xPos", new JSONNumber( 0 ) );
        p.put( "payload", new JSONString( "" ) );
        
        IEvent capture = EventManager.getInstance().createEvent( "action.capture.frame" );
        capture.setPayload( p );
        // This goes to the backend of the active display set, so channel "0" with activeDsNr 3
        // gives "ch.0.represent.ds.3.back".
        capture.setDestination( "ch." + chan + ".represent.ds." + activeDsNr + ".back" );
        capture.sendAsync();
    }

    
    
    
    // handler stuff
    //
    
    protected static List<ICaptureHandler> handlers = new ArrayList<ICaptureHandler>();
    
    public static void registerCaptureHandler( ICaptureHandler handler )
    {
    	// There is no duplicate check, so a handler registered twice is notified twice, and remove
    	// drops only its first occurrence.
    	handlers.add( handler );
    }

    public static void unregisterCaptureHandler( ICaptureHandler handler )
    {
    	handlers.remove( handler );
    }
    
    public static void notifyCaptureAvailable( int mov, int fraId, Image image, String docUid )
    {
    	// Listeners are notified in registration order, and the list size is read again on each
    	// pass.
    	for ( int i = 0; i < handlers.size(); ++i )
    		handlers.get( i ).notifyCaptureAvailable( mov, fraId, image, docUid );
    }

    public static void notifyCapturesReordered( int mov, int[] fraIds )
    {
    	for ( int i = 0; i < handlers.size(); ++i )
    		handlers.get( i ).notifyCapturesReordered( mov, fraIds );
    }

    public static void notifyMovieUpdate( int mov, String name, int hDim, int vDim, int nrOfFrames, int fps )
    {
    	for ( int i = 0; i < handlers.size(); ++i )
    		handlers.get( i ).notifyMovieUpdate( mov, name, hDim, vDim, nrOfFrames, fps );
    }


    
    // event handler implementation for capture
    //
    protected static class CaptureHandler extends EventHandler
    {
        // update image after capturing
        protected void capturesAvailable( JSONObject capture )
        {
            // The keys mov and id must be present, while img and dId are optional and become null
            // when missing. Casting to int truncates the value, so 4.0 becomes 4.
            int mov = (int) capture.get( "mov" ).isNumber().doubleValue();
            int fraId = (int) capture.get( "id" ).isNumber().doubleValue();
            String base64 = capture.containsKey( "img" ) ? capture.get( "img" ).isString().stringValue() : null;
            String dId = capture.containsKey( "dId" ) ? capture.get( "dId" ).isString().stringValue() : null;
            
            // The img string is used directly as the Image URL, and no Image is created when img
            // is absent.
            Image image = base64 != null ? new Image( base64 ) : null;

            notifyCaptureAvailable( mov, fraId, image, dId );
        }

        // reorder capturesFrames
        protected void capturesReordered( JSONObject info )
        {
            int mov    = (int) info.get( "mov" ).isNumber().doubleValue();
            JSONArray jArr  = info.get( "fraIds" ).isArray();
            // The array keeps the order sent by the server, and that order is the new frame order
            // for movie mov.
            int[] fraIds = new int[ jArr.size() ];
            for( int i = 0; i < jArr.size(); i++ )
            {
                fraIds[ i ] = (int) jArr.get( i ).isNumber().doubleValue();
            }

            notifyCapturesReordered( mov, fraIds );
        }

        // update movie
        protected void movieUpdate( JSONObject movie )
        {
            int mov = (int) movie.get( "mov" ).isNumber().doubleValue();
            String name = movie.containsKey( "name" ) ? movie.get( "name" ).isString().stringValue() : null;
            // A missing numeric field becomes -1 and a missing name becomes null, so listeners can
            // tell which values were not sent.
            int hDim = movie.containsKey( "hDim" ) ? (int) movie.get( "hDim" ).isNumber().doubleValue() : -1;
            int vDim = movie.containsKey( "vDim" ) ? (int) movie.get( "vDim" ).isNumber().doubleValue() : -1;
            int nrOfFrames = movie.containsKey( "nrOfFrames" ) ? (int) movie.get( "nrOfFrames" ).isNumber().doubleValue() : -1;
            int fps = movie.containsKey( "fps" ) ? (int) movie.get( "fps" ).isNumber().doubleValue() : -1;

            notifyMovieUpdate( mov, name, hDim, vDim, nrOfFrames, fps );
        }

        public void handleEvent( IEvent event, IUndoInfo undo, IResultInfo result )
        {
            // Events are dispatched by event id and any other id is ignored. Each cast assumes the
            // payload has the matching JSON type, and activateDisplaySet carries a JSONNumber.
            if ( "captures.available".equals( event.getEventId() ) )
                capturesAvailable( (JSONObject)event.getPayload() );
            else if ( "captures.movie.update".equals( event.getEventId() ) )
                movieUpdate( (JSONObject)event.getPayload() );
            else if ( "captures.reordered".equals( event.getEventId() ) )
                capturesReordered( (JSONObject)event.getPayload() );
            else if ( "activateDisplaySet".equals( event.getEventId() ) )
                displaysetActivate( (JSONNumber) event.getPayload() );
        }

        /**
         * Undo events have no effect on the capture UI.
         */
        public void handleUndoEvent( IEvent event, IUndoInfo undo, IResultInfo result )
        {}

        // store the number of the activated displayset
        //
        void displaysetActivate( JSONNumber dsNrJSON )
        {
            // Later calls to sendSelectCaptureEvent and sendAddCaptureEvent address this display
            // set, so a payload of 2.0 selects display set 2.
            activeDsNr = (int) dsNrJSON.doubleValue();
        }
    }
}
