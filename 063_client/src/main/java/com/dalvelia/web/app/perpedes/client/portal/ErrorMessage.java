/*
 * Builds one row of the error list shown under the portal's error sign, stacking labels for
 * capture time, origin, error type, numeric code and message text, each with its own style name.
 */
package com.dalvelia.web.app.perpedes.client.portal;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.perpedes.client.error.IErrorHandler;
import com.dalvelia.web.lib.portal.client.model.DateUtils;

public class ErrorMessage extends FlowPanel {
	/**
	 * Created when the panel is constructed, so the displayed time is the moment this row was
	 * built.
	 */
	protected Label timeLabel = new Label(DateUtils.createCurrentTime().toString());
	protected Label originLabel;
	protected Label typeLabel;
	protected Label codeLabel;
	protected Label msgLabel;

	public ErrorMessage(String origin, IErrorHandler.ErrorType type, int code, String msg)
	{
		timeLabel.setStylePrimaryName("portal-err-d");
		add(timeLabel);

		originLabel = new Label(origin);
		originLabel.setStylePrimaryName("portal-err-o");
		add(originLabel);

		typeLabel = new Label(type.toString());
		typeLabel.setStylePrimaryName("portal-err-t");
		add(typeLabel);

		codeLabel = new Label(""+code);
		codeLabel.setStylePrimaryName("portal-err-c");
		add(codeLabel);

		msgLabel = new Label(msg);
		msgLabel.setStylePrimaryName("portal-err-m");
		add(msgLabel);
	}
}
