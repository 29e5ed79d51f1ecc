/*
 * Result page for a cstore request, built from a thrown exception, from an HTTP status code and
 * text, or from a JSON reply holding a "report" object. Each constructor makes an inner panel with
 * a success, error or warning style. It fills the panel through displayMessage and places it 50
 * pixels down the page.
 */
package com.dalvelia.web.app.dcm.client.cstore.res;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.dcm.client.cstore.Page;

/**
 * result of the upload of the study. 
 */
public class PgResult extends Page
{
	
	/**
	 * display an error message. 
	 */
	public PgResult( Throwable th )
	{
		// create the result.
		AbsolutePanel pan = new AbsolutePanel();
		pan.setStylePrimaryName("option-result-error");
		displayMessage( pan, "FAILED", th.getMessage() );
		add( pan, 0,50 );
	}

	
	/**
	 * display an error message. 
	 */
	public PgResult( int resCode, String resMsg)
	{
		// create the result.
		AbsolutePanel pan = new AbsolutePanel();
		pan.setStylePrimaryName("option-result-error");
		// For example, code 500 with text "Internal Server Error" shows as "500 Internal Server
		// Error".
		displayMessage(pan, "FAILED", new StringBuilder( String.valueOf(resCode) ).append(" ").append(resMsg).toString());
		add( pan, 0,50 );
	}
	
	public PgResult( JSONObject resp )
	{
		// create the result.
		JSONObject rep = resp.get("report").isObject();
		// A missing status becomes UNKNOWN, which falls through to the warning style; a missing
		// reason leaves the detail line empty.
		String status = rep.containsKey("status") ? rep.get("status").isString().stringValue() : "UNKNOWN";
		String reason = rep.containsKey("reason") ? rep.get("reason").isString().stringValue() : "";
			
		AbsolutePanel pan = new AbsolutePanel();
		
		// The match is exact and case-sensitive, so "success" also gets the warning style.
		if( status.equals("SUCCESS") )
		{
			pan.setStylePrimaryName("option-result-success");
		}
		else if( status.equals("FAILED") )
		{
			pan.setStylePrimaryName("option-result-error");
		}
		else
		{
			pan.setStylePrimaryName("option-result-warning");
		}
		
		
		displayMessage( pan, status, reason );
		add( pan, 0,50 );
	}
	
	protected void displayMessage( AbsolutePanel pan, String status, String info )
	{
		// The status is rendered as HTML, while the detail goes into a plain Label and is shown
		// literally.
		HTML title = new HTML( status );
		title.setStylePrimaryName("option-font");
		pan.add( title, 0, 0 );
		
		Label msg = new Label( info );
		msg.setStylePrimaryName("option-font-small");
		pan.add( msg, 0, 75 );
		
	}
}
