/*
 * A text view with the same log-mode CodeMirror setup as LogPanel but without buttons; its text is
 * set only through setContent.
 */
package com.dalvelia.web.maintenance.client.internal.app;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.dalvelia.web.lib.codemirror.client.Config;
import com.dalvelia.web.lib.codemirror.client.widget.CodeMirrorPanel;
import com.dalvelia.web.maintenance.client.internal.handler.ContPanel;

public class PlainPanel extends ContPanel {
    
    protected CodeMirrorPanel textArea;
    protected ScrollPanel scroll;
    protected FlowPanel buttons = new FlowPanel();
    protected Label lblStore = new Label("Store");
    
    public PlainPanel() {
        Config config = Config.getDefault();
        config.setOption("mode", "log");
        config.setOption("autoCloseTags", true);
        config.setOption("collapseRange", true);
        
        textArea = new CodeMirrorPanel(config);
        scroll = new ScrollPanel(textArea);
        
        setStylePrimaryName("edit-panel");
        scroll.setStylePrimaryName("edit-scroll");
        add(scroll);
        
        // The button bar is styled and added the same way as in the other panels, but nothing is
        // put in it.
        buttons.setStylePrimaryName("edit-buttons");
        
        add(buttons);
    }
    
    @Override
    public void setContent(String content) {
        textArea.setContent(content);
    }
}
