/*
 * Scrollable panel listing a deployment's channels, each as a row with the channel name and a
 * vertical list of "name (sizeKB)" items; setContent rebuilds it from scratch.
 */
package com.dalvelia.web.maintenance.client.internal.deployments;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class ModulesPanel
    extends FlowPanel
{
    protected VerticalPanel contentArea = new VerticalPanel();
    /**
     * The scroll panel wraps contentArea, so long channel lists scroll inside this panel.
     */
    protected ScrollPanel scroll = new ScrollPanel( contentArea );
    
    public ModulesPanel()
    {
        setStylePrimaryName( "edit-panel-depl" );
        scroll.setStylePrimaryName( "edit-scroll-depl" );
        
        add( this.scroll );
    }
    
    public void setContent(
        JSONArray chans )
    {
        // Clearing first makes each call replace the content instead of appending to it.
        this.contentArea.clear();
        
        for( int i = 0; i < chans.size(); i++ )
        {
            JSONObject chan = chans.get( i ).isObject();
            
            HorizontalPanel channel = new HorizontalPanel();
            
            channel.setStylePrimaryName( "prop-dpl-mods-chan" );
            
            Label name = new Label();
            name.setText( chan.get( "name" ).isString().stringValue() );
            name.setStylePrimaryName( "prop-dpl-mods-name" );
            
            channel.add( name );
            
            JSONArray its = chan.get( "items" ).isArray();
            
            VerticalPanel items = new VerticalPanel();
            
            for( int j = 0; j < its.size(); j++ )
            {
                JSONObject it = its.get( j ).isObject();
                
                String iName = it.get( "name" ).isString().stringValue();
                int iSize = (int)it.get( "length" ).isNumber().doubleValue();
                // Integer division truncates, e.g. a length of 1500 shows as 1KB and 1023 shows as
                // 0KB.
                iSize /= 1024;
                
                Label item = new Label();
                item.setText( iName + " (" + iSize + "KB)" );
                
                items.add( item );
            }
            
            channel.add( items );
            
            this.contentArea.add( channel );
        }
    }
}
