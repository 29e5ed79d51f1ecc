/*
 * Makes a widget select its whole content when clicked: applyAutoSelect attaches a click handler
 * that holds the widget's DOM element, and each click passes that element to a JavaScript
 * selectAll function on the host page window.
 */
package com.dalvelia.web.app.perpedes.client.common;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.Widget;

public class AutoSelectUtils
{
    
    
    
    public static void applyAutoSelect(final Widget widget)
    {
        // Widgets that cannot fire click events are left unchanged.
        if(widget instanceof HasClickHandlers)
        {
            ((HasClickHandlers)widget).addClickHandler(new AutoSelectHandler(widget.getElement()));
        }
        
    }
    
    

    
    protected static class AutoSelectHandler implements ClickHandler
    {
        protected Element ele;
        
        
        public AutoSelectHandler(final Element ele)
        {
            this.ele = ele;            
        }//AutoSelectHandler
        
        
        
        public void onClick(final ClickEvent event)
        {
            selectAll(ele);
        }//onClick
        
        
     
        /**
         * Calls through JSNI into $wnd, so the host page must define selectAll before the first
         * click.
         */
        private native void selectAll(final Element ele) /*-{
            $wnd.selectAll(ele);
        }-*/;
    }//class AutoSelectHandler

}//class AutoSelectUtils
