/*
 * Button beside the study filter controls that opens a Chooser over the shared parameter list,
 * positioned relative to the button itself.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.query.Chooser;
import com.dalvelia.web.app.dcm.client.query.IReqParam;

import java.util.List;

public class StudyQueryFilterBtn extends AbsolutePanel implements HasClickHandlers
{
    public StudyQueryFilterBtn(List<IReqParam> params)
    {
        super();
        setStylePrimaryName("query-req-mod");
        addClickHandler(new OpenHandler(this, params));
    }    
    
    
    private class OpenHandler implements ClickHandler
    {
        /**
         * The chooser is created once, in the handler's constructor, so every click shows the same
         * Chooser instance rather than a new one.
         */
        protected Chooser chooser;
        protected AbsolutePanel target;
        
        public OpenHandler(AbsolutePanel target, List<IReqParam> params)
        {
            super();
            chooser = new Chooser(params, false);
            this.target = target;
        }

        @Override
        public void onClick(ClickEvent event)
        {
            // Positions the chooser relative to this button, which the constructor passed in as
            // target.
            chooser.showRelativeTo(target);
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
