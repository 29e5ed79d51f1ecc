/*
 * Lazily built popup that shows signal and processing state together. show builds the dialog on
 * first use, then fills the source, status and error cells from a SignalStatus and a
 * ProcessingStatus. It colours each status green or red according to hasError and shows a general
 * error note only when either side has an error. The widgets are kept in fields, so each later
 * show only rewrites their text and colour.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.BorderStyle;
import com.google.gwt.dom.client.Style.FontWeight;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.host.client.HostMsg;

/**
 * The dialog showing the signal and processing status and any error.
 */
public class StatusDialog {

	/**
	 * Language dependent strings.
	 */
	public static final HostMsg Msg = (HostMsg)GWT.create(HostMsg.class);

	
	private DialogBox dlg;
	private FlexTable table;
	private HTML signalSourceTxt;
	private HTML signalStatusTxt;
	private HTML signalErrorLbl;
	private HTML signalErrorTxt;
	private HTML processingStatusTxt;
	private HTML processingErrorLbl;
	private HTML processingErrorTxt;
	private HTML errorMsg;
	
	
	public StatusDialog () {
	}
	
	/**
	 * The guard makes construction run once; later calls reuse the same widgets.
	 */
	private void create () {
		if (dlg != null) {
			return;
		}
		
		// Auto-hide and modal: a click outside closes it, and the maximum z-index keeps it above
		// other content.
		dlg = new DialogBox(true, true);
		dlg.getElement().getStyle().setBackgroundColor("#ffffff");
		dlg.getElement().getStyle().setBorderStyle(BorderStyle.SOLID);
		dlg.getElement().getStyle().setBorderWidth(4, Unit.PX);
		dlg.getElement().getStyle().setZIndex(Integer.MAX_VALUE);
		dlg.setWidth("500px");
		
		table = new FlexTable();
		table.setCellSpacing(0);
		// Labels share a row with their value, and only the row++ in the value column moves on.
		// This gives the title, a spacer, the Signal block in rows 2 to 5, a spacer, the
		// Processing block in rows 7 to 9, and a final spacer.
		int row = 0;
		
		table.setWidget(row++, 0, create(2, 20, true, "Status"));
		table.setWidget(row++, 0, createSpacer());
		
		table.setWidget(row++, 0, create(10, 16, true, "Signal"));
		table.setWidget(row, 0, create(10, 14, false, "Source"));
		// The placeholder texts are overwritten on every show.
		table.setWidget(row++, 1, signalSourceTxt = create(10, 14, true, "sourceInfo"));
		table.setWidget(row, 0, create(10, 14, false, "Status"));
		table.setWidget(row++, 1, signalStatusTxt = create(10, 14, true, "signalStatus"));
		table.setWidget(row, 0, signalErrorLbl = create(10, 14, false, "Error"));
		table.setWidget(row++, 1, signalErrorTxt = create(10, 14, true, "#a00000", "signalError"));
		
		table.setWidget(row++, 0, createSpacer());
		
		table.setWidget(row++, 0, create(10, 16, true, "Processing"));
		table.setWidget(row, 0, create(10, 14, false, "Status"));
		table.setWidget(row++, 1, processingStatusTxt = create(10, 14, true, "processingStatus"));
		table.setWidget(row, 0, processingErrorLbl = create(10, 14, false, "Error"));
		table.setWidget(row++, 1, processingErrorTxt = create(10, 14, true, "#a00000", "processingError"));
		
		table.setWidget(row++, 0, createSpacer());
		
        VerticalPanel panel = new VerticalPanel();
        panel.add(table);

        errorMsg = new HTML(Msg.Neuro_error());
		errorMsg.getElement().getStyle().setColor("#a00000");
        errorMsg.getElement().getStyle().setMarginLeft(10, Unit.PX);
        errorMsg.getElement().getStyle().setMarginRight(10, Unit.PX);
        errorMsg.getElement().getStyle().setMarginBottom(20, Unit.PX);
        panel.add(errorMsg);
        
		dlg.add(panel);
	}
	
	/**
	 * Black-text shortcut for the full overload below.
	 */
	private HTML create (double margin, double fontSize, boolean bold, String text) {
		return create(margin, fontSize, bold, "#000000", text);
	}
	
	private HTML create (double margin, double fontSize, boolean bold, String color, String text) {
		HTML c = new HTML(text);
		c.getElement().getStyle().setColor(color);
		c.getElement().getStyle().setFontSize(fontSize, Unit.PX);
		if (bold) {
	        c.getElement().getStyle().setFontWeight(FontWeight.BOLD);
		}
		c.getElement().getStyle().setMarginLeft(margin, Unit.PX);
		c.getElement().getStyle().setMarginRight(margin, Unit.PX);
		return c;
	}

	/**
	 * An empty element whose 14px bottom margin forms the gap between blocks.
	 */
	private HTML createSpacer () {
		HTML c = new HTML("");
		c.getElement().getStyle().setMarginBottom(14, Unit.PX);
		return c;
	}
	
	public void show (SignalStatus signalStatus, ProcessingStatus processingStatus) {
		// Must run first: the text fields are null until the dialog is built.
		create();

		signalSourceTxt.setText(signalStatus.getSource());
		signalStatusTxt.setHTML(signalStatus.toString());
		if (!signalStatus.hasError()) {
			signalStatusTxt.getElement().getStyle().setColor("#00a000");
			// Cells are emptied, not hidden, so the table keeps its row layout.
			signalErrorLbl.setHTML("");
			signalErrorTxt.setHTML("");
		} else {
			signalStatusTxt.getElement().getStyle().setColor("#a00000");
			signalErrorLbl.setHTML("Error");
			// setText shows the error string literally instead of parsing it as HTML, unlike the
			// status line above.
			signalErrorTxt.setText(signalStatus.getError());
		}

		// ProcessingStatus.toString gives the enum name, such as Running.
		processingStatusTxt.setHTML(processingStatus.toString());
		if (!processingStatus.hasError()) {
			processingStatusTxt.getElement().getStyle().setColor("#00a000");
			processingErrorLbl.setHTML("");
			processingErrorTxt.setHTML("");
		} else {
			processingStatusTxt.getElement().getStyle().setColor("#a00000");
			processingErrorLbl.setHTML("Error");
			processingErrorTxt.setText(processingStatus.getError());
		}
		
		errorMsg.setVisible(signalStatus.hasError() || processingStatus.hasError());
		
		// Centres the dialog and shows it.
		dlg.center();
	}

}
