/*
 * Starts the mask editor page. It reads its settings from the query string, accepts only a host
 * equal to the page's own host name, attaches the stylesheet from that host and initializes the
 * shared EventManager before setting the channel. It then builds either the context-menu widget or
 * the plugin panel with the editor inside, places it in the "maskeditor-content" element and wires
 * window resizing to it. Any exception, including one from a missing host parameter, is caught and
 * logged, and the page is left without the widget.
 */
package com.dalvelia.web.app.maskeditor.client;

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

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class MaskEditor implements EntryPoint {

    /**
     * Localized texts created once through GWT; the plugin panel takes its title from here.
     */
    public static final MskMsg Msg = GWT.create(MskMsg.class);

    /**
     * This is the entry point method.
     */

    public void onModuleLoad() {

        try {

            // excess to some main properties
            int width = Window.getClientWidth();
            int height = Window.getClientHeight();

            // excess attached query parameters
            String queryString = Window.Location.getQueryString();
            // Each value runs to the next "&" and is not URL-decoded; absent keys give null, and
            // only ch gets a default.
            String sId = parseParameter(queryString, "sId=");
            String jId = parseParameter(queryString, "jId=");
            String wId = parseParameter(queryString, "wId=");
            String host = parseParameter(queryString, "host=");
            String style = parseParameter(queryString, "style=");
            String type = parseParameter(queryString, "type=");
            String mini = parseParameter(queryString, "mini=");
            String chan = parseParameter(queryString, "ch=");
            if (chan == null)
                chan = "0";

            // extract host and port
            String hostN, hostP;
            // Example: "srv:8080" splits into name "srv" and port "8080"; "srv" alone leaves the
            // port null.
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
                // Rejects a host other than the page's own, a non-numeric port, or a style that is
                // not a path starting with "/"; the catch below logs this.
                throw new IllegalArgumentException("invalid host or style");
            }

            // create style attachment including the plugin type
            String styleAppend = type == null ? "" : "&type=" + type;

            // attach stylesheet based on servers location
            Document doc = Document.get();
            LinkElement cssLink = doc.createLinkElement();
            // The type is appended as "&type=..." directly after style, with no "?" added.
            cssLink.setHref(Window.Location.getProtocol() + "//" + host + style
                    + styleAppend);
            cssLink.setRel("stylesheet");
            cssLink.setType("text/css");
            doc.getBody().appendChild(cssLink);

            // initialize event manager (singleton)
            EventManager.initialize(sId, jId, hostN, hostP,
                Security.getAuthParam());

            // set the processing channel (EventManager.initialize has to be
            // called before)
            EventComm.setChannel(chan);
            
            ResizeHandler resizeHandler = null;

            // decide which panel to build and add
            Object widget;
            if (type != null && type.equals("contextMenu")) {

                // display set, defined through parents / plugin manager
                String dsNrS = parseParameter(queryString, "dsNr=");
                // Without dsNr the widget gets -1, which leaves it following the focused DS; a
                // non-numeric value throws and ends startup in the catch.
                int dsNr = dsNrS != null ? Integer.parseInt(dsNrS) : -1;

                // start for context menu popup
                widget = new MaskEditorContextMenu(sId, width, height, dsNr);
                // Both branches yield a ResizeHandler: here the context menu itself, below the
                // editor panel inside the plugin panel.
                resizeHandler = (ResizeHandler)widget;
            } else {

                // start for main plugin window
                widget = new PluginPanel(Msg.Title(), wId, mini);
                MaskEditorPanel editor = new MaskEditorPanel(sId);
                ((PluginPanel)widget).setContent(editor);
                resizeHandler = editor;
            }

            // build
            RootPanel.get("maskeditor-content").add((Widget)widget);
            Window.addResizeHandler(resizeHandler);
            Window.enableScrolling(false);

        } catch (Throwable th) {

            ConsoleLog.log(Level.SEVERE,
                    "MaskEditor: " + th.getMessage());
        }
    }

    /**
     * Finds the first occurrence of param anywhere in the string. Example: "?sId=a&ch=3" with
     * "ch=" gives "3"; the last value runs to the end of the string.
     */
    protected String parseParameter(String queryString, String param) {

        int startIdx = queryString.indexOf(param);
        if (startIdx < 0) {
            return null;
        }

        startIdx += param.length();
        int endIdx = queryString.indexOf('&', startIdx);
        if (endIdx < 0) {
            endIdx = queryString.length();
        }

        return queryString.substring(startIdx, endIdx);
    }
}
