/*
 * Deployments tab: a row with the "Retrieve Build" and "Reload Depls" buttons, above the
 * deployments list. update takes the "deploym" object, passes "depls" to the list, and styles the
 * retrieve button from the "prg" flag. A button click sets a progress style, sends a command, and
 * on response sets a success or error style from the HTTP status. The next update then overwrites
 * these click and response styles.
 */
package com.dalvelia.web.maintenance.client.internal.deployments;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.IManagementHandler;

public class DeploymentsPanel
    extends FlowPanel
    implements IManagementHandler
{
    protected FlowPanel controls = new FlowPanel();
    protected Label retrieve;
    protected Label reload;
    protected Deployments deployments = new Deployments();
    
    public DeploymentsPanel()
    {
        this.retrieve = new Label( "Retrieve Build" );
        this.retrieve.setStylePrimaryName( "control-btn" );
        this.retrieve.addClickHandler(
            new RetrieveBuildHandler() );
        this.controls.add(
            this.retrieve );
        this.reload = new Label( "Reload Depls" );
        this.reload.setStylePrimaryName( "control-btn" );
        this.reload.addClickHandler(
            new ReloadDeploymentsHandler() );
        this.controls.add(
            this.reload );
        
        this.add( this.controls );
        this.add( this.deployments );
    }
    
    public void update(
        JSONValue val )
    {
        JSONObject obj = val.isObject();
        JSONObject dep = obj.get( "deploym" ).isObject();
        // "depls" is optional; when it is absent, the existing rows stay as they are.
        if( dep.containsKey( "depls" ) )
            this.deployments.update( dep.get( "depls" ) );
        
        // The server's "prg" flag decides the retrieve style, e.g. a "control-btn-suc" left by a
        // response becomes "control-btn" when the next update has prg false.
        boolean retrieveInProgress =
            dep.get( "prg" ).isBoolean().booleanValue();
        if( retrieveInProgress )
            this.retrieve.setStylePrimaryName( "control-btn-prg" );
        else
            this.retrieve.setStylePrimaryName( "control-btn" );
        
        // Every update resets reload to its plain style, whatever the last response set.
        this.reload.setStylePrimaryName( "control-btn" );
    }
    
    protected class RetrieveBuildHandler
        implements ClickHandler
    {
        public void onClick(
            ClickEvent event )
        {
            // The progress style is shown at once, before the response arrives.
            retrieve.setStylePrimaryName( "control-btn-prg" );
            
            JSONObject params = new JSONObject();
            
            JSONObject msg = new JSONObject();
            // The id "none" is sent because the command targets no single deployment.
            msg.put( "id", new JSONString( "none" ) );
            msg.put( "cm", new JSONString( "m.retrievebuild" ) );
            msg.put( "pa", params );
            
            EventComm.send(
                msg, new RetrieveBuildCallbackHandler() );
        }
    }
    
    protected class RetrieveBuildCallbackHandler
        implements RequestCallback
    {
        public void onResponseReceived(
            Request request,
            Response response )
        {
            // Only status 200 counts as success; a 404 or 500 gives the error style.
            if( 200 == response.getStatusCode() )
                retrieve.setStylePrimaryName( "control-btn-suc" );
            else
                retrieve.setStylePrimaryName( "control-btn-err" );
        }
        
        public void onError(
            Request request,
            Throwable exception )
        {
        }
    }
    
    protected class ReloadDeploymentsHandler
        implements ClickHandler
    {
        public void onClick(
            ClickEvent event )
        {
            reload.setStylePrimaryName( "control-btn-prg" );
            
            JSONObject params = new JSONObject();
            
            JSONObject msg = new JSONObject();
            msg.put( "id", new JSONString( "none" ) );
            msg.put( "cm", new JSONString( "m.reloaddepls" ) );
            msg.put( "pa", params );
            
            EventComm.send(
                msg, new ReloadDeploymentsCallback() );
        }
    }
    
    protected class ReloadDeploymentsCallback
        implements RequestCallback
    {
        public void onResponseReceived(
            Request request,
            Response response )
        {
            // Same rule as for retrieve: only status 200 gives the success style.
            if( 200 == response.getStatusCode() )
                reload.setStylePrimaryName( "control-btn-suc" );
            else
                reload.setStylePrimaryName( "control-btn-err" );
        }
        
        public void onError(
            Request request,
            Throwable exception )
        {
        }
    }
}
