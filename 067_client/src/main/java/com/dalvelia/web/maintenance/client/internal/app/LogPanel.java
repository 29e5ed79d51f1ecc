/*
 * Shows a log file in a CodeMirror view set to log mode, with a Download button always and a
 * Refresh button only for the log named "CURRENT". Refresh sends an "m.appLogfile" request for the
 * named log through EventComm. The reply changes only the Refresh label's style, and the shown
 * text changes only through setContent.
 */
package com.dalvelia.web.maintenance.client.internal.app;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.dalvelia.web.lib.codemirror.client.Config;
import com.dalvelia.web.lib.codemirror.client.widget.CodeMirrorPanel;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.handler.ContPanel;

import java.util.logging.Level;

public class LogPanel extends ContPanel {
    
    protected CodeMirrorPanel textArea;
    protected ScrollPanel scroll;
    protected FlowPanel buttons = new FlowPanel();
    protected Label lblRefresh = new Label("Refresh");
    protected Label lblDownload = new Label("Download");

    protected String id, name;
    
    public LogPanel(String id, String name) {
        this.id = id;
        this.name = name;
        
        // The editor is created in the constructor, not at the field, because it needs this
        // configured Config first.
        Config config = Config.getDefault();
        config.setOption("mode", "log");
        config.setOption("autoCloseTags", true);
        config.setOption("collapseRange", true);
    
        textArea = new CodeMirrorPanel(config);
        scroll = new ScrollPanel(textArea);
        
        setStylePrimaryName("edit-panel");
        scroll.setStylePrimaryName("edit-scroll");
        add(scroll);
        
        buttons.setStylePrimaryName("edit-buttons");
        
        // The constant comes first in the equals check, so a null name just skips the Refresh
        // button and throws nothing.
        if("CURRENT".equals(name)) {
            lblRefresh.addClickHandler(new RefreshHandler());
            lblRefresh.setStylePrimaryName("edit-store");
            buttons.add(lblRefresh);
        }
        lblDownload.addClickHandler(new DownloadHandler());
        lblDownload.setStylePrimaryName("edit-store");
        buttons.add(lblDownload);
        
        add(buttons);
    }
    
    @Override
    public void setContent(String content) {
        textArea.setContent(content);
    }
    
    protected class RefreshHandler implements ClickHandler {
        
        @Override
        public void onClick(ClickEvent event) {
            // edit-store-snd marks a pending request; FeedbackHandler sets edit-store on HTTP 200
            // and edit-store-err on any other status or a transport error.
            lblRefresh.setStylePrimaryName("edit-store-snd");
            
            JSONObject params = new JSONObject();
            params.put("na", new JSONString(name));

            JSONObject msg = new JSONObject();
            msg.put("id", new JSONString(id));
            msg.put("cm", new JSONString("m.appLogfile"));
            msg.put("pa", params);

            EventComm.send(msg, new FeedbackHandler());
        }
    }
    
    /**
     * Unlike EditPanel's feedback, this handler triggers no update after the reply.
     */
    protected class FeedbackHandler implements RequestCallback {

        @Override
        public void onResponseReceived(Request request, Response response) {
            if(response.getStatusCode() == Response.SC_OK) {
                lblRefresh.setStylePrimaryName("edit-store");
            }else {
                lblRefresh.setStylePrimaryName("edit-store-err");
            }
        }

        @Override
        public void onError(Request request, Throwable exception) {
            lblRefresh.setStylePrimaryName("edit-store-err");
        }
    }
    
    protected class DownloadHandler implements ClickHandler {
        
        @Override
        public void onClick(ClickEvent event) {
            ConsoleLog.log(Level.SEVERE, "Download!");
        }
    }
}
