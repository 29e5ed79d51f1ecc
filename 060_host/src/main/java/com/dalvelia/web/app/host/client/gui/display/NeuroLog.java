/*
 * Provides a lazily created log dialog with a read-only text area and Clear and Close buttons. The
 * dialog is reached only through static methods. Every method goes through getInstance, so the
 * widgets are built on first use. log appends a line and always brings the dialog up. The view is
 * then scrolled to the bottom, so the newest text stays visible.
 */
package com.dalvelia.web.app.host.client.gui.display;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;

public class NeuroLog
{
    /**
     * Set on the first static call and kept for the rest of the page's life.
     */
    private static NeuroLog instance;

    /**
     * Not auto-hiding and not modal, so clicks outside neither close the dialog nor are blocked.
     */
    private DialogBox dlg = new DialogBox(false,false);
    private TextArea log;
    private Button btnClear;
    private Button btnClose;
    private VerticalPanel panel;
    private HorizontalPanel panelBtns;
    

    private static final NeuroLog getInstance() {
        if (instance == null) 
            instance = new NeuroLog();
        return instance;
    }
    
    private NeuroLog()
    {
        dlg.setText("Log");
        dlg.setAnimationEnabled(false);
        log = new TextArea();
        log.setStyleName("logTextArea");
        log.setReadOnly(true);
        log.setSize("460px", "400px");
        btnClear = new Button("Clear");
        btnClose = new Button("Close");
        panel = new VerticalPanel();
        panel.add(log);
        panelBtns = new HorizontalPanel();
        panelBtns.setWidth("100px");
        panelBtns.setHorizontalAlignment(HorizontalPanel.ALIGN_RIGHT);
        panelBtns.add(btnClear);
        panelBtns.add(btnClose);
        panel.setHorizontalAlignment(VerticalPanel.ALIGN_RIGHT);
        panel.add(panelBtns);
        dlg.setWidget(panel);
        
        // Both handlers go back through the static methods. This works because instance is
        // assigned as soon as the constructor returns, before any click can happen.
        btnClear.addClickHandler(new ClickHandler(){
            public void onClick(ClickEvent event){
                NeuroLog.clear();
            }
        });
        btnClose.addClickHandler(new ClickHandler(){
            public void onClick(ClickEvent event){
                NeuroLog.hide();
            }
        });

    }

    public static final void show()
    {
        NeuroLog dl = getInstance();
        // An open dialog keeps its place; only a fresh show puts it back at (0, 80).
        if(dl.dlg.isShowing()) return;
        dl.dlg.setPopupPosition(0, 80);
        dl.dlg.show();
        
    }

    public static final void hide()
    {
        NeuroLog dl = getInstance();
        dl.dlg.hide();
    }

    public static final void toggleVisible()
    {
        NeuroLog dl = getInstance();
        if(dl.dlg.isShowing())
            hide();
        else
            show();
    }

    public static final void log(String txt)
    {
        // Each log call opens the dialog if it is hidden.
        show();
        TextArea t = getInstance().log;
        // The whole text is read and rewritten on each call, so cost grows with the log length
        // until Clear.
        t.setText(t.getText() + txt + "\n");
        
        // Scrolling to the full scroll height keeps the last appended line in view.
        t.getElement().setScrollTop(t.getElement().getScrollHeight());
    }

    public static final void clear(){
        TextArea t = getInstance().log;
        t.setText("");
        t.getElement().setScrollTop(t.getElement().getScrollHeight());
    }
}
