/*
 * An editor panel that shows file text in a CodeMirror widget and, when a file name is given,
 * offers a Store button that sends the edited text back. Store encodes the text as Base64 and
 * sends an "m.appStore" message through EventComm, carrying the panel id and the file name. The
 * reply sets the button's style to show success or failure and then asks for an "app" update.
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
import com.dalvelia.web.lib.codemirror.client.widget.CodeMirrorPanel;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.Base64;
import com.dalvelia.web.maintenance.client.internal.handler.ContPanel;

public class EditPanel extends ContPanel {
    
    protected CodeMirrorPanel textArea = new CodeMirrorPanel();
    protected ScrollPanel scroll = new ScrollPanel(textArea);
    protected FlowPanel buttons = new FlowPanel();
    protected Label lblStore = new Label("Store");
    
    protected String id, name;
    
    public EditPanel(String id, String name) {
        this.id = id;
        this.name = name;
        
        setStylePrimaryName("edit-panel");
        scroll.setStylePrimaryName("edit-scroll");
        add(scroll);
        
        buttons.setStylePrimaryName("edit-buttons");
        // A null name gives a view-only panel with no Store button and no click handler.
        if(name != null) {
            lblStore.addClickHandler(new StoreHandler());
            lblStore.setStylePrimaryName("edit-store");
            buttons.add(lblStore);
        }
        add(buttons);
    }
    
    @Override
    public void setContent(String content) {
        textArea.setContent(content);
    }
    
    protected class StoreHandler implements ClickHandler {
        
        @Override
        public void onClick(ClickEvent event) {
            // The label's style tracks the request: edit-store-snd while sending, then edit-store
            // on HTTP 200, or edit-store-err on any other status or a transport error.
            lblStore.setStylePrimaryName("edit-store-snd");
            String content = textArea.getEditor().getContent();
            
            JSONObject params = new JSONObject();
            params.put("na", new JSONString(name));
            // Base64 turns any editor text, newlines and quotes included, into one plain string
            // value for the "cn" parameter.
            params.put("cn", new JSONString(Base64.toBase64(content)));

            JSONObject msg = new JSONObject();
            msg.put("id", new JSONString(id));
            msg.put("cm", new JSONString("m.appStore"));
            msg.put("pa", params);

            EventComm.send(msg, new FeedbackHandler());
        }
    }
    
    protected class FeedbackHandler implements RequestCallback {

        @Override
        public void onResponseReceived(Request request, Response response) {
            if(response.getStatusCode() == Response.SC_OK) {
                lblStore.setStylePrimaryName("edit-store");
            }else {
                lblStore.setStylePrimaryName("edit-store-err");
            }
            
            // This runs after any received response, success or not, but onError never calls it,
            // so the app data is reloaded only when the server answered.
            EventComm.triggerUpdate("app");
        }

        @Override
        public void onError(Request request, Throwable exception) {
            lblStore.setStylePrimaryName("edit-store-err");
        }
    }
}
