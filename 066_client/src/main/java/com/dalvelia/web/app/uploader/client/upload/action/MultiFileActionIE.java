/*
 * Uploads one chosen file by posting a hidden multipart form to cmd/upload-mp. The form adds an id
 * query parameter when the code source already holds a code. A click opens the picker and then
 * submits the form. CompleteHandler parses the JSON reply, stores the returned id as the new code
 * and points the form action at it. It then passes every sers entry to the server-items display
 * and enables the show target. The LocalHandler is not used on this path.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;
import com.dalvelia.web.app.uploader.client.upload.worker.IServerItemsRepresentation;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

import org.vectomatic.file.FileUploadExt;

public class MultiFileActionIE extends MultiFileAction
{
	public MultiFileActionIE()
	
	{
		
	}
	
	@Override
	public MultiFileAction setFileHandler(LocalHandler fH,
	            ICodeSource uidField, IServerItemsRepresentation svDisp, IEnableable show)
	{
		//windows internet explorer does not support html5 multi file select :(
		
		Image img = new Image("icons/uploadFiles.png");
		img.setStylePrimaryName("dropShadowIcon");

		// Only a non-null, non-empty code adds the id parameter. The action is set here and is
		// updated when a later submit result sets a code.
		String uid = "";
		if(uidField.getCode() != null && !uidField.getCode().isEmpty())
		{
			uid = "?id" + "=" + uidField.getCode();
		}
		
		FormPanel form = new FormPanel();
		// For example, a code of abc gives the action cmd/upload-mp?id=abc, and no code gives
		// plain cmd/upload-mp.
		form.setAction("cmd/upload-mp" + uid);
		form.setEncoding("multipart/form-data");
		form.setMethod("post");
		form.setSize("0px", "0px");

		form.addSubmitCompleteHandler(new CompleteHandler(uidField, svDisp, show));

		FileUploadExt fu = new FileUploadExt();
		fu.setSize("0px", "0px");
		// This name is the multipart field name under which the file is posted.
		fu.setName("uploadFormElement");
		
		form.setWidget(fu);
		
		add(img);
		add(form);
		
		// The same handler serves the icon and the panel, so both open the picker and submit.
		upH = new ImmediateUploadClickHandler(fu, form);
		img.addClickHandler(upH);
		addClickHandler(upH);
		img.setTitle("Select a file to upload. IE does not support multi file select.");
		
		return this;
	}
	
	protected class ImmediateUploadClickHandler extends UploadClickHandler
	{
		
		protected FormPanel form;
		
		public ImmediateUploadClickHandler(FileUploadExt fu, FormPanel form)
		{
			super(fu);
			this.form = form;
		}
		
		@Override
		public void onClick(ClickEvent event)
		{
			super.onClick(event);
			// Submits right after the picker call in the same click, without waiting for a change
			// event.
			form.submit();
			
		}
	}

	
	/**
	 * Requires the reply to be a JSON object with a string id and an array sers. Malformed JSON
	 * makes parseStrict throw, and a missing key causes a NullPointerException before show is
	 * enabled.
	 */
	protected class CompleteHandler implements FormPanel.SubmitCompleteHandler
	{
		
		
		
		protected ICodeSource uidField;
		protected IServerItemsRepresentation svDisp;
		protected IEnableable show;
		
		public CompleteHandler(ICodeSource uidField,
		            IServerItemsRepresentation svDisp, IEnableable show)
		{
			this.uidField = uidField;
			this.svDisp = svDisp;
			this.show = show;
		}
		
		@Override
		public void onSubmitComplete(FormPanel.SubmitCompleteEvent event)
		{
			
			JSONValue val = JSONParser.parseStrict(event.getResults());
			JSONObject resp = val.isObject();
			// Replaces the stored code with the server's id on every reply.
			uidField.setCode(resp.get("id").isString().stringValue());
			if(uidField.getCode() != null && !uidField.getCode().isEmpty())
			{
				((FormPanel) event.getSource()).setAction("cmd/upload-mp?id=" + uidField.getCode());
			}
			// Each entry is passed to updateValues in array order, and an empty array updates
			// nothing.
			JSONArray sers = resp.get("sers").isArray();
			
			for(int i = 0; i < sers.size(); i++)
			{
				svDisp.updateValues(sers.get(i).isObject());
			}
			
			// Enabled only after all entries are applied.
			show.setEnabled(true);
		}
		
	}
}
