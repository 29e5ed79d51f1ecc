/*
 * Code field for the upload step that also acts as the session source the upload actions query for
 * their target URLs. Once armed with setNotifyOnCodeSet, the next setCode opens a modal, centered
 * popup showing the code, then disarms so later codes update silently. getCode turns an empty
 * value into null, and the URL builders append "id=<code>" only when a code exists.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.steps.CodeDisplay;
import com.dalvelia.web.lib.files.client.ISessionSource;

public class WizardCodeDisplay extends CodeDisplay implements ISessionSource {
	protected boolean doNotify;
	
	public WizardCodeDisplay() {
		this.doNotify = false;
	}
	
	@Override
	public void setCode(String code) {
		// The flag is cleared right after the popup, so each arming yields one popup; the field is
		// updated either way.
		if (doNotify) {
			doPopup(code);
			doNotify = false;
		}
		super.setCode(code);
	}
	
	public void setNotifyOnCodeSet() {
		doNotify = true;
	}
	
	private static class CodeNotifyPopup extends PopupPanel {
		public CodeNotifyPopup(String code) {
			// Not auto-hidden, so clicks outside leave the popup open. Both the inner code display
			// and the accept option receive this popup.
			super(false);

			AbsolutePanel panel = new AbsolutePanel();
			panel.setStylePrimaryName("code-popup");
			
			OptionNotifyCode optTitle = new OptionNotifyCode();
			panel.add(optTitle, 0, 15);
			
			HTML header = new HTML(Wizard.Msg.notifyHeader());
			header.setStylePrimaryName("header-notify");
			panel.add(header, 0, 65);
						
			final CodeDisplay codeDisplay = new CodeDisplay("uploader-uidnotify");
			codeDisplay.setCode(code);
			codeDisplay.setPopup(this);
			//Focus and select the code once the current event has finished
		      Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
		          public void execute() {
		  			codeDisplay.setFocus(true);
		        	  codeDisplay.selectAll();
		          }
		        });
			panel.add(codeDisplay, -1, -1);

			OptionNotifyAccept optAccept = new OptionNotifyAccept(this);
			panel.add(optAccept, 0, 235);
			
			HTML info = new HTML(Wizard.Msg.notifyFooter());
			info.setStylePrimaryName("footer-note");
			panel.add(info, 0, 325);
			
			setWidget(panel);
		}
	}

	protected void doPopup(String code) {
		PopupPanel popup = new CodeNotifyPopup(code);
		// Glass covers the page behind the popup while it is centered.
		popup.setGlassEnabled(true);
		popup.center();
	}

	@Override
	public String getCode() {
		String code = super.getCode();
		// An empty string is reported as null, so callers only need a null check.
		return (code != null && !code.isEmpty()) ? code : null;
	}
	
	/**
	 * With code "abc" and delimiter "?", this returns "?id=abc". With no code it returns "", so
	 * the URL carries no id.
	 */
	public String getQueryParam(String delim) {
		String cd = getCode();
		if (cd == null)
			return "";

		return delim + "id=" + cd;
	}

	public String getMultiBase() {
		String url = Window.Location.getHref();

		// Cuts the current address at the first "wizard" and appends the multipart command. For
		// example, ".../wizard#pg=upload" with code "abc" becomes ".../cmd/upload-mp?id=abc". If
		// "wizard" is absent, indexOf gives -1 and substring throws.
		url = url.substring(0, url.indexOf("wizard")) + "cmd/upload-mp" + getQueryParam("?");
		return url;
	}

	public String getMultiRelative() {
		return "cmd/upload-mp" + getQueryParam("?");
	}

	public String getSingleBase() {
		String url = Window.Location.getHref();

		url = url.substring(0, url.indexOf("wizard")) + "cmd/upload-sp" + getQueryParam("?");
		return url;
	}

	public String getSingleUrl() {
		// Fixed path, independent of the page address and of the current code.
		return "/upl/cmd/upload-sp";

	}
}
