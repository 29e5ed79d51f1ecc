/*
 * Tracks an application's supervision status and shows it on one label as OK, UNK or WARN, with a
 * matching style. While the status is a warning, the label is clickable and toggles a text area in
 * the shared state. When the text area opens, it requests the "sups" differences for this
 * application's id and as. The response's nested "cn" object is flattened into sorted "path value"
 * lines. update only acts when the status string changes, and reg keeps at most one click handler
 * attached to the label.
 */
package com.dalvelia.web.maintenance.client.internal.app.handler;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.app.PlainPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Handler for the supervision tab.
 *
 */
public class AppSupHandler
    extends AppHandler
{
    protected Label propSupDiff;
    
    /**
     * Starts as null, so the first update never matches and always sets the label.
     */
    protected String status = null;
    
    /**
     * Registration of the click handler now on the label, kept so it can be removed before another
     * is added.
     */
    protected HandlerRegistration reg = null;
    
    /**
     * Create handler.
     * 
     * @param hanShared Object to access shared informations.
     * @param propSupDiff Label for the supervision tab.
     */
    public AppSupHandler(
        AppShared hanShared,
        Label propSupDiff )
    {
        super( hanShared );
        
        this.propSupDiff = propSupDiff;
    }

    public void update(
        JSONObject app )
    {
        String newStatus =
            app.get( "status" ).isString().stringValue();
        // An unchanged status returns early, so repeated updates neither restyle the label nor
        // stack click handlers.
        if( newStatus.equals( this.status ) )
            return;
        this.status = newStatus;
        
        // A successful status removes the click handler, so the OK label no longer opens the
        // differences view.
        if( "suc".equals( this.status ) )
        {
            this.propSupDiff.setText( "OK" );
            this.propSupDiff.setStylePrimaryName( "prop-app-diff-suc" );
            if( this.reg != null )
                this.reg.removeHandler();
            this.reg = null;
        }
        else if( "unk".equals( this.status ) )
        {
            this.propSupDiff.setText( "UNK" );
            this.propSupDiff.setStylePrimaryName( "prop-app-diff" );
        }
        else
        {
            // Any status other than "suc" or "unk" is shown as a warning.
            this.propSupDiff.setText( "WARN" );
            this.propSupDiff.setStylePrimaryName( "prop-app-diff-err" );
            
            // The old handler is removed before the new one is added, so one click runs one
            // DifferencesHandler.
            if( this.reg != null )
                this.reg.removeHandler();
            this.reg =
                this.propSupDiff.addClickHandler(
                    new DifferencesHandler() );
        }
    }
    
    /**
     * Toggles the differences view, using the "SUPP" selection in the shared state as the
     * open/closed flag.
     */
    protected class DifferencesHandler
        implements ClickHandler
    {
        public void onClick(
            ClickEvent event )
        {
            // Clears the current text area in both cases: when closing, and before opening a fresh
            // panel.
            hanShared.removeTextArea();
            
            // A second click while "SUPP" is selected only closes the view and sends no request.
            if( "SUPP".equals(
                    hanShared.getSelected() ) )
                hanShared.setSelected( null );
            else
            {
                hanShared.setSelected( "SUPP" );
                
                // The empty panel is attached before the request, so the callback has a text area
                // to fill.
                hanShared.setTextArea(
                    new PlainPanel() );
                
                EventComm.receive(
                    "app", id, as, "sups",
                    new DifferencesCallback() );
            }
        }
    }
    
    protected class DifferencesCallback
        implements RequestCallback
    {
        public void onResponseReceived(
            Request request,
            Response response )
        {
            // Picks this application's entry out of the response by id; with no entry, nothing is
            // shown.
            JSONObject obj =
                AppShared.select(
                    response.getText(), id );
            if( obj == null )
                return;
            JSONObject cn =
                obj.get( "cn" ).isObject();
            
            StringBuilder buf = new StringBuilder();
            buf.append( "Differences:\n" );
            // Example: cn {"b":"x","a":{"c":"y"}} sorts to a, b; a is an object, so it recurses
            // with "  /a" and writes "  /a/c y", then writes "  /b x".
            rek( buf, cn, "  " );
            hanShared.fillTextArea(
                buf.toString() );
        }
        
        /**
         * Depth-first walk: string values are leaves written as prefix/key value, and every other
         * value is walked as a nested object with the key added to the prefix.
         */
        protected void rek(
            StringBuilder buf,
            JSONObject node, String pre )
        {
            Set<String> unsorted = node.keySet();
            List<String> keys =
                new ArrayList<String>( unsorted );
            // Sorting makes the output order independent of the order keySet returns.
            Collections.sort( keys );
            Iterator<String> itr = keys.iterator();
            while( itr.hasNext() )
            {
                String key = itr.next();
                JSONValue val = node.get( key );
                JSONString leaf = val.isString();
                if( leaf != null )
                    buf.append(
                        pre + "/" + key +
                        " " + leaf.stringValue() + "\n" );
                else
                    rek(
                        buf,
                        val.isObject(), pre + "/" + key );
            }
        }
        
        @Override
        public void onError(
            Request request,
            Throwable exception )
        {
        }
    }
}
