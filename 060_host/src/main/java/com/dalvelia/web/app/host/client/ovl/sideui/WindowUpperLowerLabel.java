/*
 * An editable numeric field: a text box showing a rounded value, with a unit label beside it.
 * Pressing Enter sends the typed text to `path` as the "val" payload of an "action.window." + type
 * event. Escape or losing focus puts back the last text set by setValue, so an edit counts only
 * when it is confirmed with Enter. Clicking the box selects all of its text.
 */
package com.dalvelia.web.app.host.client.ovl.sideui;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class WindowUpperLowerLabel extends AbsolutePanel {

    protected String type;
    protected String path;

    protected TextBox value;
    protected Label unit;

    /**
     * Last text shown through setValue. The Escape and blur handlers restore it, which throws away
     * any edit that was not sent with Enter.
     */
    protected String displayedText;

    public WindowUpperLowerLabel(String type, String path) {
        this.type = type;
        this.path = path;

        value = new TextBox();
        value.setStylePrimaryName("sideui-winul-label-value");
        this.add(value);
        this.setWidgetPosition(value, 1, 1);

        value.setReadOnly(false);

        value.addKeyUpHandler(new InputHandler());
        value.addMouseUpHandler(new MouseHandler());
        value.addBlurHandler(new LeaveHandler());

        unit = new Label();
        unit.setStylePrimaryName("sideui-winul-label-unit");
        this.add(unit);
        this.setWidgetPosition(unit, 60, 0);
    }

    public void setValue(double val) {
        // Math.round gives a long, so no decimals are shown: 12.5 displays as "13" and -2.5 as
        // "-2".
        displayedText = "" + Math.round(val);
        value.setText(displayedText);
    }

    public void setUnit(String uni) {
        unit.setText(uni);
    }

    class InputHandler implements KeyUpHandler {

        @Override
        public void onKeyUp(KeyUpEvent event) {
            switch (event.getNativeKeyCode()) {
            case KeyCodes.KEY_ENTER:
                JSONObject pl = new JSONObject();
                // The text is sent exactly as typed, as a JSON string; nothing here parses or
                // checks it as a number.
                pl.put("val", new JSONString(value.getText()));

                IEvent ev = EventManager.getInstance().createEvent("action.window." + type);
                ev.setPayload(pl);
                ev.setDiscardInfo(EventDiscardInfo.Single);
                ev.setDestination(path);
                ev.sendAsync();

                // Dropping focus triggers LeaveHandler, which restores displayedText, so the box
                // shows the old value until setValue is called with the new one.
                value.setFocus(false);
                break;

            case KeyCodes.KEY_ESCAPE:
                value.setText(displayedText);
                value.setFocus(false);
                break;
            }
        }

    }

    class LeaveHandler implements BlurHandler {

        @Override
        public void onBlur(BlurEvent event) {
            value.setText(displayedText);
            value.setFocus(false);
        }

    }

    class MouseHandler implements MouseUpHandler {

        @Override
        public void onMouseUp(MouseUpEvent event) {
            value.setFocus(true);
            // Selecting the whole text lets the next keystrokes replace the old value instead of
            // inserting into it.
            value.setSelectionRange(0, value.getText().length());
        }

    }

}
