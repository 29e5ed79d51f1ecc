/*
 * Button that opens a display window and loads one series into it. Both constructors end in the
 * seven-argument one, which sets the style and uses hp as the tooltip; the short form uses the
 * default show style and no hp. Each click takes a fresh window id from the class-wide counter.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.query.display.DisplayRequest;

public class SeriesShow extends AbsolutePanel implements HasClickHandlers
{
    public SeriesShow(String sId, String loc, String styUid, String serUid, String sopClasses)
    {
        this(sId, loc, styUid, serUid,  "query-ser-show", null, sopClasses);
    }
    
    public SeriesShow(String sId, String loc, String styUid, String serUid, String style, String hp, String sopClasses)
    {
        super();

        setStylePrimaryName( style );
        
        addClickHandler(new ExecuteHandler(sId, loc, styUid, serUid, true, hp, sopClasses));
        setTitle(hp);
    }    
    
    /**
     * Shared by every SeriesShow, so window ids stay distinct across all series rows, not just
     * within one button.
     */
    protected static int unique = 0;
    private class ExecuteHandler implements ClickHandler
    {
        private String sId;
        private String styUid;
        private String serUid;
        private String loc;
        private String hp;
        private String sopClasses;

        public ExecuteHandler(String sId, String loc, String styUid, String serUid, boolean sep, String hp, String sopClasses)
        {
            super();
            
            this.sId = sId;
            this.styUid = styUid;
            this.serUid = serUid;
            this.loc = loc;
            this.hp = hp;
            this.sopClasses = sopClasses;
        }

        @Override
        public void onClick(ClickEvent event)
        {
            // The same id is built for openWindow and loadDataSer; for example, sId "q1" with
            // unique 3 gives "q1-se-3" both times. Incrementing only afterwards keeps the two
            // calls in step.
            DisplayRequest.openWindow(sId + "-se-" + unique);
            
            DisplayRequest.loadDataSer(sId + "-se-" + unique, loc, styUid, serUid, hp, sopClasses);
            unique++;
        }
    }
    
    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler)
    {
        return addDomHandler(handler, ClickEvent.getType());
    }
}
