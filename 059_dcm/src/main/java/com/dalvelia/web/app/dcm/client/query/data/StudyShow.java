/*
 * A clickable panel that, on each click, opens a viewer window and asks the server to load one
 * study into it. The click handler builds a session id from the given id, "-sy-" and a counter
 * shared by all instances, and it passes the same id to both DisplayRequest calls so that the
 * window and the load request match.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.dcm.client.query.display.DisplayRequest;

public class StudyShow extends AbsolutePanel implements HasClickHandlers
{
	public StudyShow(String sId, String loc, String styUid, String sopClasses) {
		// Uses the default style "query-sty-show" and no hp value, so the panel gets no title.
		this(sId, loc, styUid, "query-sty-show", null, sopClasses);
	}

	public StudyShow(String sId, String loc, String styUid, String style, String hp, String sopClasses) {
		super();
		setStylePrimaryName(style);
		this.addClickHandler(new ExecuteHandler(sId, loc, styUid, true, hp, sopClasses));
		setTitle(hp);
	}

	/**
	 * Static, so every StudyShow on the page draws from one counter and no two clicks produce the
	 * same session id.
	 */
	protected static int unique = 0;
	
	private class ExecuteHandler implements ClickHandler
	{
		private String sId;
		private String styUid;
		private String loc;
		private String hp;
		private String sopClasses;
		
		public ExecuteHandler(String sId, String loc, String styUid, boolean sep, String hp, String sopClasses) {
			this.sId = sId;
			this.styUid = styUid;
			this.loc = loc;
			this.hp = hp;
			this.sopClasses = sopClasses;
		}
		
		public void onClick(ClickEvent event) {
			// With sId "a" and unique at 0, both calls use "a-sy-0", and the next click uses
			// "a-sy-1".
			DisplayRequest.openWindow(sId + "-sy-" + unique);
			DisplayRequest.loadDataSty(sId + "-sy-" + unique, loc, styUid, hp, sopClasses);
			// Incremented only after both calls, so the window and the load request share one
			// value.
			unique++;
		}
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.event.dom.client.HasClickHandlers#addClickHandler(com.google.gwt.event.dom.client.ClickHandler)
	 */
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// AbsolutePanel exposes no click handlers of its own, so the handler is attached as a
		// native DOM click listener on the panel's element.
		return addDomHandler(handler, ClickEvent.getType());
	}
}
