/*
 * GWT entry point that takes its settings from the page's query string and checks the host and
 * style values. It then loads a stylesheet from that host and initialises the event manager and
 * channel. Next it mounts either a context-menu disc gallery or a plugin panel wrapping the editor
 * into the "tfeditor-content" element. The mounted component also becomes the window's resize
 * handler. Any throwable raised during startup is caught and logged to the console.
 */
package com.dalvelia.web.app.tfeditor.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.plg.PluginPanel;
import com.dalvelia.web.lib.shared.client.security.Security;

import java.util.logging.Level;

public class TFEditor implements EntryPoint {
	
	public static final TFMsg Msg = GWT.create(TFMsg.class);
	
	/*
	 * Any failure during startup is logged to the console.
	 */
	public void onModuleLoad() {
		try {
			// The window size is read once here and is passed only to the context-menu variant as
			// its initial size.
			int width = Window.getClientWidth();
			int height = Window.getClientHeight();
			
			String queryString = Window.Location.getQueryString();
			String sId = parseParameter(queryString, "sId=");
			String jId = parseParameter(queryString, "jId=");
			String wId = parseParameter(queryString, "wId=");
			String host = parseParameter(queryString, "host=");
			String style = parseParameter(queryString, "style=");
			String type = parseParameter(queryString, "type=");
			String mini = parseParameter(queryString, "mini=");
			String chan = parseParameter(queryString, "ch=");
			// With no ch= parameter the channel defaults to "0".
			if (chan == null) chan = "0";
			
			String hostN, hostP;
			
			// The host value is used without a null check, so a missing host= parameter ends in an
			// exception that the catch below logs. For example, "server:8080" splits into hostN
			// "server" and hostP "8080", while "server" alone leaves hostP null.
			if (host.indexOf(':') < 0) {
				hostN = host;
				hostP = null;
			} else {
				hostN = host.substring(0, host.indexOf(':'));
				hostP = host.substring(host.indexOf(':') + 1);
			}
			
			// only the server this page was loaded from is accepted
			if (!hostN.equalsIgnoreCase(Window.Location.getHostName())
					|| (hostP != null && !hostP.matches("[0-9]+"))
					|| (style != null && !style.startsWith("/"))) {
				throw new IllegalArgumentException("invalid host or style");
			}
			
			// For example, type "contextMenu" appends "&type=contextMenu" to the stylesheet URL,
			// and an absent type appends nothing.
			String styleAppend = type == null ? "" : "&type=" + type;
			
			Document doc = Document.get();
			LinkElement cssLink = doc.createLinkElement();
			cssLink.setHref(Window.Location.getProtocol() + "//" + host + style + styleAppend);
			cssLink.setRel("stylesheet");
			cssLink.setType("text/css");
			
			doc.getBody().appendChild(cssLink);
			
			// Receives the host name and port split above, not the raw host parameter.
			EventManager.initialize(sId, jId, hostN, hostP, Security.getAuthParam());
			EventComm.setChannel(chan);
			
			ResizeHandler tfResize = null;
			Widget widget;
			
			if (type != null && type.equals("contextMenu")) {
				
				String dsNrS = parseParameter(queryString, "dsNr=");
				// A missing dsNr= gives -1, and a non-numeric value throws NumberFormatException,
				// which the outer catch logs.
				int dsNr = (dsNrS != null ? Integer.parseInt(dsNrS) : -1);
				
				TFEditorContextMenu contextMenu = new TFEditorContextMenu(sId, width, height, dsNr);
				widget = contextMenu;
				tfResize = contextMenu;
			} else {			
				PluginPanel pp = new PluginPanel(Msg.Title(), wId, mini);
				TFEditorPanel editor = new TFEditorPanel(sId);
				pp.setContent(editor);
				widget = pp;
				// In the plugin case the inner editor, not the wrapping PluginPanel, receives
				// window resize events.
				tfResize = editor;
			}

			RootPanel.get("tfeditor-content").add(widget);
			Window.addResizeHandler(tfResize);
			Window.enableScrolling(false);
			
		} catch (Throwable th) {
			ConsoleLog.log(Level.SEVERE, "TFEditor: " + th.toString() + " / " + th.getMessage(), th);
		}
	} // end onModuleLoad()
	
	/**
	 * Returns the text after the first occurrence of param, up to the next '&' or the end of the
	 * string, or null when param does not occur. The search is a plain substring match, and the
	 * value is not URL-decoded. For example, "?sId=7&ch=2" with "ch=" yields "2".
	 */
	protected String parseParameter(String queryString, String param) {
		int idx = queryString.indexOf(param);
		if (idx < 0) {
			return null;
		}
		idx += param.length();
		int idx2 = queryString.indexOf('&', idx);
		if (idx2 < 0) {
			idx2 = queryString.length();
		}
		
		return queryString.substring(idx, idx2);
	}
	
} // end class TFEditor
