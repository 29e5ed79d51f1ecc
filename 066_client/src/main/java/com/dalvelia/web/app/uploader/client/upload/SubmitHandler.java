/*
 * Holds the local and server displays, the code source and both buttons, and on every click passes
 * them to Worker.schedule with null as the last argument.
 */
package com.dalvelia.web.app.uploader.client.upload;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.dalvelia.web.app.uploader.client.upload.local.LocalDisplay;
import com.dalvelia.web.app.uploader.client.upload.server.ServerDisplay;
import com.dalvelia.web.app.uploader.client.upload.worker.Worker;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

public class SubmitHandler implements ClickHandler
{
	protected LocalDisplay locDisp;
	protected ICodeSource uidField;
	protected ServerDisplay svDisp;
	protected ShowAction show;
	protected SubmitAction submit;

	public SubmitHandler(LocalDisplay locDisp, ICodeSource uidField,
			ServerDisplay svDisp, SubmitAction submit, ShowAction show)
	{
		this.locDisp = locDisp;
		this.uidField = uidField;
		this.svDisp = svDisp;
		
		this.show = show;
		this.submit = submit;
	}

	@Override
	public void onClick(ClickEvent event)
	{
		// Submit comes after show here, the reverse of the constructor's parameter order.
		Worker.schedule(uidField, locDisp, svDisp, show, submit, null);
	}
}
