/*
 * Clickable square in a series row that opens a tag view of the series JSON object. Each click
 * builds and shows a new TagPanel.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class SeriesInfo extends AbsolutePanel implements HasClickHandlers
{
    public SeriesInfo(JSONObject ser)
    {
        super();

        setStylePrimaryName("query-ser-info");
        
        addClickHandler(new ExecuteHandler(ser));
    }    
    
    /**
     * Keeps the object passed to the constructor; the TagPanel is built on each click, not up
     * front.
     */
    private class ExecuteHandler implements ClickHandler
    {
        protected JSONObject ser;
        
        public ExecuteHandler(JSONObject ser)
        {
            super();
            this.ser = ser;
        }

        @Override
        public void onClick(ClickEvent event)
        {
            TagPanel tp = new TagPanel(ser);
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
