/*
 * Bar of action buttons shown with an XDS query result. Two buttons open the stored request and
 * response SOAP URLs in new tabs. The other two hand off to the PortalPanel, which shows the SOAP
 * of the selected documents or downloads them. The owner passes each query reply to handleSuccess
 * or handleError, which store the URLs from the JSON and decide which buttons, and whether the bar
 * itself, are visible.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;

public class XdsControlsPanel extends FlowPanel
{
    private Button btnShowSoapReq;
    private Button btnShowSoapRsp;
    private Button btnShowDocumentSoap;
    private Button btnDownload;

    private String soapReqUrl;
    private String soapRspUrl;

    public XdsControlsPanel( final PortalPanel portalPanel )
    {
        setStylePrimaryName( "portal-hpanel" );
        addStyleName( "portal-margin-blr" );

        add( new LabeledComponent( btnShowSoapReq = new Button( "Show Request SOAP" ) ) );
        btnShowSoapReq.addClickHandler(new ClickHandler()
        {
            public void onClick( final ClickEvent event )
            {
                // The handler reads soapReqUrl when clicked, not when built, so it opens the URL
                // from the most recent reply.
                portalPanel.openTab( soapReqUrl, "XDS Query Request" );
            }
        });
      
        add( new LabeledComponent( btnShowSoapRsp = new Button( "Show Response SOAP" ) ) );
        btnShowSoapRsp.addClickHandler(new ClickHandler()
        {
            public void onClick( final ClickEvent event )
            {
                portalPanel.openTab( soapRspUrl, "XDS Query Response" );
            }
        });
      
        add( new LabeledComponent( btnShowDocumentSoap = new Button( "Show Document SOAP" ) ) );
        btnShowDocumentSoap.addClickHandler(new ClickHandler()
        {
            public void onClick( final ClickEvent event )
            {
                portalPanel.showXdsSOAPs();
            }
        });
      
        add( new LabeledComponent( btnDownload = new Button( "Download Documents" ) ) );
        btnDownload.addClickHandler(new ClickHandler()
        {
            public void onClick( final ClickEvent event )
            {
                portalPanel.doXdsDownload();
            }
        });
      
        // Hidden until the first query reply arrives through handleSuccess or handleError.
        setVisible( false );
    }

    public void handleSuccess( final JSONObject res )
    {
        handleSoapUrls( res );

        // The reply must carry a results array; an empty array hides the two document buttons
        // while the SOAP buttons stay.
        final JSONArray results = res.get( "results" ).isArray();
        boolean hasResults = results.size() > 0;
        btnShowDocumentSoap.setVisible( hasResults );
        btnDownload.setVisible( hasResults );
        setVisible( true );
    }

    public void handleError( final JSONObject res )
    {
        handleSoapUrls( res );

        btnShowDocumentSoap.setVisible( false );
        btnDownload.setVisible( false );
        // After a failure the bar shows only if at least one SOAP URL came back; a reply holding
        // only an error key leaves both URLs null and hides the whole bar.
        setVisible( soapReqUrl != null || soapRspUrl != null );
    }

    private void handleSoapUrls( final JSONObject res )
    {
        // A missing key resets the field to null so a URL from an earlier reply is not reused; a
        // present key must hold a JSON string.
        soapReqUrl = res.containsKey( "soapReqUrl" ) ? res.get( "soapReqUrl" ).isString().stringValue() : null;
        soapRspUrl = res.containsKey( "soapRspUrl" ) ? res.get( "soapRspUrl" ).isString().stringValue() : null;
    }

}
