/*
 * Clickable square in a study row that opens a tag view of the study JSON object. Each click
 * builds and shows a new TagPanel.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class StudyInfo extends AbsolutePanel implements HasClickHandlers
{
    public StudyInfo(JSONObject sty)
    {
        super();

        setStylePrimaryName("query-sty-info");
        
        addClickHandler(new ExecuteHandler(sty));
    }    
    
    /**
     * Keeps the object passed to the constructor; the TagPanel is built on each click, not up
     * front.
     */
    private class ExecuteHandler implements ClickHandler
    {
        protected JSONObject sty;
        
        public ExecuteHandler(JSONObject sty)
        {
            super();
            this.sty = sty;
        }

        @Override
        public void onClick(ClickEvent event)
        {
            TagPanel tp = new TagPanel(sty);
            tp.show();
        }
    }
    
    /**
     * AbsolutePanel has no click events of its own, so the handler is attached as a DOM click
     * handler on the panel element.
     */
    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler)
    {
        return addDomHandler(handler, ClickEvent.getType());
    }
}
