/*
 * Builds the preview step of the wizard: header, optional expiry label, code display, gallery,
 * show option, upload-more option and footer, each at a fixed vertical position. The gallery
 * reports to the show option, which both enables and receives the 3D result. The page's history
 * token combines the page id with a back string derived from code, secure value and expiry.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

import com.google.gwt.event.dom.client.HasKeyUpHandlers;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.WizardPanel;
import com.dalvelia.web.app.uploader.client.wizard.steps.CodeDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.ExpireInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.IPageConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.Page;
import com.dalvelia.web.app.uploader.client.wizard.steps.display.OptionDisplay;
import com.dalvelia.web.app.uploader.client.wizard.steps.paypal.PaypalInfo;
import com.dalvelia.web.app.uploader.client.wizard.steps.upload.OptionUpload;

public class PgPreview extends Page implements HasKeyUpHandlers {

	protected WizardPanel wiz;
	protected String back;

	/**
	 * Factory the wizard uses to build this page by its id; arguments the page does not use are
	 * ignored.
	 */
	public static class Constr implements IPageConstr {

		public static String id = "prev";

		@Override
		public Widget createPage(WizardPanel wiz, String code, String secure, ExpireInfo expInfo, String offer, boolean has3D, PaypalInfo pal) {
			return new PgPreview(wiz, code, secure, expInfo);
		}

		@Override
		public String getId() {
			return id;
		}
	}

	public PgPreview(WizardPanel wiz, String code, String secure, ExpireInfo expInfo) {

		this.wiz = wiz;

		HTML header = new HTML(Wizard.Msg.prevHeader());
		header.setStylePrimaryName("header");
		add(header,0,25);

		if( expInfo != null ) {
			ExpireDisplay expireLabel = new ExpireDisplay(expInfo);
			add(expireLabel,-1,-1);
		}

		CodeDisplay codeSource = new CodeDisplay();
		if( code != null ) {
			codeSource.setCode(code);
		}
		add(codeSource);

		OptionDisplay optShow = new OptionDisplay(wiz, code, secure);
		// optShow is passed twice, as the control the gallery enables and as the receiver of the
		// 3D result.
		OptionGallery optGallery = new OptionGallery(code, secure, optShow, optShow);
		add(optGallery,0,125);

		add(optShow,0,375);

		OptionUpload optUpload = new OptionUpload(wiz, code, Wizard.Msg.uploadMoreData(), expInfo);
		add(optUpload,0,500);

		HTML info = new HTML(Wizard.Msg.prevFooter());
		info.setStylePrimaryName("footer");
		add(info,0,620);

		// Computed once here, so getHistoryToken reflects the values the page was built with.
		back = Page.createBackString(code, secure, expInfo);

		addKeyUpHandler(new ChooseUpload(wiz, code, expInfo));

	    // Sinks key events so key-up events reach the panel's handler.
	    sinkEvents(Event.ONKEYUP|Event.KEYEVENTS);
	}

	@Override
	public String getHistoryToken() {
		// With id "prev" this gives "pg=prev" followed by the back string.
		return new StringBuilder().append("pg=").append(Constr.id).append(back).toString();
	}

	protected class ChooseUpload implements KeyUpHandler {

		protected WizardPanel wiz;
		protected String code;
		protected ExpireInfo expInfo;

		public ChooseUpload(WizardPanel wiz, String code, ExpireInfo expInfo) {
			this.wiz = wiz;
			this.code = code;
			this.expInfo = expInfo;
		}

		@Override
		public void onKeyUp(KeyUpEvent event) {
			PopupPanel p = new PopupPanel(false, true);
			p.setTitle("dsadasd");
			p.show();
		}
	}

	@Override
	public HandlerRegistration addKeyUpHandler(KeyUpHandler handler) {
		return addDomHandler(handler, KeyUpEvent.getType());
	}

}
