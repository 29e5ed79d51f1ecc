/*
 * Compact series row with date, time, instance count, modality and description labels, plus an
 * optional strip of preview images. When previews are on, KO and PR series get a placeholder that
 * shows the modality. For other series the tree filler is asked to load the series' instances
 * first, or, if they are already loaded, to fetch preview tokens up to a per-series limit; each
 * image then arrives through addToken. When extended previews are on, clicking the row opens the
 * frame view.
 */
package com.dalvelia.web.app.dcm.client.portal.series;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.portal.TreeFiller;
import com.dalvelia.web.app.dcm.client.query.prev.Previews;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.model.TokenInfo;

import java.util.Iterator;

public class EntrySeriesSmall<T> extends EntrySeries<T> {
	
	protected FlowPanel previews;

	/**
	 * Uses the superclass's no-argument constructor, so the plain UID label is not added and ser
	 * is assigned here.
	 */
	@SuppressWarnings("unchecked")
	public EntrySeriesSmall(Patient pat, Study sty, Series ser, TreeFiller filler) {

		this.ser = ser;

		setStylePrimaryName("entry-qry-ser-small");
		
		Label serDate = new Label(ser.getDate());
		serDate.setStylePrimaryName("entry-qry-ser-small-da");
		cont.add(serDate);

		Label serTime = new Label(ser.getTime());
		serTime.setStylePrimaryName("entry-qry-ser-small-tm");
		cont.add(serTime);
		
		Label nrInsts = new Label(ser.getNumberOfInstances());
		nrInsts.setStylePrimaryName("entry-qry-ser-small-nr");
		cont.add(nrInsts);
		
		Label serMod = new Label(ser.getModality());
		serMod.setStylePrimaryName("entry-qry-ser-small-mo");
		cont.add(serMod);
		
		Label serDescr = new Label(ser.getDescription());
		serDescr.setStylePrimaryName("entry-qry-ser-small-de");
		cont.add(serDescr);
		
		if (Previews.showPreviews()) {

			previews = new FlowPanel();
			previews.setStylePrimaryName("entry-prevs");
			add(previews);
			
			// some modalities do not support preview images
			if("KO".equals(ser.getModality()) || "PR".equals(ser.getModality())) {

				SimplePanel mockup = new SimplePanel();
				mockup.setStylePrimaryName("entry-prevs-mockup");
				
				previews.add(mockup);

				Label mockup_text = new Label(ser.getModality());
				mockup_text.setStylePrimaryName("entry-prevs-mockup-text");
				mockup.add(mockup_text);

				// Returning here also skips the click handler, so KO and PR rows never become
				// clickable, even with extended previews on.
				return;
			}
			
			// Instances not loaded yet: the whole series is enrolled with this entry as handler.
			// Otherwise tokens are enrolled one by one up to the limit; for example, a limit of 3
			// with 5 tokens enrols the first 3.
			if(ser.getInstances() == null) {
				
				filler.enroleSeries(sty, ser, this);
			}
			else {
				
				Iterator<TokenInfo> itr = ser.tokenInfoIterator(sty);
				for (int count = 0; itr.hasNext() && (count < Previews.maxSeriesPreviews()); count++) {
					
					filler.enroleToken(itr.next(), ser, this);
				}
			}
		}

		if(Previews.showExtendedPreviews()) {

			this.addDomHandler(new ShowExtendedHandler(pat, sty), ClickEvent.getType());
			addStyleName("entry-qry-ser-clickable");
		}
	}
	
	/**
	 * previews exists only when previews are shown, so images may only arrive through that path.
	 */
	public void addToken(TokenInfo tok, Image img) {

		previews.add(img);
	}
}
