/*
 * Expand/collapse button of a study row. The first click sends a series-level query for the study
 * UID, with the given parameter list and the callback as reply handler. Later clicks swap between
 * the open and close styles and call toggle on the callback.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.query.IReqParam;
import com.dalvelia.web.app.dcm.client.query.qido.QidoRequest;

import java.util.List;

public class StudyOpen extends AbsolutePanel implements HasClickHandlers
{
    public StudyOpen(String uid, String aet, IToggleCallback callback, List<IReqParam> params)
    {
        super();

        setStylePrimaryName("query-sty-open");
        
        addClickHandler(new ExecuteHandler(uid, aet, callback, params));
    }
    
    private class ExecuteHandler implements ClickHandler
    {
        private String uid;
        private String aet;

        private IToggleCallback callback;
        /**
         * Kept by reference, so the request uses the list's content at the moment of the first
         * click, not at construction.
         */
        private List<IReqParam> params;
        
        /**
         * loaded stays true once set, so each button queries its study at most once; open decides
         * which style to show next.
         */
        private boolean loaded = false;
        private boolean open = false; 
        
        public ExecuteHandler(String uid, String aet, IToggleCallback callback, List<IReqParam> params)
        {
            super();
            
            this.uid = uid;
            this.aet = aet;
            
            this.callback = callback;            
            this.params = params;
        }

        @Override
        public void onClick(ClickEvent event)
        {
            if (!loaded)
            {
                loaded = true;
                // The close style goes on right away, because the reply handler shows the list
                // itself without a toggle call.
                QidoRequest.requestSerLvl(uid, aet, params, callback);
                
                open = true;
                setStylePrimaryName("query-sty-close");
            }
            else
            {
                // The style follows the new state: with open true the open style is shown, open
                // becomes false, and toggle hides the list.
                if (open)
                {
                    setStylePrimaryName("query-sty-open");                    
                }
                else
                {
                    setStylePrimaryName("query-sty-close");
                }
                
                open = !open;
                callback.toggle();    
            }            
        }
    }
    
    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler)
    {
        return addDomHandler(handler, ClickEvent.getType());
    }
}
