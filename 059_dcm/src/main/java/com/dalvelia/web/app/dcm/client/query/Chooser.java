/*
 * Builds an auto-hiding popup with one clickable label per request parameter. Clicking a label
 * flips that parameter's visibility and restyles the label. When persist is set, the whole list is
 * saved through StudyParamsFactory after each click.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.dcm.client.query.params.StudyParamsFactory;

import java.util.List;

public class Chooser extends PopupPanel {
	public Chooser(List<IReqParam> params, boolean persist) {
		// true makes the popup hide itself when the user clicks outside it.
		super(true);
		
		setStylePrimaryName("popup-params");
		VerticalPanel vPan = new VerticalPanel();
		vPan.setStylePrimaryName("popup-params-panel");
		vPan.setVerticalAlignment(VerticalPanel.ALIGN_MIDDLE);
        for (int p=0;p<params.size();p++) {
            final IReqParam param = params.get(p);
            final Label lbl = new Label(param.getHumanReadable());
            lbl.setStylePrimaryName(param.isVisible() ? "popup-params-visible" : "popup-params-hidden");
            lbl.addClickHandler(new ClickHandler() {
    			@Override
    			public void onClick(ClickEvent event) {
    				param.setVisible(!param.isVisible());
    				lbl.setStylePrimaryName(param.isVisible() ? "popup-params-visible" : "popup-params-hidden");
    				// Saves the entire params list, not only the entry that was toggled.
    				if (persist)
    				    StudyParamsFactory.getInstance().persist(params);
    			}});
            vPan.add(lbl);
        }
        add(vPan);		
	}
}
