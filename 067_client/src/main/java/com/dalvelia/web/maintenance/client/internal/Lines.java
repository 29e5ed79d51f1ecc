/*
 * Keeps a panel of rows in step with the server. Each update matches incoming entries to existing
 * rows by key, creates and sorts in new ones, refreshes the rest and removes rows no longer sent.
 * The array form keys rows by each entry's "id"; the object form keys them by member names and
 * passes a parent id down. Subclasses supply create().
 */
package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlowPanel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Lines<C extends Line> extends FlowPanel implements IManagementHandler {

   protected Map<String, C> lookup = new HashMap<String, C>();
   

   public Lines( ) {
      setStylePrimaryName( "lines" );
   }


   @Override public void update( JSONValue val ) {
      JSONArray clients = val.isArray();

      // Starts with every known row marked obsolete and unmarks each one seen, so whatever remains
      // afterwards was absent from this update.
      Map<String,C> obsolete = new HashMap<String, C>( lookup);

      for ( int i = 0; i < clients.size(); i++ ) {
         JSONObject client = clients.get(i).isObject();
       
         // Entries without "id" all share the key "UNKNOWN" and so map to one row; a duplicate id
         // just updates the same row again.
         String id = resolveId( client );

         C c = lookup.get( id );
         if ( c == null ) {
            c = create();

            lookup.put( id, c );
            // A new row is updated before sortedAdd because its sort key comes from the name set
            // here. It is then updated a second time below.
            c.update( client );
            sortedAdd( c );
         } else {
            obsolete.remove( id );
         }
       
         c.update( client );
      }
      if ( !obsolete.isEmpty() ) {
         Iterator<Map.Entry<String, C>> itr = obsolete.entrySet().iterator();
         while ( itr.hasNext() ) {
            Map.Entry<String, C> entry = itr.next();
            lookup.remove( entry.getKey() );
            remove( entry.getValue() );
         }
      }
   }

   
   /**
    * Same reconciliation for an object whose member names are the keys. For example, {"x": {...},
    * "y": {...}} yields rows "x" and "y", each updated with the parent id.
    */
   public void update( String id, JSONObject clients ) {
      Map<String, C> obsolete = new HashMap<String, C>(lookup);

      Iterator<String> keysItr = clients.keySet().iterator();
      while ( keysItr.hasNext() ) {
         String as = keysItr.next();
         JSONObject client = clients.get( as ).isObject();
         
         C c = lookup.get( as );
         if ( c == null ) {
            c = create();

            lookup.put( as, c );
            c.update(id, client);
            sortedAdd(c);
         } else {
            obsolete.remove( as );
         }
         
         c.update( id, client );
      }
      
      if ( !obsolete.isEmpty() ) {
         Iterator<Map.Entry<String, C>> itr = obsolete.entrySet().iterator();
         while ( itr.hasNext() ) {
            Map.Entry<String, C> entry = itr.next();
            lookup.remove( entry.getKey() );
            remove( entry.getValue() );
         }
      }
   }
   
   
   /**
    * Inserts before the first row whose key is greater or equal, so the panel stays in ascending
    * order; "B" among "A","C" goes to index 1. Rows are placed only when added and are not moved
    * by later updates.
    */
   protected void sortedAdd( C c ) {
      int cnt = getWidgetCount();
      
      int i = 0;
      for ( ; i < cnt; i++ ) {
         if ( c.getSorting().compareTo(((Line)getWidget(i)).getSorting()) <= 0 ) {
            break;
         }
      }
      
      if ( i == cnt ) {
         add( c );
      } else {
         insert( c, i );
      }
   }

   
   private String resolveId( JSONObject client ) {
      if ( client.containsKey( "id" )) {
         return client.get( "id" ).isString().stringValue();
      } else {
         return "UNKNOWN";
      }
   }
   

   protected abstract C create(); 
}
