package com.dalvelia.web.app.dcm.client.cstore.sto;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.dcm.client.CStoreMsgWrapper;
import com.dalvelia.web.app.dcm.client.cstore.CStorePanel;
import com.dalvelia.web.app.dcm.client.cstore.ServerState;
import com.dalvelia.web.app.dcm.client.cstore.res.PgResult;
import com.dalvelia.web.lib.files.client.ISessionSource;

import java.util.List;

/**
 * display an option selecting the target archive
 */
public class OptionArchive extends AbsolutePanel  implements HasClickHandlers
{
	/**
	 * this class holds a local reference to the option archive wig. and observes the selection. 
	 */
	protected class ChooseArchive implements ClickHandler
	{
		protected CStorePanel sto;
		protected OptionSelection sel;
		protected ISessionSource sessionSource;
		
		public ChooseArchive( CStorePanel sto, OptionSelection sel )
		{
			this.sto = sto;
			this.sel = sel;
			// The session source is read once here, so a later replacement of sto.codeSource does
			// not affect this handler.
			this.sessionSource = sto.codeSource;
		}
		
		public void onClick(ClickEvent event)
		{	
			// Only targets that were set are sent; each one becomes an "&name=value" parameter,
			// with the values added unescaped.
			String
					aet = sto.aet != null ? new StringBuilder("&aet=").append(sto.aet).toString() : "",
					host = sto.host != null ? new StringBuilder("&host=").append(sto.host).toString() : "",
					port = sto.port != null ? new StringBuilder("&port=").append(sto.port).toString() : "";	
			
			// assemble the array of JSON based on the selection in the sel widget.
			JSONObject content = createSelection(sel.getContent());
			// Nothing is selected, so no request is sent and the page stays as it is.
			if( content == null )
			{
				return;
			}
			String subSet = content.toString();
			if( subSet == null )
			{
				return;
			}
			
			try
			{
				RequestBuilder builder = new RequestBuilder(
						RequestBuilder.POST,
						new StringBuilder(sessionSource.getSingleUrl())
												.append("?sel=true")
												.append(sessionSource.getQueryParam("&"))
												.append( aet )
												.append( host )
												.append( port )
												.toString() );

				// The selection JSON is the POST body; an empty object means that every uploaded
				// series is to be stored.
				builder.sendRequest(subSet, new ResultDisplay(sto));
			}
			catch( final Throwable th )
			{
				// A failure while building or sending the request is shown on the result page in
				// place of the selection.
				sto.setPage( new PgResult( th ) );
			}	
		}
	}
	
	/**
	 * @return an empty object if everything is selected, null if nothing is selected, 
	 * otherwise the selected studies and series keyed by uid.
	 */
	protected JSONObject createSelection( List<ServerState.Sty> studies )
	{
		// check if all is selected. if so we return a empty object which indicates that the complete set has to be processed. 
		JSONObject sel = new JSONObject();
		boolean allSel = true;
		// The loop stops at the first study that is not selected; an empty study list counts as
		// all selected.
		for( int s = 0; s < studies.size() && allSel; s++)
			allSel = studies.get(s).isSelected();
		
		if( allSel )
			return sel;
		
		// ok we have to create something. 
		boolean oneSelected = false;
		
		for( int sy = 0; sy < studies.size(); sy++)
		{
			ServerState.Sty study = studies.get(sy);
			
			if( study.isSelected() )
			{
				oneSelected = true;
				// A study mapped to an empty object means the whole study; its series are not
				// listed.
				sel.put( study.uid, new JSONObject() );
				continue;
			}
			
			JSONObject styObj = null;
			
			List<ServerState.Ser> series = study.sers; 
			
			for( int se = 0; se < series.size(); se++ )
			{
				ServerState.Ser serie = series.get(se);
				if( serie.isSelected() )
				{
					oneSelected = true;
					if( styObj == null )
					{
						// The study entry is created only once its first selected series is found,
						// so studies with no selection do not appear.
						sel.put(study.uid, styObj = new JSONObject() );
					}
					styObj.put(serie.uid, new JSONObject() );
				}
			}
			
		} // end of loop over studies
		
		if ( ! oneSelected )
			return null;
		
		return sel;
	}
	
	/**
	 * shows the result page for the archive request.
	 */
	protected class ResultDisplay implements RequestCallback
	{
		protected CStorePanel sto;
		
		public ResultDisplay( CStorePanel sto )
		{
			this.sto = sto;
		}

		public void onResponseReceived(Request request, Response response)
		{
			if ( response.getStatusCode() == 200 )
			{
				// Only a 200 answer is parsed; a body that is not a JSON object gives a null here,
				// and the PgResult constructor then fails on it.
				JSONValue val = JSONParser.parseStrict(response.getText());
				// {"report": {"status": "FAILED", "reason": "status parameter not set"}}
				JSONObject resp = val.isObject();
				
				sto.setPage( new PgResult( resp ) );
			}
			else
			{
				// display some error
				sto.setPage( new PgResult( response.getStatusCode(), response.getStatusText() ));
			}
			
		}

		public void onError(final Request request, final Throwable exception)
		{
			sto.setPage( new PgResult( exception ) );
		}
	}
		
	public OptionArchive(CStorePanel sto, OptionSelection sel)
	{
		setStylePrimaryName("option-blue");
		HTML info = new HTML( CStoreMsgWrapper.Msg.uploadArchive() );
		info.setStylePrimaryName("option-font");
		add( info, 0,0 );
		
		addClickHandler(new ChooseArchive(sto, sel));
	}

	
	public HandlerRegistration addClickHandler(ClickHandler handler)
	{
		return addDomHandler(handler, ClickEvent.getType());
	}
}
