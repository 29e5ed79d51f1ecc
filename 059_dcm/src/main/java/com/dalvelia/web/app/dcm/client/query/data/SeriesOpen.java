/*
 * Expand/collapse button of a series row. On the first click only, its handler sends an
 * instance-level query and passes the callback to receive the reply. On later clicks it swaps its
 * own open/close style and asks the callback to toggle the list.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.query.qido.QidoRequest;

import java.util.ArrayList;

public class SeriesOpen extends AbsolutePanel implements HasClickHandlers
{
    public SeriesOpen(String styUid, String serUid, String aet, IToggleCallback callback)
    {
        super();

        setStylePrimaryName("query-ser-open");
        
        addClickHandler(new ExecuteHandler(styUid, serUid, aet, callback));
    }    
    
    private class ExecuteHandler implements ClickHandler
    {
        private String styUid;
        private String serUid;
        private String aet;

        private IToggleCallback callback;
        
        /**
         * loaded is never reset, so each button sends at most one request; open tracks which style
         * is showing.
         */
        private boolean loaded = false;
        private boolean open = false;
        
        public ExecuteHandler(String styUid, String serUid, String aet, IToggleCallback callback)
        {
            super();
            
            this.styUid = styUid;
            this.serUid = serUid;
            this.aet = aet;
            
            this.callback = callback;
        }

        @Override
        public void onClick(ClickEvent event)
        {
            // The first click sends an empty extra-parameter list and shows the close style at
            // once, because the reply handler shows the list without any toggle call.
            if (!loaded)
            {
                loaded = true;
                QidoRequest.requestInsLvl(styUid, serUid, aet, new ArrayList<>(), callback);
                
                open = true;
                setStylePrimaryName("query-ser-close");
            }
            else
            {
                // The style is set to match the new state before toggling. For example, with open
                // true the open style is shown, open becomes false, and the callback's toggle
                // hides the list.
                if (open)
                {
                    setStylePrimaryName("query-ser-open");                    
                }
                else
                {
                    setStylePrimaryName("query-ser-close");
                }                
                open = !open;
                callback.toggle();
            }
        }
    }
    
    /**
     * Attached as a DOM click handler, since AbsolutePanel offers no click events itself.
     */
    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler)
    {
        return addDomHandler(handler, ClickEvent.getType());
    }
}
