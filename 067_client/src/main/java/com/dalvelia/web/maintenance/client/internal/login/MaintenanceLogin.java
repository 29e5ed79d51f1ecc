/*
 * Login form with a user field, a password field and a hidden error label. Pressing Enter in
 * either field stores the credentials in EventComm and sends a login command. A 200 reply asks the
 * owning Maintenance to add its maintenance panel. Any other status, or a transport error, writes
 * a message into the error label and switches it to a visible style. Any later key other than
 * Enter hides the label again by restoring its hidden style.
 */
package com.dalvelia.web.maintenance.client.internal.login;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.Maintenance;

public class MaintenanceLogin extends FlowPanel {

    protected Maintenance main;
    protected TextBox edtUsr = new TextBox();
    protected TextBox edtPwd = new PasswordTextBox();
    protected Label lblErr = new Label();

    public MaintenanceLogin(Maintenance main) {
        this.main = main;

        FlowPanel panUsr = new FlowPanel();
        Label lblUsr = new Label("User");
        panUsr.add(lblUsr);
        panUsr.add(edtUsr);
        panUsr.setStylePrimaryName("login-line-top");
        add(panUsr);

        FlowPanel panPwd = new FlowPanel();
        Label lblPwd = new Label("Password");
        panPwd.add(lblPwd);
        panPwd.add(edtPwd);
        panPwd.setStylePrimaryName("login-line");
        add(panPwd);

        lblErr.setStylePrimaryName("login-err-hidden");
        add(lblErr);

        // Each field gets its own handler instance, but both run the same logic, so Enter submits
        // from either field.
        edtPwd.addKeyUpHandler(new LoginKeyHandler());
        edtUsr.addKeyUpHandler(new LoginKeyHandler());
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // Focus is set here, after attaching, rather than in the constructor, because the field
        // must be in the document to take focus.
        edtUsr.setFocus(true);
    }

    protected class LoginKeyHandler implements KeyUpHandler {

        @Override
        public void onKeyUp(KeyUpEvent event) {
            // Key code 13 is Enter. Empty fields take focus in turn, the user field first, so
            // nothing is sent until both fields hold text.
            if (event.getNativeKeyCode() == 13) {
                if (edtUsr.getText() == null || edtUsr.getText().isEmpty()) {
                    edtUsr.setFocus(true);
                } else if (edtPwd.getText() == null || edtPwd.getText().isEmpty()) {
                    edtPwd.setFocus(true);
                } else {
                    JSONObject msg = new JSONObject();
                    msg.put("cm", new JSONString("login"));
                    // The credentials go to EventComm before the send; the message itself carries
                    // only the login command.
                    EventComm.setCredidentials(edtUsr.getText(), edtPwd.getText());
                    EventComm.send(msg, new LoginResponseHandler());
                }
            } else {
                // Any non-Enter key hides a shown error. The check skips resetting the style when
                // the label is already hidden.
                if (!"login-err-hidden".equals(lblErr.getStylePrimaryName())) {
                    lblErr.setStylePrimaryName("login-err-hidden");
                }
            }
        }

    }

    protected class LoginResponseHandler implements RequestCallback {

        @Override
        public void onResponseReceived(Request request, Response response) {
            // Only status 200 counts as success. For example, a 401 reply shows "Failed: "
            // followed by the status text and "(401)".
            if (response.getStatusCode() == 200) {
                main.addMaintenancePanel();
            } else {
                lblErr.setText("Failed: " + response.getStatusText() + " (" + response.getStatusCode() + ")");
                lblErr.setStylePrimaryName("login-err");
            }
        }

        @Override
        public void onError(Request request, Throwable exception) {
            // A transport error shows its message in the error label.
            lblErr.setText("Error: " + exception.getMessage());
            lblErr.setStylePrimaryName("login-err");
        }
    }
}
