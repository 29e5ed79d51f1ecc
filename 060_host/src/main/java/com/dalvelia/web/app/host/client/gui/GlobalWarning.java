/*
 * Shows a banner panel made of a message button and, if closeable, a small close button. A click
 * on the message either opens the action's url in a new window or sends an "accessMarkup" event
 * carrying the action. A click on close sends a "remove" event for this warning's id. Both events
 * go to "markup.handler" on the scope "globalmarkup.ch." plus the channel, using the same
 * six-element payload. removeFromParent is overridden to do nothing, so only remove() detaches the
 * panel. The markedForRemove flag is stored for callers and not read here.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Button;
import com.dalvelia.web.app.host.client.HostMsgWrapper;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class GlobalWarning extends AbsolutePanel {

    protected String chan;
    protected String id;
    protected JSONObject action;

    private boolean hasClickHandler;

    private boolean hasCloseHandler;

    private Button btn;

    private Button btnClose;

    private boolean isMarkedForRemove;

    public GlobalWarning(String chan, String id, String msg, boolean closeable, JSONObject action) {
        this.chan = chan;
        this.id = id;

        this.hasCloseHandler = closeable;
        this.action = action;
        // The message button reacts to clicks only when an action is given. Without one it also
        // gets the default cursor.
        this.hasClickHandler = this.action != null;

        Style style = getElement().getStyle();
        style.setBackgroundColor("#808080");
        style.setOpacity(0.66d);
        style.setZIndex(1);

        ClickHandler clickHandler = null;
        if (hasClickHandler) {
            clickHandler = new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    handleClick();
                }
            };
        }

        ClickHandler closeHandler = null;
        if (hasCloseHandler) {
            closeHandler = new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    handleClose();
                }

            };
        }

        String html = makeButtonHtml(msg);

        btn = hasClickHandler ? new Button(html, clickHandler) : new Button(html);
        Style btnStyle = btn.getElement().getStyle();
        btnStyle.setBorderWidth(0d, Style.Unit.PX);
        btnStyle.setMargin(0d, Style.Unit.PX);
        btnStyle.setBackgroundColor("#808080");
        btn.setHeight("100%");

        if (!hasClickHandler)
            btnStyle.setCursor(Style.Cursor.DEFAULT);

        add(btn);

        btnClose = null;
        if (hasCloseHandler) {
            String htmlClose = makeCloseButtonHtml();

            btnClose = new Button(htmlClose, closeHandler);
            Style btnCloseStyle = btnClose.getElement().getStyle();
            btnCloseStyle.setBorderWidth(0d, Style.Unit.PX);
            btnCloseStyle.setMargin(0d, Style.Unit.PX);
            btnCloseStyle.setBackgroundColor("#808080");
            btnClose.setHeight("100%");

            add(btnClose);
        }
    }

    protected void handleClick() {
        if (this.action == null)
            return;

        // A url action opens in a new window and sends no event. A leading slash is dropped, so
        // "/cmd/x.html" opens as "cmd/x.html".
        String url = this.action.containsKey("url") ? this.action.get("url").isString().stringValue() : null;

        if (url != null) {
            if (url.startsWith("/"))
                url = url.substring(1);
            Window.open(url, "_blank", "");
            return;
        }

        String scopePath = "globalmarkup.ch." + this.chan;

        IEvent e = EventManager.getInstance().createEvent("accessMarkup");
        e.setDestination("markup.handler");
        e.setDiscardInfo(EventDiscardInfo.Single);

        JSONObject cont = new JSONObject();
        cont.put("id", new JSONString(this.id));
        cont.put("chan", new JSONString(this.chan));
        // The click payload carries the id, the channel and the whole action object. The close
        // payload carries only the id.
        cont.put("action", this.action);

        JSONObject act = new JSONObject();
        act.put("act", new JSONString("action"));
        act.put("obj", cont);

        JSONArray payload = new JSONArray();
        payload.set(0, new JSONString("Markup.GlobalWarnings"));
        payload.set(1, new JSONNumber(-1d));
        // The payload layout is shared with handleClose and differs only in the final act object.
        payload.set(2, null);
        payload.set(3, new JSONString(scopePath));
        payload.set(4, new JSONNumber(6d));
        payload.set(5, act);

        e.setPayload(payload);
        e.sendAsync();
    }

    protected void handleClose() {
        String scopePath = "globalmarkup.ch." + this.chan;

        IEvent e = EventManager.getInstance().createEvent("accessMarkup");
        e.setDestination("markup.handler");
        e.setDiscardInfo(EventDiscardInfo.Single);

        JSONObject cont = new JSONObject();
        cont.put("id", new JSONString(this.id));

        JSONObject act = new JSONObject();
        act.put("act", new JSONString("remove"));
        act.put("obj", cont);

        JSONArray payload = new JSONArray();
        payload.set(0, new JSONString("Markup.GlobalWarnings"));
        payload.set(1, new JSONNumber(-1d));
        payload.set(2, null);
        payload.set(3, new JSONString(scopePath));
        payload.set(4, new JSONNumber(6d));
        payload.set(5, act);

        e.setPayload(payload);
        e.sendAsync();
    }

    public String getId() {
        return this.id;
    }

    public int getW() {
        // Offset sizes are read from the DOM, so they are 0 until the buttons are attached and
        // rendered.
        return btn.getOffsetWidth() + (btnClose == null ? 0 : btnClose.getOffsetWidth());
    }

    public int getH() {
        return btn.getOffsetHeight();
    }

    /**
     * Places the close button at the right edge of the message button, overlapping it by one
     * pixel. Call it after the buttons are rendered, since it relies on their offset widths.
     */
    public void layout() {
        if (btnClose != null) {
            setWidgetPosition(btnClose, btn.getOffsetWidth() - 1, 0);
        }
    }

    @Override
    public void removeFromParent() {

    }

    /**
     * The only way to detach the panel, since removeFromParent itself does nothing.
     */
    public void remove() {
        super.removeFromParent();
    }

    public boolean isMarkedForRemove() {
        return isMarkedForRemove;
    }

    public void setMarkedForRemove(boolean isMarkedForRemove) {
        this.isMarkedForRemove = isMarkedForRemove;
    }

    private String makeButtonHtml(String msg) {

        // A message starting with "@" is a key, and its text is looked up through HostMsgWrapper.
        if (msg.startsWith("@"))
            msg = HostMsgWrapper.Msg.getString(msg.substring(1));

        // Escaping comes first, so the message cannot add markup. The <br> tags are inserted
        // afterwards, so "A\nB" is shown on two lines.
        msg = SafeHtmlUtils.htmlEscape(msg).replace("\n", "<br>");

        return new StringBuilder("<table>")
                .append("<tr>")
                .append("<td><img src='/va/warn.png' width=32 height=32></img></td>")
                .append("<td align=left style=color:#ffffff>")
                .append(msg)
                .append("</td>")
                .append("</tr>")
                .append("</table>")
                .toString();
    }

    private String makeCloseButtonHtml() {

        return "<table>"
                + "<tr>"
                + "<td><img src='/va/icon-close.png' width=12 height=12></img></td>"
                + "</table>";
    }
}
