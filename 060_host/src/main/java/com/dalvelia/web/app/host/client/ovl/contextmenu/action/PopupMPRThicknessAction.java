/*
 * Opens a popup where the user edits a thickness and picks a mode from listItems, then sends both
 * as one event. Thickness and mode come from the rendition's "thV" and "thM" properties. When the
 * thickness is zero or absent, the descriptor defaults stay pending until the first popup, and the
 * property listener overwrites both values on each update. single builds a fresh text box and list
 * box every time, and the box's handlers write thicknessValueText. acceptThicknessParameters reads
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

public class PopupMPRThicknessAction implements IAction {

    protected String dest;
    protected String eventName;
    protected boolean closeMenu;
    protected double thicknessValue;
    protected double thicknessValueDefault;
    protected String thicknessMode;
    protected String thicknessModeDefault;
    /**
     * Text of the thickness as last set by the box's handlers, with commas turned into points;
     * this is what gets sent.
     */
    protected String thicknessValueText;
    protected ListBox lb;
    protected String[] listItems;
    protected Widget parent;
    /**
     * Auto-hiding, non-modal panel created once per action and refilled by each single call.
     */
    final PopupPanel popup = new PopupPanel(true, false);

    public PopupMPRThicknessAction(String dest, String eventName, Widget parent, boolean closeMenu, RenditionInfo info, double defaultThickness, String defaultMode) {
        this.dest = dest;
        this.closeMenu = closeMenu;
        this.eventName = eventName;
        this.parent = parent;
        JSONObject container = info.getProperties();
        JSONValue thicknessValueJSON = container.containsKey("thV") ? container.get("thV") : null;
        this.thicknessValue = thicknessValueJSON != null ? thicknessValueJSON.isNumber().doubleValue() : 0;
        JSONValue thicknessModeJSON = container.containsKey("thM") ? container.get("thM") : null;
        // "thV" must be a number and "thM" a string when present; absent keys give 0 and null.
        this.thicknessMode = thicknessModeJSON != null ? thicknessModeJSON.isString().stringValue() : null;
        // With zero or absent "thV", the defaults are kept pending until the first popup opens or an
        // update brings a non-zero thickness; -1 and null mark none pending.
        this.thicknessValueDefault = thicknessValue == 0 ? defaultThickness : -1;
        this.thicknessModeDefault = thicknessValue == 0 ? defaultMode : null;
    }

    @Override
    public boolean single(int x, int y, int ibxNr, int button) {
        VerticalPanel vPanel = new VerticalPanel();
        vPanel.setStylePrimaryName("mpr-panel");

        // The mode default doubles as the pending flag. For example, with no "thV" and a default
        // of 2.0, the first popup shows 2.0 with the default mode selected if listItems holds it.
        // Once the flag is cleared here or by a non-zero update, the defaults never return.
        if (thicknessModeDefault != null) {
            thicknessValue = thicknessValueDefault;
            thicknessMode = thicknessModeDefault;
            thicknessModeDefault = null;
        }
        
        final TextBox tb = new TextBox();
        // Rounds to one decimal place; for example, 2.04 becomes (int) 20.9 / 10.0 = 2.0.
        thicknessValue = (int) (thicknessValue * 10 + .5) / 10.0;
        thicknessValueText = new Double(thicknessValue).toString();
        tb.setText(thicknessValueText);
        tb.setStylePrimaryName("mpr-textbox");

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
                thicknessValueText = event.getValue().replace(',', '.');
            }
        });

        tb.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {

                // Stays -1 when the text does not parse, so empty or non-numeric input falls into
                // the lower clamp.
                double thicknessValue = -1;
                try {
                    thicknessValue = Double.parseDouble(tb.getText().replace(',', '.'));
                } catch (NumberFormatException nfe) {
                }
                // Clamps to the range 0 to 50 while typing: "" or "abc" becomes "0", and "75"
                // becomes "50". Writing thicknessValueText here makes the clamped value the one
                // sent, and selecting the text lets the next key replace it.
                if (thicknessValue < 0.0) {
                    thicknessValueText = "0";
                    tb.setText(thicknessValueText);
                    tb.selectAll();
                } else if (thicknessValue > 50.0) {
                    thicknessValueText = "50";
                    tb.setText(thicknessValueText);
                    tb.selectAll();
                }

                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    acceptThicknessParameters();
                }
            }
        });

        vPanel.add(tb);
        lb = new ListBox();
        for (int i = 0; i < listItems.length; i++) {
            lb.addItem(listItems[i]);
        }
        lb.setVisibleItemCount(1);

        // Index 0 is the fallback when thicknessMode is null or matches no item, so the search
        // starts at 1.
        int selectedIndex = 0;
        for (int i = 1; i < lb.getItemCount(); i++) {
            if (lb.getItemText(i).equals(thicknessMode)) {
                selectedIndex = i;
            }
        }

        lb.setSelectedIndex(selectedIndex);
        vPanel.add(lb);

        // Create a handler for the button
        ClickHandler hanOK = new ClickHandler() {
            @Override
            public void onClick(ClickEvent sender) {
                acceptThicknessParameters();
            }
        };

        Button btnConfirm = new Button("OK", hanOK);
        btnConfirm.setStylePrimaryName("mpr-confirmButton");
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

    /**
     * single fills the list box from listItems, so this must be called before the first popup
     * opens.
     */
    public void setListItems(String[] listItems) {
        this.listItems = listItems;
    }

    @Override
    public IPropertyListener getPropertyListener() {

        IPropertyListener pl = new IPropertyListener() {

            @Override
            public boolean updatePropertyListener(JSONObject info) {
                // Each update replaces thickness and mode outright, using 0 and null for missing
                // keys, and a non-zero thickness drops the pending defaults. A zero update leaves
                // the defaults pending, so the next popup still shows them.
                JSONValue thicknessModeJSON = info.containsKey("thM") ? info.get("thM") : null;
                JSONValue thicknessValueJSON = info.containsKey("thV") ? info.get("thV") : null;
                thicknessValue = thicknessValueJSON != null ? thicknessValueJSON.isNumber().doubleValue() : 0;
                if (thicknessValue != 0) {
                    thicknessModeDefault = null;
                }
                thicknessMode = thicknessModeJSON != null ? thicknessModeJSON.isString().stringValue() : null;                    
                return false;
            }

            @Override
            public void register(IProgressButton btn) {
            }
        };

        return pl;
    }

    protected void acceptThicknessParameters() {

        // This is a local parse of the text; the thicknessValue field is not changed here.
        double thicknessValue = Double.parseDouble(thicknessValueText);

        // Zero is a valid thickness and is sent, while negatives are not; the popup is hidden
        // either way.
        if (thicknessValue >= 0.0) {
            JSONObject payload = new JSONObject();

            payload.put("thickness", new JSONNumber(thicknessValue));
            // The mode comes from the list box selection, not from thicknessMode.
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
