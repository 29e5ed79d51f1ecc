/*
 * Base row widget: a styled frame around an inner panel that subclasses fill. update reads the
 * row's id, display name and optional error from a JSON object. getSorting derives the key by
 * which Lines places the row.
 */
package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;

public abstract class Line extends FlowPanel {

   protected SimplePanel       frame;
   protected FlowPanel         main;
   protected String            sortingKey;
   protected String            id;
   protected String            name;
   

   public Line() {
      this.frame = new SimplePanel();
      this.main = new FlowPanel();

      // getLineStyle is called from this constructor, before subclass fields are set, so overrides
      // must not depend on them.
      frame.setStylePrimaryName( getLineStyle() );

      main.setStylePrimaryName( "line-inner" );

      frame.add( main );
      add( frame );
   }


   protected String getLineStyle() {
      return "line";
   }


   protected void update( JSONObject client ) {
      update( null, client );
   }

   
   protected void update( String idClient, JSONObject client ) {
      // The JSON "id" takes precedence over idClient, and the name falls back to the id when "na"
      // is absent.
      id = client.containsKey( "id" ) ? client.get( "id" ).isString().stringValue() : idClient;
      name = client.containsKey( "na" ) ? client.get( "na" ).isString().stringValue() : id;
     
      // An "err" string switches the frame to "line-err" with the text as its tooltip; the next
      // update without "err" restores the normal style and clears the tooltip.
      if ( client.containsKey( "err" ) ) {
         frame.setStylePrimaryName("line-err");
         frame.setTitle( client.get( "err" ).isString().stringValue() );
      } else {
         frame.setStylePrimaryName( getLineStyle() );
         frame.setTitle( null );
      }
   }


   protected String getId() {
      return id;
   }
   

   protected String getName() {
      return name;
   }

   
   /**
    * The key is computed once from the name and then cached, so a later name change does not move
    * the row.
    */
   public String getSorting() {
      if ( sortingKey != null ) {
         return sortingKey;
      }

      String val = getName().toUpperCase();
      
      // dotted names without a colon sort by their reversed segments
      if ( val.indexOf( ':' ) <= 0 && val.indexOf( '.' ) >= 0 ) {
         String key = "";
         // For example, "APP.EXAMPLE.COM" splits into three parts and builds "COM.EXAMPLE.APP.",
         // so names group by their last segment; a colon at index 0 still takes this path.
         String[] toks = val.split("\\.");
         for ( int i = 0; i < toks.length; i++ ) {
          key = toks[i] + "." + key;
         }
         
         sortingKey = key;
         return sortingKey;
      } else {
         sortingKey = val;
         return sortingKey; 
      }
   }
}
