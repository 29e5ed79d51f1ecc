/*
 * Shows the rendering URL in a full-size borderless iframe, but only while the page is visible.
 * The panel registers with Content at construction and gets URLs through onRenderingUrlAvailable,
 * which stores a locale-adjusted URL and rebuilds the iframe if the page is shown. The remaining
 * callback methods do nothing, and those that must return a value return false.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.lib.shared.client.access.IImageAccessCallback;
import com.dalvelia.web.usecases.client.internal.content.Content;
import com.dalvelia.web.usecases.client.internal.content.ContentUtil;

import java.util.logging.Level;

public class CaptureContent extends SimplePanel implements IImageAccessCallback {

    // Properties
    protected String  locale;
    protected String  frameUrl;
    /**
     * This flag lets a URL that arrives while the page is hidden be stored without building an
     * iframe; show builds it later.
     */
    protected boolean visible = false;

    // Constructor
    public CaptureContent(String locale) {
        // Properties
        this.locale = locale;
        // Style
        setStylePrimaryName("capture-content");
        // Content
        Content.getInstance().register(this);
    }

    // Publics
    public void hide() {
        visible = false;
        clear();
    }

    public void show() {
        visible = true;
        // A new iframe is built on every show, so the page loads again from frameUrl each time the
        // capture page is entered.
        Frame iFrame = new Frame(frameUrl);
        iFrame.setWidth("100%");
        iFrame.setHeight("100%");
        FrameElement.as(iFrame.getElement()).setFrameBorder(0);
        // The old iframe is removed before the new one is added, so a repeated show or a new URL
        // replaces the frame instead of stacking them.
        clear();
        add(iFrame);
    }

    public String modifyUrl(String url) {
        return url;
    }

    @Override
    public void onRenderingUrlAvailable(String url) {
        // The URL is always stored, even when hidden, so the next show uses the latest one.
        frameUrl = ContentUtil.modify(url, locale);
        if (visible) {
            show();
        }
    }

    @Override
    public boolean addStudyItem(JSONObject sty) {
        return false;
    }

    @Override
    public boolean addSeriesItem(JSONObject ser) {
        return false;
    }

    @Override
    public void updateItems(JSONObject itm) {

    }

    public void sendFallback(String content) {

    }

    public void log(Level lvl, String msg) {

    }

}
