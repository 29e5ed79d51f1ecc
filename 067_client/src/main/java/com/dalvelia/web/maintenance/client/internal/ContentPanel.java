package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;

/**
 * Shows a Lines list inside an absolutely positioned scroll area and feeds it the "clients" member
 * of each update; other members are ignored.
 */
public class ContentPanel<L extends Lines<? extends Line>> extends SimplePanel implements IManagementHandler {

   protected L     clients;

   public ContentPanel( L lines ) {
      clients = lines;
      ScrollPanel scroll = new ScrollPanel( clients );
      scroll.getElement().getStyle().setPosition( Style.Position.ABSOLUTE );
      scroll.setStylePrimaryName("lines-scroll");
      add( scroll );
   }


   /**
    * An update without "clients" leaves the list unchanged, and the whole value is passed so the
    * Lines reads it in its own way.
    */
   @Override public void update( JSONValue val ) {
      JSONObject obj = val.isObject();
      if ( obj.containsKey( "clients" ) ) {
         clients.update( obj.get( "clients" ) );
      }
   }
}
