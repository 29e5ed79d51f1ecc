/*
 * Popup that asks for a name and requests a screenshot download under that name. A three-by-two
 * grid holds a localized heading, a name label with a text box, and a nested grid with Save and
 * Cancel. Save hands the text box to a handler, and Cancel closes through the inherited close
 * handler.
 */
package com.dalvelia.web.usecases.client.internal.baby.display;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.usecases.client.Baby;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;
import com.dalvelia.web.usecases.client.internal.content.Content;

public class DisplayCameraDialog extends InfoPopup {

	public DisplayCameraDialog() {
		cont.setStylePrimaryName("display-camera-info");

		Grid grid = new Grid(3, 2);
		grid.setStylePrimaryName("display-info-option-grid");
		Label header = new Label(Baby.Msg.cameraSave());
		header.setStylePrimaryName("display-info-text-nomargin");
		grid.setWidget(0, 0, header);

		Label nameLbl = new Label("Name: ");
		nameLbl.setStylePrimaryName("display-info-text-nomargin");

		TextBox nameVal = new TextBox();

		grid.setWidget(1, 0, nameLbl);
		grid.setWidget(1, 1, nameVal);

		Label save = new Label(Baby.Msg.save());
		save.setStylePrimaryName("display-info-button");
		// The handler keeps the text box itself, not its text, so the name is read only when Save
		// is clicked.
		save.addClickHandler(new SaveHandler(nameVal));

		Label cancel = new Label(Baby.Msg.cancel());
		cancel.setStylePrimaryName("display-info-button");
		cancel.addClickHandler(new CloseClick());

		Grid secondGrid = new Grid(1, 2);
		secondGrid.setStylePrimaryName("display-info-option-grid2");
		secondGrid.setWidget(0, 0, save);
		secondGrid.setWidget(0, 1, cancel);
		grid.setWidget(2, 1, secondGrid);

		cont.add(grid);

		addCloseBtn();
	}

	protected class SaveHandler implements ClickHandler {
		protected TextBox name;

		public SaveHandler(TextBox name) {
			this.name = name;
		}

		@Override
		public void onClick(ClickEvent event) {
			// Whatever the box holds at that moment, an empty string included, is passed on
			// unchanged.
			Content.getInstance().downloadScreenshot(name.getText());
		}
	}
}
