/*
 * Expand/collapse toggle built from three images, of which the SimplePanel shows one: disabled,
 * expand or collapse. It starts disabled. setEnabled swaps in the icon that fits the current
 * expanded state, and clicks flip that state and report it to the IExpandHandler.
 */
package com.dalvelia.web.maintenance.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.maintenance.client.internal.handler.IExpandHandler;

public class ExpandBtn extends SimplePanel {

   protected Image          iconExpandEn;
   protected Image          iconExpandDi;
   protected Image          iconCollapse;

   protected boolean        enabled;
   protected boolean        expanded;

   protected IExpandHandler handler;


   public ExpandBtn( boolean alignRight ) {
      iconExpandEn = new Image("expand_enabled.png");
      iconExpandDi = new Image("expand_disabled.png");
      iconCollapse = new Image("collapse.png");

      setStylePrimaryName( alignRight ? "prop-ref-right" : "prop-ref" );
      iconExpandEn.setStylePrimaryName("prop-ref-img");
      iconExpandDi.setStylePrimaryName("prop-ref-img");
      iconCollapse.setStylePrimaryName("prop-ref-img");

      iconExpandEn.addClickHandler( new ExpandClickHandler() );
      iconCollapse.addClickHandler( new ExpandClickHandler() );

      // Only iconExpandEn and iconCollapse get click handlers, so the disabled icon ignores
      // clicks.
      add( iconExpandDi );
   }

   public void setHandler( IExpandHandler handler ) {
      this.handler = handler;
   }

   public void setEnabled( boolean e ) {
      // Skipping an unchanged state avoids adding a second widget to the SimplePanel, which holds
      // just one; removing before adding below keeps that rule.
      if ( enabled == e ) return;
      
      if ( e ) {
         remove( iconExpandDi );
         // The expanded state survives disabling, so re-enabling a row that was open shows the
         // collapse icon again.
         if ( expanded ) {
            add( iconCollapse );
         } else {
            add( iconExpandEn );
         }
      } else {
         // Both are removed because either may be showing; removing the one that is absent has no
         // effect.
         remove( iconCollapse );
         remove( iconExpandEn );
         add( iconExpandDi );
      }
      enabled = e;
   }

   
   protected class ExpandClickHandler implements ClickHandler {

      @Override public void onClick(ClickEvent event) {
         expanded = !expanded;
         if ( expanded ) {
            remove( iconExpandEn );
            add( iconCollapse );
         } else {
            remove( iconCollapse );
            add( iconExpandEn );
         }

         // setHandler must have been called before the first click, because the handler is used
         // without a null check.
         handler.setExpanded( expanded );
      }
   }
}
