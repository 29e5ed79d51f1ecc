package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;

/**
 * If a user really wants to delete all scenes and record an new video this
 * dialog is shown. If he accepts it all previous made scenes will be deleted,
 * if not cancels. After this, the normal video (audio plus video) capture will
 * start automatically.
 * 
 */
public class RedoAcceptDialog extends InfoPopup {
	/**
	 * The click handler for the user. The handler have to start the normal video
	 * (audio plus video) capture.
	 */
	protected ClickHandler redoClick;

	/**
	 * Creates a new RedoAcceptDialog object.
	 * 
	 * @param redoClick
	 *            The click handler for the user. The handler have to start the
	 *            normal video (audio plus video) capture
	 */
	public RedoAcceptDialog(CaptureMenu.RedoClick redoClick) {
		cont.setStylePrimaryName("display-camera-info");
		// Two rows: the question on top, the Yes/No grid below it in the same single column.
		Grid grid = new Grid(2, 1);
		grid.setStylePrimaryName("display-info-option-grid");
		Label header = new Label(
				"Do you really want to delete all scenes and start a new movie?");
		header.setStylePrimaryName("display-info-text-nomargin");
		grid.setWidget(0, 0, header);

		// The handler is given this dialog before it is attached, so that a click on "Yes" can
		// reach the dialog it came from.
		redoClick.setDialog(this);

		Label save = new Label("Yes");
		save.setStylePrimaryName("display-info-button");
		save.addClickHandler(redoClick);

		Label cancel = new Label("No");
		cancel.setStylePrimaryName("display-info-button");
		// "No" only closes the popup, so the existing scenes are kept.
		cancel.addClickHandler(new CloseClick());

		Grid secondGrid = new Grid(1, 2);
		secondGrid.setStylePrimaryName("display-info-option-grid2");
		secondGrid.setWidget(0, 0, save);
		secondGrid.setWidget(0, 1, cancel);
		grid.setWidget(1, 0, secondGrid);

		cont.add(grid);

		addCloseBtn();
	}
}
