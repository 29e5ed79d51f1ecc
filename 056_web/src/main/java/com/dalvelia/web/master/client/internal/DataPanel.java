package com.dalvelia.web.master.client.internal;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * This class implements the data panel of the control panel.
 * It holds the data set input: the load request the slaves pass to the control servlet ("load=") when they start.
 */
public class DataPanel extends VerticalPanel {

	protected Label		lblData;
	protected TextBox	txtData;

	/**
	 * Creates the data panel.
	 */
	public DataPanel()	{

		setStylePrimaryName("master-ctrl-data");

		lblData = new Label("Data set");
		lblData.setStylePrimaryName("master-ctrl-data-lbl");
		add(lblData);

		txtData = new TextBox();
		txtData.setStylePrimaryName("master-ctrl-data-txt");
		add(txtData);
	}

	/**
	 * The data set input as it stands.
	 * @return load request string
	 */
	public String getDataLoadString() {
		return txtData.getText();
	}

}
