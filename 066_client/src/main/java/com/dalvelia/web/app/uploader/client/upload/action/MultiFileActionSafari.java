/*
 * Uploads several files by posting a hidden multipart form to cmd/upload-mp. The form adds an id
 * query parameter when the code source already holds a code. A click opens the picker, and
 * SafariChangeHandler submits the form once the selection changes. CompleteHandler cuts the JSON
 * object out of the reply, stores its id as the code, passes every sers entry to the server-items
 * display and enables the show target. The form action is built once here and is not changed by
 * later replies. The LocalHandler is not used on this path.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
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
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

import org.vectomatic.file.FileUploadExt;

public class MultiFileActionSafari extends MultiFileAction
{
	public MultiFileActionSafari()
	
	{
		
	}
	
	@Override
	public MultiFileAction setFileHandler(LocalHandler fH,
	            ICodeSource uidField, IServerItemsRepresentation svDisp, IEnableable show)
	{
		Image img = new Image("icons/uploadFiles.png");
		img.setStylePrimaryName("dropShadowIcon");

		String uid = "";
		// Only a non-null, non-empty code adds the id parameter, e.g. code abc gives
		// cmd/upload-mp?id=abc.
		if(uidField.getCode() != null && !uidField.getCode().isEmpty())
		{
			uid = "?id" + "=" + uidField.getCode();
		}
		
		FormPanel form = new FormPanel();
		form.setAction("cmd/upload-mp" + uid);
		form.setEncoding("multipart/form-data");
		form.setMethod("post");
		form.setSize("0px", "0px");

		form.addSubmitCompleteHandler(new CompleteHandler(uidField, svDisp, show));

		
		FileUploadExt fu = new FileUploadExt();
		fu.setSize("0px", "0px");
		fu.setName("uploadFormElement");
		// Lets the picker return several files, all posted under the same field name.
		fu.setMultiple(true);
		form.setWidget(fu);
		
		// submit the form as soon as files have been chosen
		fu.addChangeHandler(new SafariChangeHandler(form));
		
		add(img);
		add(form);
		
		upH = new ImmediateUploadClickHandler(fu, form);
		img.addClickHandler(upH);
		addClickHandler(upH);
		img.setTitle(Wizard.Msg.uploadTTMultiFiles());
		
		return this;
	}
	
	protected class SafariChangeHandler implements ChangeHandler
	{
		
		protected FormPanel form;
		
		public SafariChangeHandler(FormPanel form)
		{
			this.form = form;
		}
		
		@Override
		public void onChange(ChangeEvent event)
		{
			form.submit();
		}
	}
	
	/**
	 * Only opens the picker; submission happens in SafariChangeHandler when the selection changes.
	 */
	protected class ImmediateUploadClickHandler extends UploadClickHandler
	{
		
		@SuppressWarnings("unused")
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
			
		}
	}

	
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
			String res = event.getResults();
			// The reply text may wrap the JSON, e.g. <pre>{"id":"a","sers":[]}</pre>. Here the
			// first { is at index 5, and the substring up to the last } inclusive leaves just the
			// object.
			if(!res.startsWith("{"))
			{
				int start = res.indexOf("{");
				int end = res.lastIndexOf("}");
				// Returns without changing the code or enabling show when there is no { or no }
				// after it.
				if(start < 0 || end < start)
				{
					// No JSON object in the response: nothing was uploaded, so nothing to apply.
					return;
				}
				res = res.substring(start, end+1);
			}
			
			// A strict parse of the extracted text; malformed JSON throws, and a missing id or
			// sers causes a NullPointerException.
			JSONValue val = JSONParser.parseStrict(res);
			JSONObject resp = val.isObject();
			// Stores the returned id as the code, but unlike the IE variant it does not rewrite
			// the form action.
			uidField.setCode(resp.get("id").isString().stringValue());
			JSONArray sers = resp.get("sers").isArray();
			
			for(int i = 0; i < sers.size(); i++)
			{
				svDisp.updateValues(sers.get(i).isObject());
			}
			
			// Enabled only after every sers entry has been applied.
			show.setEnabled(true);
		}
		
	}
}
