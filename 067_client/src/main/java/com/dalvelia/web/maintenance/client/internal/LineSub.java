package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.json.client.JSONObject;

/**
 * Nested row styled "line-sub" that also records the "as" value of its JSON entry, or "UNKNOWN"
 * when that value is absent.
 */
public class LineSub extends Line {


   protected String   as;
   

   @Override protected String getLineStyle() {
      return "line-sub";
   }


   public String getAs() {
      return as;
   }


   @Override protected void update( String id, JSONObject client ) {
      super.update( id, client );
      
      as = client.containsKey( "as" ) ? client.get( "as" ).isString().stringValue() : "UNKNOWN";
   }
}
