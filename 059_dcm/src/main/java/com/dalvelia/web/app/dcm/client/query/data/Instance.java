/*
 * Renders one DICOM instance row in the query results. A header shows instance number, columns,
 * rows and SOP instance UID, followed by optional metadata, tag info and multi-selection buttons.
 * Clicking the row opens a display window and loads the instance through DisplayRequest. collect
 * forwards multi-selection gathering to the row's MultiNode.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.query.display.DisplayRequest;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

public class Instance extends SimplePanel implements HasClickHandlers, IMultiHandler  {

	private static class InsLabel extends Label {
		public InsLabel(String content) {
			super(content);
			setStylePrimaryName("query-ins-entry");
		}
	}
	
	protected HorizontalPanel header = new HorizontalPanel();
	protected MultiNode multi;
	
	
	public Instance(String sId, String loc, String styUid, String serUid, JSONObject ins, String style, IMulti mul) {
		// The style argument is appended to query-ins as a suffix. Example: style "-a" gives
		// "query-ins-a".
		setStylePrimaryName(new StringBuilder("query-ins").append(style).toString());
		
		String insNmbr = TagFormat.getInt(ins, "00200013");
		// Each header field is added only when its tag is present.
		if(insNmbr != null) {
			header.add(new InsLabel(insNmbr));
		}
		
		String insWidt = TagFormat.getInt(ins, "00280011");
		if(insWidt != null) {
			header.add(new InsLabel(insWidt));
		}
		
		String insHeig = TagFormat.getInt(ins, "00280010");
		if(insHeig != null) {
			header.add(new InsLabel(insHeig));
		}
		
		String insUid = TagFormat.getString(ins, "00080018");
		if(insUid != null) {
			header.add(new InsLabel(insUid));
		}

		String sopClasses = TagFormat.getString(ins, "00080016");

		// WADO section: the instance's own location, else the caller's
		String insLoc = TagFormat.getString(ins, "00081190");
		// The instance's own Retrieve URL (00081190), with any wado-rs: prefix kept, replaces the
		// caller's location for both the multi button and the click handler.
		if(insLoc != null) {
			loc = insLoc;
		}
		HorizontalPanel hPan = new HorizontalPanel();
		hPan.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		hPan.add(header);
		hPan.setCellWidth(header, "100%");
		String metaLoc = MetaDataInfo.resolveMetaLoc(ins);
		// The metadata button appears when tag 00971010 yields an integer or the Retrieve URL
		// starts with wado-rs:; in the first case metaLoc may still be null.
		if(TagFormat.getInt(ins, "00971010") != null || metaLoc != null) {
			MetaDataInfo insMeta = new MetaDataInfo(metaLoc, TagFormat.getString(ins, "0040E011"), styUid, serUid, insUid);
			hPan.add(insMeta);
			hPan.setCellWidth(insMeta, "40px");
		}

		// Meta section for tag info
		InstanceInfo insInf = new InstanceInfo(ins);
		hPan.add(insInf);
		hPan.setCellWidth(insInf, "40px");

		// Multi button
		multi = new MultiNode(mul, styUid, serUid, insUid);
		multi.setLocation(loc);
		hPan.add(multi);
		
		add(hPan);
		
		addClickHandler(new ExecuteHandler(sId, loc, styUid, serUid, insUid, sopClasses));
	}
	
	
	/**
	 * Shared by every row, so each click gets a distinct window id.
	 */
	protected static int unique = 0;
	
	private class ExecuteHandler implements ClickHandler {

		private String sId;
		private String styUid;
		private String serUid;
		private String insUid;
		private String loc;
		private String sopClasses;

		public ExecuteHandler(String sId, String loc, String styUid, String serUid, String insUid, String sopClasses) {
			this.sId = sId;
			this.styUid = styUid;
			this.serUid = serUid;
			this.insUid = insUid;
			this.loc = loc;
			this.sopClasses = sopClasses;
		}

		@Override
		public void onClick(ClickEvent event) {
			// Both calls build the same id before unique is incremented. Example: sId "s1" with
			// unique 0 opens and loads "s1-in-0", after which unique becomes 1.
			DisplayRequest.openWindow(new StringBuilder(String.valueOf(sId)).append("-in-").append(unique).toString());
			DisplayRequest.loadDataIns(new StringBuilder(String.valueOf(sId)).append("-in-").append(unique).toString(), loc, styUid, serUid, insUid, null, sopClasses);
			unique++;
		}
	}
	
	//****************************************************

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}


	@Override
	public void collect(MultiInfo mul) {
		multi.collect(mul);
	}


}
