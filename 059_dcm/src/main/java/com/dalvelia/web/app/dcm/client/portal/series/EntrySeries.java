/*
 * Base list entry for one series, keyed by its series UID, which also receives tree-filler
 * callbacks for that series. The one-argument constructor only shows the UID, while subclasses
 * assign ser and build their own content. The entry serves as its own token handler; addToken and
 * setUpdated do nothing here, and errors only go to the console log. ShowExtendedHandler opens the
 * frame view for its patient and study together with this entry's series.
 */
package com.dalvelia.web.app.dcm.client.portal.series;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.dcm.client.portal.ITreeFillerQueryHandler;
import com.dalvelia.web.app.dcm.client.portal.ITreeFillerTokenHandler;
import com.dalvelia.web.app.dcm.client.portal.QueryPortal;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.model.TokenInfo;
import com.dalvelia.web.lib.portal.client.ui.Entry;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class EntrySeries<T> extends Entry<T> implements ITreeFillerQueryHandler, ITreeFillerTokenHandler {
	
	protected Series ser;
	
	/**
	 * Leaves ser null; subclasses using this constructor must assign it themselves.
	 */
	public EntrySeries() {}
	public EntrySeries(Series ser) {

		this.ser = ser;

		Label test = new Label(ser.getUid());
		cont.add(test);
	}
	
	public String getKey() {

		return ser.getUid();
	}
	
	public Series getSeries() {

		return ser;
	}

	/**
	 * Overridden in EntrySeriesSmall, which adds the image to its preview strip.
	 */
	public void addToken(TokenInfo tok, Image img) {}
	
	protected class ShowExtendedHandler implements ClickHandler {
		
		protected Patient pat;
		protected Study sty;
		
		public ShowExtendedHandler(Patient pat, Study sty) {
			
			this.pat = pat;
			this.sty = sty;
		}

		/**
		 * Reads ser from the enclosing entry at click time, not from the handler's own fields.
		 */
		public void onClick(ClickEvent event) {

			QueryPortal.getInstance().switchToFra(pat, sty, ser);
		}
	}

	public void setUpdated() {}

	public void setError(String type, String reason) {
		
		ConsoleLog.log(Level.SEVERE, "Error: " + type + " - " + reason);
	}
	
	/**
	 * Returning this routes token results for this series back to addToken.
	 */
	public ITreeFillerTokenHandler getTokenHandler() {
		
		return this;
	}
}
