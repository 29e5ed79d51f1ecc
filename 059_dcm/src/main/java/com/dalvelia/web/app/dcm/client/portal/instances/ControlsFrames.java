/*
 * Control bar for the frame view. A back button on the left returns to the study list. The centre
 * shows a summary of the current patient, study and series. update rebuilds that summary on each
 * call and records the patient, which the back button's handler later passes to
 * QueryPortal.switchToSty.
 */
package com.dalvelia.web.app.dcm.client.portal.instances;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.Portal;
import com.dalvelia.web.app.dcm.client.portal.ControlsUtils;
import com.dalvelia.web.app.dcm.client.portal.QueryPortal;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.ui.Controls;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;

public class ControlsFrames extends Controls {
    
    
    protected FlexButton backToStudies;

    /**
     * Last patient passed to update, possibly null; it is read when the back button is clicked.
     */
    protected Patient pat;
    
    public ControlsFrames(IControlHandler target) {
        super(target);
        
        
        ClickHandler goBack = new BackToStudies();
        
        backToStudies = new FlexButton(FlexButton.Type.Commit, true, Portal.Msg.BackStudies(), goBack);
        backToStudies.setStylePrimaryName("controls-back");
        leftPan.add(backToStudies);
    }


    public void update(Patient pat, Study sty, Series ser) {
        
        // The centre is cleared first, so a null patient leaves it empty instead of showing the
        // previous summary.
        cntrPan.clear();

        this.pat = pat;
        if (pat == null) return;
        
        FlowPanel cont = new FlowPanel();
        cont.setStylePrimaryName("controls-dmgr");
        cntrPan.add(cont);

        ControlsUtils.fillPatient(cont, pat);
        ControlsUtils.fillStudy(cont, sty);
        ControlsUtils.fillSeries(cont, ser);
    }

    
    protected class BackToStudies implements ClickHandler {
        @Override
        public void onClick(ClickEvent event) {
            QueryPortal.getInstance().switchToSty(pat);
        }
    }
}
