/*
 * Row that can show a nested Lines list below itself, hidden until setExpanded(true). Its update
 * forwards the entry's "ass" object to that list, where rows are keyed by the object's member
 * names and tagged with this row's id.
 */
package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.lib.shared.client.json.BoolOp;

import java.util.Iterator;

public class LineSubable extends Line {

   protected FlowPanel  subs;
   protected Lines<?>   sub;


   public LineSubable( ) {
      this.subs = new FlowPanel();
      
      subs.setVisible( false );
      add( subs );
   }

   
   /**
    * Must be called before any update that carries "ass", since update uses sub without a check.
    */
   public void setSub( Lines<?> sub ) {
      this.sub = sub;
      
      subs.clear();
      subs.add( sub );
   }

   
   public void setExpanded( boolean expanded ) {
      if ( expanded ) {
         this.subs.setVisible( true );
      } else {
         this.subs.setVisible( false );
      }
   }

   
   @Override public void update( JSONObject client ) {
      super.update( client );

      JSONObject ass = client.containsKey( "ass" ) ? client.get( "ass" ).isObject() : null;
      if ( ass == null) {
         return;
      } else {
         // Passing id lets each nested row fall back to this row's id when its own entry has none.
         sub.update( id, ass );
      }
   }


   /**
    * Folds every value of ass through BoolOp.and, starting from null; an empty ass returns null.
    */
   protected JSONObject combineIdentically( JSONObject ass ) {
      Iterator<String> itr = ass.keySet().iterator();
     
      JSONObject comb = null;
      while ( itr.hasNext() ) {
         comb = BoolOp.and( comb, ass.get( itr.next() ).isObject() );
      }
      return comb;
   }
}
