/*
 * Image button that sends one command to the server and then shows a countdown in place of the
 * image. A click posts an object with "id", "as", "cm" and "pa" through EventComm.send with its
 * own callback. The reply's "hn" number sets how many seconds the countdown runs before the image
 * returns. update sets which target the next click addresses.
 */
package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.maintenance.client.EventComm;

import java.util.logging.Level;

public class RefreshBtn extends SimplePanel {

   protected Image     propRefresh;
   protected String    id;
   protected String    as;
   protected String    cmd;
   protected String    cmdAlt;
   
   
   public RefreshBtn( String cmd, String image, boolean alignRight ) {
      this( cmd, image, alignRight, null );
   }

   
   /**
    * cmdAlt, when given, is the command sent on a shift-click.
    */
   public RefreshBtn( String cmd, String image, boolean alignRight, String cmdAlt ) {
      this.cmd = cmd;
      this.propRefresh = new Image(image);
      this.cmdAlt = cmdAlt;

      setStylePrimaryName( alignRight ? "prop-ref-right" : "prop-ref" );
      propRefresh.setStylePrimaryName( "prop-ref-img" );

      propRefresh.addClickHandler( new RefreshClickHandler() );

      add( propRefresh );
   }

   
   /**
    * Either value may be null, in which case it is left out of the message.
    */
   public void update( String id, String as ) {
      this.id = id;
      this.as = as;
   }

   
   public Image getImg() {
      return propRefresh;
   }
   
   
   protected class RefreshClickHandler implements ClickHandler {

      @Override public void onClick( ClickEvent event ) {
         JSONObject params = new JSONObject();
         JSONObject msg = new JSONObject();
         if ( id != null ) { msg.put( "id",  new JSONString( id ) ); }
         if ( as != null ) { msg.put( "as",  new JSONString( as ) ); }
         // The shift key picks cmdAlt only when one was given; otherwise cmd is sent.
         msg.put( "cm", new JSONString( (cmdAlt!= null && event.getNativeEvent().getShiftKey()) ? cmdAlt : cmd ) );
         // "pa" is always sent as an empty object.
         msg.put( "pa", params );
         EventComm.send( msg, new RefreshCallbackHandler() );
      }
   }

   
   protected class RefreshCallbackHandler implements RequestCallback {

      @Override public void onResponseReceived( Request request, Response response ) {
         try {
            JSONValue val = JSONParser.parseStrict( response.getText() );
            // A failure to read "hn" as a number, such as a non-JSON body, is caught and logged
            // with the body, and the image stays in place.
            int infoAvailable = (int)val.isObject().get( "hn" ).isNumber().doubleValue();
            new RefreshAvailableTimer( infoAvailable );
         } catch ( Throwable th ) {
            ConsoleLog.log( Level.SEVERE, "Error: " + response.getText() );
         }
      }

      /**
       * Network errors are dropped, so the button stays clickable and no message is shown.
       */
      @Override public void onError(Request request, Throwable exception) {
      }
   }
   
   
   /**
    * While the countdown runs the image is out of the panel, so the button cannot be clicked
    * again. For example, total 3 shows "3s", then "2s", "1s" and "0s" on the next ticks, and
    * restores the image on the fourth tick.
    */
   protected class RefreshAvailableTimer extends Timer {

      protected int   total;
      protected Label txt;
      
      public RefreshAvailableTimer( int total ) {
         this.txt = new Label();
         this.total = total;
         txt.setText( total + "s" );
         RefreshBtn.this.remove( propRefresh );
         RefreshBtn.this.add( txt );
         scheduleRepeating( 1000 );
      }
      
      @Override public void run() {
         // Once total reaches zero the timer cancels itself and puts the image back.
         if ( total > 0 ) {
            total--;
            txt.setText( total + "s" );
         } else {
            cancel();
            RefreshBtn.this.remove( txt );
            RefreshBtn.this.add( propRefresh );
         }
      }
   }
}
