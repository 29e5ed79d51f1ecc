/*
 * Clickable panel labelled "Add more data" that replaces the current page of the given CStorePanel
 * with a new upload page. The constructor registers ChooseAddMore through addClickHandler, which
 * attaches it as a DOM click handler on this panel, so a click anywhere inside triggers it.
 */
package com.dalvelia.web.app.dcm.client.cstore.sto;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.dcm.client.cstore.CStorePanel;
import com.dalvelia.web.app.dcm.client.cstore.upl.PgUpload;

/**
 * small option to jump to the upload page again.
 */
public class OptionUploadMoreData extends AbsolutePanel implements HasClickHandlers
{
	protected class ChooseAddMore implements ClickHandler
	{
		protected CStorePanel sto;
		
		public ChooseAddMore( CStorePanel sto )
		{
			this.sto = sto;
		}
		
		public void onClick(ClickEvent event)
		{	
			// setPage clears the panel and, if the upload page has a history token, adds it to
			// history without firing an event.
			sto.setPage( new PgUpload(sto) );
		}
	}
	
	public OptionUploadMoreData( CStorePanel sto  )
	{
		setStylePrimaryName("option-blue");
		HTML info = new HTML( "Add more data" );
		info.setStylePrimaryName("option-font");
		add( info, 0,0 );
		
		addClickHandler(new ChooseAddMore( sto ) );
	}
	
	public HandlerRegistration addClickHandler(ClickHandler handler)
	{
		return addDomHandler(handler, ClickEvent.getType());
	}
}
