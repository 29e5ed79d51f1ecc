/*
 * Opens a small popup where the user edits a playback speed in frames per second and picks one of
 * the modes Forward, Backward or Toggle, then sends both as one event. Speed and mode start from
 * the rendition's "fps" and "mode" properties, falling back to the descriptor defaults, and the
 * property listener refreshes them from a "cine.s" object. single builds a fresh text box and list
 * box on every click, and the box's handlers write speedValueText. acceptSpeedParameters reads
 * that text and the list box selection, so it relies on single having run first.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.action;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;
import com.dalvelia.web.lib.shared.client.gui.IProgressButton;

public class PopupCineSpeedAction implements IAction {

    protected String dest;
    protected String eventName;
    protected boolean closeMenu;
    protected double speedValue;
    /**
     * Text of the speed as last set by the box's handlers, with commas turned into points; this
     * text, not speedValue, is what gets sent.
     */
    protected String speedValueText;
    protected String speedMode;
    protected ListBox lb;
    protected String[] listItems;
    protected Widget parent;
    /**
     * Auto-hiding, non-modal panel created once per action and refilled by each single call.
     */
    final PopupPanel popup = new PopupPanel(true, false);

    public PopupCineSpeedAction(String dest, String eventName, Widget parent, boolean closeMenu, RenditionInfo info, JSONObject defaults) {
        this.dest = dest;
        this.closeMenu = closeMenu;
        this.eventName = eventName;
        this.parent = parent;
        JSONObject container = info.getProperties();
        String[] listItems = {"Forward", "Backward", "Toggle"};
        this.setListItems(listItems);

        // Each key must be present in the rendition properties or in the defaults, as a number for
        // "fps" and a string for "mode".
        JSONValue speedValueJSON = (container.containsKey("fps") ? container.get("fps") : defaults.get("fps"));
        this.speedValue = speedValueJSON.isNumber().doubleValue();
        JSONValue speedModeJSON = (container.containsKey("mode") ? container.get("mode") : defaults.get("mode"));
        this.speedMode = speedModeJSON.isString().stringValue();
    }

    @Override
    public boolean single(int x, int y, int ibxNr, int button) {
        VerticalPanel vPanel = new VerticalPanel();
        vPanel.setStylePrimaryName("cine-panel");

        final TextBox tb = new TextBox();
        // Rounds to one decimal place; for example, 7.46 becomes (int) 75.1 / 10.0 = 7.5.
        speedValue = (int) (speedValue * 10 + .5) / 10.0;
        speedValueText = new Double(speedValue).toString();
        tb.setText(speedValueText);
        tb.setStylePrimaryName("cine-textbox");

        // Deferred so that it runs after the popup has been shown at the end of this method.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                tb.setFocus(true);
                tb.selectAll();
            }
        });
        tb.addValueChangeHandler(new ValueChangeHandler<String>() {

            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                // Commas are turned into points so that "7,5" parses as 7.5.
                speedValueText = event.getValue().replace(',', '.');
            }
        });

        tb.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {

                // Stays -1 when the text does not parse, so empty or non-numeric input falls into
                // the lower clamp.
                double speedValue = -1;
                try {
                    speedValue = Double.parseDouble(tb.getText().replace(',', '.'));
                } catch (NumberFormatException nfe) {
                }
                // Clamps to the range 1 to 30 while typing: "0.5" or "" becomes "1", and "45"
                // becomes "30". Writing speedValueText here makes the clamped value the one sent,
                // and selecting the text lets the next key replace it.
                if (speedValue < 1.0) {
                    speedValueText = "1";
                    tb.setText(speedValueText);
                    tb.selectAll();
                } else if (speedValue > 30.0) {
                    speedValueText = "30";
                    tb.setText(speedValueText);
                    tb.selectAll();
                }

                // Enter sends at once, the same as clicking OK.
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    acceptSpeedParameters();
                }
            }
        });

        vPanel.add(tb);
        lb = new ListBox();
        for (int i = 0; i < listItems.length; i++) {
            lb.addItem(listItems[i]);
        }
        lb.setVisibleItemCount(1);

        // Index 0 is the fallback when speedMode matches no item, so the search starts at 1.
        int selectedIndex = 0;
        for (int i = 1; i < lb.getItemCount(); i++) {
            if (lb.getItemText(i).equals(speedMode)) {
                selectedIndex = i;
            }
        }

        lb.setSelectedIndex(selectedIndex);
        vPanel.add(lb);

        // Create a handler for the button
        ClickHandler hanOK = new ClickHandler() {
            @Override
            public void onClick(ClickEvent sender) {
                acceptSpeedParameters();
            }
        };

        Button btnConfirm = new Button("OK", hanOK);
        btnConfirm.setStylePrimaryName("cine-confirmButton");
        vPanel.add(btnConfirm);

        popup.setStylePrimaryName("overlay-contextmenupopup");
        popup.setWidget(vPanel);
        // Puts the popup's top-left corner at the centre of the parent widget.
        popup.setPopupPosition(parent.getAbsoluteLeft() + parent.getOffsetWidth() / 2, parent.getAbsoluteTop() + parent.getOffsetHeight() / 2);
        popup.setGlassEnabled(true);
        popup.show();

        return closeMenu;
    }

    @Override
    public void start(int x, int y, int xStart, int yStart, int xCenter, int yCenter) {
    }

    @Override
    public void drag(int x, int y) {
    }

    @Override
    public void end() {
    }

    @Override
    public boolean hideMenu() {
        return false;
    }
    
    public boolean getBorders() {
        return true; 
    }

    @Override
    public void scroll(int sx, int sy, int sz, int x, int y) {
    }

    public void setListItems(String[] listItems) {
        this.listItems = listItems;
    }

    @Override
    public IPropertyListener getPropertyListener() {

        IPropertyListener pl = new IPropertyListener() {

            @Override
            public boolean updatePropertyListener(JSONObject info) {
                // Only a "cine.s" object holding both "fps" and "mode" changes the stored values.
                // The new values appear the next time single opens the popup, not in a popup that
                // is already open.
                boolean cineActive = info.containsKey("cine.s");
                if( cineActive ) {
                    JSONObject jv = info.get("cine.s").isObject();
                    if (jv.containsKey("mode") && jv.containsKey("fps")) {
                        speedValue = jv.get("fps").isNumber().doubleValue();        
                        speedMode = jv.get("mode").isString().stringValue();
                    }
                    
                }
                return false;
            }

            @Override
            public void register(IProgressButton btn) {
            }
        };

        return pl;
    }

    protected void acceptSpeedParameters() {

        // This is a local parse of the text; the speedValue field is left as it is, so the next
        // popup starts from the stored or listener-supplied speed.
        double speedValue = Double.parseDouble(speedValueText);

        // Non-positive speeds are not sent, but the popup is hidden either way.
        if (speedValue > 0) {
            JSONObject payload = new JSONObject();
             
            payload.put("fps", new JSONNumber(speedValue));
            // The mode comes from the list box selection, not from speedMode.
            payload.put("mode", new JSONString(lb.getItemText(lb.getSelectedIndex())));
            
            IEvent e = EventManager.getInstance().createEvent(eventName);
            e.setDestination(dest);
            e.setDiscardInfo(EventDiscardInfo.Single);
            e.setPayload(payload);
            e.sendAsync();
        }
        popup.hide();
    }
}
