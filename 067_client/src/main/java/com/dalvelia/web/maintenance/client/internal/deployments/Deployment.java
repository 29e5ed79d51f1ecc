/*
 * One row of the deployments list, with a delete label, a selection checkbox, the deployment name
 * and a module info label. update copies "inf" and "sel" from the server JSON, and the name from
 * getName, and writes a widget only when its value differs. Changing the checkbox disables every
 * row's checkbox and sends "m.deplsel"; the next update enables it again. Clicking the module
 * label toggles a ModulesPanel and fills it from a "details" request. Delete asks for
 * confirmation, then sends "m.depldel".
 */
package com.dalvelia.web.maintenance.client.internal.deployments;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.Line;

import java.util.Collection;
import java.util.Iterator;

public class Deployment
    extends Line
{
    /**
     * The owning list's collection of rows, used so one selection can disable the checkbox of
     * every row.
     */
    protected Collection<Deployment> all;
    
    protected Label propDelete = new Label();
    protected CheckBox propSelected =
        new CheckBox();
    protected Label propName = new Label();
    protected Label propModules = new Label();
    
    /**
     * The open modules panel, or null when closed; ShowClickHandler uses it as its toggle state.
     */
    protected ModulesPanel textArea;
    
    public Deployment(
        Collection<Deployment> all )
    {
        this.all = all;
        
        this.propDelete.setStylePrimaryName( "delete-enabled" );
        this.propSelected.setStylePrimaryName( "prop-dpl-select" );
        this.propName.setStylePrimaryName( "prop-id" );
        this.propModules.setStylePrimaryName( "prop-mods-ed" );
        
        this.main.add( this.propDelete );
        this.main.add( this.propSelected );
        this.main.add( this.propName );
        this.main.add( this.propModules );
        
        this.propDelete.addClickHandler(
            new DeleteClickHandler() );
        this.propSelected.addValueChangeHandler(
            new DeplSelHandler() );
        this.propModules.addClickHandler(
            new ShowClickHandler() );
    }

    @Override
    protected void update(
        JSONObject client )
    {
        // The base Line update runs first; the name shown below comes from its getName.
        super.update( client );
        
        String val = getName();
        if( !val.equals(
                this.propName.getText() ) )
            this.propName.setText( val );
        
        String inf =
            client.get( "inf" ).isString().stringValue();
        if( !inf.equals(
                this.propModules.getText() ) )
            this.propModules.setText(
                inf );
        
        boolean sel =
            client.get( "sel" ).isBoolean().booleanValue();
        // CheckBox.setValue(boolean) fires no ValueChangeEvent, so a server-driven change does not
        // send another "m.deplsel".
        if( sel != this.propSelected.getValue().booleanValue() )
            this.propSelected.setValue( sel );
        // Enables the checkbox again after DeplSelHandler disabled all rows while waiting for the
        // server.
        if( !this.propSelected.isEnabled() )
            this.propSelected.setEnabled( true );
    }
    
    protected class DeplSelHandler
        implements ValueChangeHandler<Boolean>
    {
        public void onValueChange(
            ValueChangeEvent<Boolean> event )
        {
            // Locks every checkbox, so no second selection can be sent before the server's state
            // comes back through update.
            Iterator<Deployment> itr =
                all.iterator();
            while( itr.hasNext() )
            {
                Deployment item = itr.next();
                item.propSelected.setEnabled( false );
            }
            
            // The command message has id set to the deployment name, cm set to the command, and pa
            // set to an empty parameter object.
            JSONObject msg = new JSONObject();
            msg.put(
                "id", new JSONString( propName.getText() ) );
            msg.put(
                "cm", new JSONString( "m.deplsel" ) );
            
            JSONObject params = new JSONObject();
            msg.put( "pa", params );

            EventComm.send( msg );
        }
    }
    
    protected class ShowClickHandler
        implements ClickHandler
    {
        public void onClick(
            ClickEvent event )
        {
            // With a panel open, the click closes it; otherwise it opens a new panel and requests
            // its content.
            if( textArea != null )
            {
                main.remove( textArea );
                textArea = null;
            }
            else
            {
                // The panel is added before the request, so the response has a target.
                textArea = new ModulesPanel();
                main.add( textArea );

                EventComm.receive(
                    "deploys",
                    propName.getText(), null, "details",
                    new ShowContentHandler() );
            }
        }
    }
    
    protected class ShowContentHandler
        implements RequestCallback
    {
        public void onResponseReceived(
            Request request,
            Response response )
        {
            JSONArray chans = select( response.getText() );
            if( chans == null )
                return;
            
            // Read into a local: if the panel was closed before the response arrived, textArea is
            // null and the data is dropped.
            ModulesPanel tA = textArea;
            if( tA != null )
                tA.setContent( chans );
        }
        
        public void onError(
            Request request,
            Throwable exception )
        {
        }
    }
    
    /**
     * Get channels array.
     * 
     * @param rsp Response.
     * @return Array.
     */
    protected JSONArray select(
        String rsp )
    {
        // Follows the path deploys.deploym.depls[0].chans and returns null at the first level that
        // is not an object.
        JSONValue val = JSONParser.parseStrict( rsp );
        if( val == null )
            return null;
        JSONObject obj = val.isObject();
        if( obj == null )
            return null;
        JSONObject des =
            obj.get( "deploys" ).isObject();
        if( des == null )
            return null;
        JSONObject dep =
            des.get( "deploym" ).isObject();
        if( dep == null )
            return null;
        // Reads only the first entry of depls, since the request names a single deployment.
        JSONArray depls = dep.get( "depls" ).isArray();
        JSONObject depl = depls.get( 0 ).isObject();
        return depl.get( "chans" ).isArray();
    }
    
    protected class DeleteClickHandler
        implements ClickHandler
    {
        public void onClick(
            ClickEvent event )
        {
            // Cancelling the confirm dialog returns before any message is built.
            if( !Window.confirm(
                    "Really delete deployment " +
                        propName.getText() + "?" ) )
                return;
            
            JSONObject msg = new JSONObject();
            msg.put(
                "id", new JSONString( propName.getText() ) );
            msg.put(
                "cm", new JSONString( "m.depldel" ) );
            
            JSONObject params = new JSONObject();
            msg.put( "pa", params );

            EventComm.send( msg );
        }
    }
}
