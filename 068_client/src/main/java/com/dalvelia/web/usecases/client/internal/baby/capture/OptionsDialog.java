/*
 * Builds a popup laid out as a four-row, two-column grid. It holds a heading, then two rows that
 * each pair a label with a three-entry list box, then a last row whose right cell nests a
 * one-by-two grid with Save and Cancel labels styled as buttons. The finished grid goes into the
 * inherited container, followed by the inherited close button.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;

/**
 * This class shows the option dialog for the normal video (audio plus video)
 * capture. Therefore several options such as select quality, etc. will be
 * listed there.
 *
 */
public class OptionsDialog extends InfoPopup {
	//TODO Implement the dialog

	/**
	 * Creates a new OptionsDialog object.
	 */
	public OptionsDialog() {
		cont.setStylePrimaryName("capture-options-info");

		Label help = new Label("Video-Einstellungen");
		help.setStylePrimaryName("display-info-text-nomargin");

		// Row 0 holds only the heading in column 0, and rows 1 and 2 hold a label and a list box
		// each. Row 3 leaves column 0 empty so the button pair sits under the list boxes.
		Grid grid = new Grid(4, 2);
		grid.setStylePrimaryName("display-info-option-grid");
		grid.setWidget(0, 0, help);

		Label option1 = new Label("Option 1: ");
		option1.setStylePrimaryName("display-info-text-nomargin");

		ListBox listOptions1 = new ListBox();
		listOptions1.addItem("Option 1");
		listOptions1.addItem("Option 2");
		listOptions1.addItem("Option 3");
		listOptions1.setStylePrimaryName("display-info-option");

		Label option2 = new Label("Option 2: ");
		option2.setStylePrimaryName("display-info-text-nomargin");

		ListBox listOptions2 = new ListBox();
		listOptions2.addItem("Option 1");
		listOptions2.addItem("Option 2");
		listOptions2.addItem("Option 3");
		listOptions2.setStylePrimaryName("display-info-option");

		Label save = new Label("Save");
		save.setStylePrimaryName("display-info-button");

		Label cancel = new Label("Cancel");
		cancel.setStylePrimaryName("display-info-button");

		grid.setWidget(1, 0, option1);
		grid.setWidget(1, 1, listOptions1);
		grid.setWidget(2, 0, option2);
		grid.setWidget(2, 1, listOptions2);

		Grid secondGrid = new Grid(1, 2);
		secondGrid.setStylePrimaryName("display-info-option-grid2");
		secondGrid.setWidget(0, 0, save);
		secondGrid.setWidget(0, 1, cancel);
		grid.setWidget(3, 1, secondGrid);

		cont.add(grid);

		addCloseBtn();
	}
}
