/*
 * Shows one hanging protocol as a tile, as its icon image when one is known and as its name
 * otherwise. A static cache maps names to icon URLs that have loaded, so later panels with the
 * same name show the image at once. On a cache miss the name is shown as text while the icon loads
 * hidden in the root panel, and the image replaces the text once it loads. Click and drag-start
 * handlers are attached to the panel's DOM element.
 */
package com.dalvelia.web.app.series.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.dom.client.HasDragStartHandlers;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;

import java.util.HashMap;
import java.util.Map;

public class HPPanel extends SimplePanel implements HasClickHandlers, HasDragStartHandlers{

	/**
	 * Shared by all panels; a URL is added only after a load succeeds, so a name whose icon never
	 * loaded stays as text and is requested again by the next panel.
	 */
	protected static Map<String, String> resUrlCache = new HashMap<String, String> ();
	
	protected String hpName;

	public HPPanel (String hpName){

		this.hpName = hpName;

		String resUrl = resUrlCache.get (hpName); 
		if ( resUrl != null)
			setImageContent (resUrl);
		else{

			setTextContent ();
			triggerImageLoad ();
		}
	}

	/**
	 * The image is added hidden to the root panel so the browser fetches it; onLoad then detaches
	 * it, makes it visible and moves it into this panel.
	 */
	protected void triggerImageLoad (){
		
		String url = createUrl (hpName);
		final Image img = new Image (url);
		img.setVisible (false);
		RootPanel.get ().add (img);

		img.addLoadHandler (new LoadHandler (){

			@Override
			public void onLoad (LoadEvent event) {

				RootPanel.get ().remove (img);
				img.setVisible (true);
				resUrlCache.put (hpName, url);
				setImageContent (img);
			}
		});
	}

	protected void setTextContent (){

		clear ();

		String s = hpName;
		// Marks a double slash with a placeholder before single slashes are replaced, so "A//B"
		// shows "A/B" while "MPR/DVR" shows MPR and DVR on two lines.
		s = s.replace ("//", "~~");
		s = s.replace ("/", "^^");
		s = s.replace ("~~", "/");
		// Escaping runs before "^^" becomes "<br>", so the inserted breaks are the only markup.
		s = SafeHtmlUtils.htmlEscape (s);
		s = s.replace ("^^", "<br>");

		HTML hLbl = new HTML (s);
		hLbl.setStylePrimaryName ("tree-hp-t-inner");

		SimplePanel outer = new SimplePanel ();
		outer.setStylePrimaryName ("tree-hp-t-outer");
		outer.add (hLbl);

		add (outer);
	}

	protected void setImageContent (String imgUrl){

		setImageContent (new Image (imgUrl));
	}
	
	protected void setImageContent (Image img){

		clear ();

		// The title collapses "//" to "/" but keeps single slashes, unlike the text version.
		String s = hpName;
		s = s.replace ("//", "~~");
		s = s.replace ("~~", "/");

		img.setStylePrimaryName ("tree-hp-t-img");
		img.setTitle (s);
		add (img);		
	}
	
	protected static String createUrl (String hpName){
		
		// The name is appended as given after the "icon?nm=hp." prefix on the command URL.
		return new StringBuilder (Host.getCmdUrl ()).append ("icon?nm=hp.").append (hpName).toString ();
	}
	
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {

		return addDomHandler (handler, ClickEvent.getType());
	}

	@Override
	public HandlerRegistration addDragStartHandler (DragStartHandler handler){

		return addDomHandler (handler, DragStartEvent.getType());
	}
}
