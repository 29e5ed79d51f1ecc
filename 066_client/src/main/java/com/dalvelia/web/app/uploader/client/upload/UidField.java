/*
 * Text box for an upload code that hides its text until the code is known to be valid. Typing,
 * blur and value changes all go to one RepoChecker, which sends a lookup request for every new
 * 10-character value. Its UidCheck callback sets the valid flag, fills the server display from the
 * reply and enables the show button when series were found. getText and getCode return an empty
 * string while the flag is false, and getUnverifiedText gives the raw text.
 */
package com.dalvelia.web.app.uploader.client.upload;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.uploader.client.upload.server.ServerDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

public class UidField extends TextBox implements ICodeSource
{
	protected boolean valid = false;
	
	protected RepoChecker checker;
	
	public UidField(ServerDisplay serverDisplay, ShowAction show)
	{
		super();
		
 		setWidth("240px");

 		checker = new RepoChecker(serverDisplay, show);
		addValueChangeHandler(checker);
		addKeyUpHandler(checker);
		addBlurHandler(checker);
	}

	@Override
	public String getCode()
	{
		return getText();
	}
	
	@Override
	public String getText()
	{
		if (!valid)
		{
			return "";
		}

		return super.getText();
	}
	
	public String getUnverifiedText()
	{
		return super.getText();
	}

	@Override
	public void setCode(String code)
	{
		setText(code);
	}
	
	@Override
	public void setText(String text)
	{
		// Text set from code counts as valid without a server request.
		valid = true;
		super.setText(text);		
	}

	protected class RepoChecker implements ValueChangeHandler<String>, KeyUpHandler, BlurHandler
	{
		protected ServerDisplay serverDisplay;
		protected ShowAction show;
		protected String lastCheckedValue;

		public RepoChecker(ServerDisplay serverDisplay, ShowAction show)
		{
			super();
			this.serverDisplay = serverDisplay;
			this.show = show;
		}

		@Override
		public void onValueChange(ValueChangeEvent<String> event)
		{
			check(event.getValue());
		}

		@Override
		public void onKeyUp(KeyUpEvent event)
		{
			check(getUnverifiedText());
		}

		@Override
		public void onBlur(BlurEvent event)
		{
			check(getUnverifiedText());
		}
		
		protected void check(String enteredUid)
		{
			// Key-up, blur and value-change events for the same text arrive one after another;
			// this check keeps them from sending the same request twice.
			if (enteredUid.equals(lastCheckedValue))
			{
				return;
			}
			
			if (enteredUid.length() != 10)
			{
				serverDisplay.clear();
				show.setEnabled(false);
				valid = false;
				// Forgetting the last value means that typing the same 10-character code again
				// sends a new request.
				lastCheckedValue = null;
			}
			else
			{
				// The value is recorded before sending, and the show button and flag are reset so
				// they stay off until the reply arrives.
				lastCheckedValue = enteredUid;
				show.setEnabled(false);
				valid = false;

				RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, "/upl/cmd/upload-sp?id=" + enteredUid);

				try
				{
					UidCheck uidCheck = new UidCheck(serverDisplay, show);
					uidCheck.uid = enteredUid;
					builder.sendRequest(null, uidCheck);
				}
				catch (RequestException e)
				{
					Window.alert("FAIL");
				}
			}
		}
	}

	protected class UidCheck implements RequestCallback
	{
		protected ServerDisplay serverDisplay;
		protected ShowAction show;
		protected String uid;

		public UidCheck(ServerDisplay serverDisplay, ShowAction show)
		{
			super();
			this.serverDisplay = serverDisplay;
			this.show = show;
		}

		@Override
		public void onResponseReceived(Request request, Response response)
		{
			// A reply for a code other than the one now in the field is ignored.
			if (uid == null || !uid.equals(getUnverifiedText()))
			{
				return;
			}

			serverDisplay.clear();
			show.setEnabled(false);
			
			// A 404 means the code is unknown, so the display stays cleared and the flag stays
			// false.
			if (response.getStatusCode() == 404)
			{
				valid = false;
				return;
			}

			valid = true;

			JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
			
			// The reply must be a JSON object with a sers array; each element goes to the server
			// display, and an empty array leaves show disabled.
			JSONArray series = resp.get("sers").isArray();

			for (int i = 0; i < series.size(); i++)
			{
				serverDisplay.updateValues(series.get(i).isObject());
			}
			
			if (series.size() > 0)
			{
				show.setEnabled(true);
			}
		}

		@Override
		public void onError(Request request, Throwable exception)
		{
			Window.alert("FAIL2");
		}
	}
}
