/*
 * Shows the outcome of an XDS query: either an error label, or a success label with a count above
 * a sortable, multi-select table of document metadata rows. The constructor builds the table with
 * fifteen fixed string columns, sorted first by submission, and marks rows whose status is
 * deprecated through a row style. handleSuccess, handleError and reset switch which of the three
 * parts is visible, then call updateSize, which sizes the panel from the table's mode and
 * visibility. showSOAPs and downloadDocuments act on the rows the user selected. The first opens
 * one tab per document; the second passes joined ids to Portal for download.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.cellview.client.RowStyles;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RequiresResize;
import com.dalvelia.web.app.ihe.client.portal.table.Table;
import com.dalvelia.web.app.ihe.client.portal.table.TableCol;
import com.dalvelia.web.app.ihe.client.portal.table.TableColStr;
import com.dalvelia.web.app.ihe.client.portal.table.TableSelectionListener;

import java.util.ArrayList;

public class XdsQueryResultPanel extends FlowPanel implements RequiresResize, TableSelectionListener
{
    private PortalPanel portalPanel;
    /**
     * Height applied to the panel while the table is visible. It is set to 95% for scrollable
     * tables and is otherwise null until setDefaultHeight is called.
     */
    private String defaultHeight;

    private Label lblError;
    private Label lblSuccess;
    private Table table;
    
    private ArrayList<TableCol<?>> tableCols;

    /**
     * For scrollable tables, whether the table's width is pinned to the sum of its column widths
     * instead of keeping the 100% set by Table.
     */
    private boolean respectTableWidth;

    public XdsQueryResultPanel( final PortalPanel portalPanel, boolean scrollable, boolean respectTableWidth )
    {
        this.portalPanel = portalPanel;
        this.respectTableWidth = respectTableWidth;
        setStylePrimaryName( "portal-vpanel" );
        addStyleName( "portal-margin" );
        addStyleName( "portal-align-items-start" );

        add( lblError = new Label() );
        lblError.setStylePrimaryName( "portal-error" );
        lblError.addStyleName( "portal-padding" );
        lblError.setVisible( false );
        
        add( lblSuccess = new Label() );
        lblSuccess.setStylePrimaryName( "portal-success" );
        lblSuccess.setVisible( false );

        // Multi-selection is turned on, which getSelectedItems in Table requires, and this panel
        // receives every selection change.
        table = new Table( scrollable, true, this );

        if( scrollable )
        {
            defaultHeight = "95%";
        }
        
        table.setVisible( false );
        // Runs while the table is hidden and before any columns exist, so the height is cleared;
        // the column-based widths are set again on the next result.
        updateSize();
        add( table.getTable() );

        // Initialize the columns.
        tableCols = new ArrayList<TableCol<?>>();
        
        tableCols.add( new TableColStr("Type", "type", 50) {
            // Gives each cell a class built from its lower-cased type; a type of Stable yields
            // portal-table-cell-stable, and a missing type yields portal-table-cell- alone.
            public String getCellStyleNames(Cell.Context context, JSONObject obj) {
                final String type = getValue( obj ).toLowerCase();
                return new StringBuilder("portal-table-cell-").append(type).toString();
            }
        });
        tableCols.add( new TableColStr( "Title", "title", 200 ) );
        tableCols.add( new TableColStr( "Description", "description", 300 ) );
        final TableColStr colSubmission;
        tableCols.add( colSubmission = new TableColStr( "Submission", "submission", 120 ) );
        tableCols.add( new TableColStr( "Creation", "creation", 120 ) );
        tableCols.add( new TableColStr( "Version", "version", 60 ) );
        final TableColStr colStatus;
        tableCols.add( colStatus = new TableColStr( "Status", "status", 80 ) );
        tableCols.add( new TableColStr( "MimeType", "mimetype", 110 ) );
        tableCols.add( new TableColStr( "Format Scheme", "fmtScheme", 140 ) );
        tableCols.add( new TableColStr( "Format Code", "fmtCode", 170 ) );
        tableCols.add( new TableColStr( "Format Name", "fmtName", 180 ) );
        tableCols.add( new TableColStr( "Language", "lang", 70 ) );
        tableCols.add( new TableColStr( "StudyInstanceUID", "styInstUid", 260 ) );
        tableCols.add( new TableColStr( "Document UID", "docUid", 400 ) );
        tableCols.add( new TableColStr( "Repository UID", "repUid", 400 ) );

        table.setColumns( tableCols );
        
        // Submission is the initial sort column; the sort takes effect each time setItems fires
        // its sort event.
        table.setSorting( colSubmission );

        final RowStyles<JSONObject> rowStyles = new RowStyles<JSONObject>()
        {
            public String getStyleNames( final JSONObject obj, final int rowIndex )
            {
                // The check ignores case, so Deprecated or DEPRECATED also mark the row; a missing
                // status reads as an empty string and gets no style.
                final boolean isDeprecated = "deprecated".equals( colStatus.getValue( obj ).toLowerCase() );

                if( isDeprecated )
                {
                    return "portal-table-row-isdeprecated";
                }
                else
                {
                    // Null means the row gets no extra style.
                    return null;
                }
            }
        };
        
        table.setRowStyles( rowStyles );
    }

    public void setDefaultHeight( final String defaultHeight )
    {
        this.defaultHeight = defaultHeight;
    }

    @Override
    public void onResize()
    {
        table.onResize();
    }

    /**
     * A non-scrollable panel shrinks to fit the table. With all fifteen columns the widths add up
     * to 2660, so a visible table makes the panel 2670px wide, and a hidden one lets it fill 100%.
     * A scrollable panel keeps its own width and may only pin the table to that same sum plus ten.
     */
    private void updateSize()
    {
        if( !table.isScrollable() )
        {
            if( table.isVisible() )
            {
                setWidth( (table.getTotalColumnWidth() + 10) + "px" );
            }
            else
            {
                setWidth( "100%" );
            }
        }
        else if( respectTableWidth ) 
        {
            table.setWidth( (table.getTotalColumnWidth() + 10) + "px" );
        }
        
        // Height is only forced while rows are shown; clearing it lets the panel fit the labels
        // alone.
        if( table.isVisible() )
        {
            getElement().getStyle().setProperty("height", defaultHeight );
        }
        else
        {
            getElement().getStyle().clearProperty( "height" );
        }
    }

    /**
     * Called by Table on each selection change.
     */
    public void handleTableSelection( final Table table )
    {
        JSONObject[] sel = table.getSelectedItems();
        handleSelected( sel );
    }

    private void handleSelected( final JSONObject[] objs )
    {
        // Do nothing.
    }

    public void handleSuccess( final JSONObject res )
    {
        // The reply must hold a results array of JSON objects; setItems also clears the old
        // selection and applies the current sort.
        final JSONArray results = res.get( "results" ).isArray();
        table.setItems( results );

        if( results.size() > 0 )
        {
            // The portal-noborderbot style is added when rows follow the label and removed
            // otherwise, so it never lingers from an earlier result.
            lblSuccess.addStyleName( "portal-noborderbot" );
        }
        else
        {
            lblSuccess.removeStyleName( "portal-noborderbot" );
        }

        lblSuccess.setText( "XDS Documents (" + results.size() + ")" );
        lblSuccess.setVisible( true );
        lblError.setVisible( false );
        
        table.setVisible( results.size() > 0 );
        updateSize();
    }

    public void handleError( final JSONObject res )
    {
        // Old rows and their selection are dropped, so showSOAPs and downloadDocuments cannot act
        // on a previous result.
        table.clearItems();

        // The reply must carry error as a JSON string.
        lblError.setText( "XDS QUERY ERROR: " + res.get( "error" ).isString().stringValue() );
        lblError.setVisible( true );
        lblSuccess.setVisible( false );

        table.setVisible( false );
        updateSize();
    }

    /**
     * Hides all three parts but leaves the rows and selection inside the table.
     */
    public void reset()
    {
        lblError.setVisible( false );
        lblSuccess.setVisible( false );
        table.setVisible( false );
        updateSize();
    }

    public void showSOAPs()
    {
        JSONObject[] selItems = table.getSelectedItems();

        // getSelectedItems returns an empty array rather than null, but both cases show the same
        // message.
        if( selItems == null || selItems.length == 0 )
        {
            portalPanel.showMessage( "No XDS document selected." );
            return;
        }

        // Each selected document opens its own window, so more than one needs the user's
        // confirmation first; cancelling opens none.
        if( selItems.length > 1 )
        {
            String msg = "Multiple XDS documents are selected."
                       + "\n\nThis only works if Popups are enabled in the Browser settings!"
                       + "\n\nContinue?";
            if( ! Window.confirm( msg ) )
            {
                return;
            }
        }

        for( int i = 0; i < selItems.length; i++ )
        {
            final JSONObject selItem = selItems[i];
            // Each row must carry soapUrl and title as JSON strings; the title is passed as the
            // tab name.
            final String url = selItem.get( "soapUrl" ).isString().stringValue();
            final String title = selItem.get( "title" ).isString().stringValue();
            portalPanel.openTab( url, title );
        }
    }

    public void downloadDocuments( final Portal portal )
    {
        final JSONObject[] selItems = table.getSelectedItems();

        if( selItems == null || selItems.length == 0 )
        {
            portalPanel.showMessage( "No XDS document selected." );
            return;
        }

        // Shown before the ids are joined and the download is requested.
        portalPanel.showModalMessage( "Preparing XDS download ..." );

        final StringBuilder sbDocIds = new StringBuilder();
        final StringBuilder sbRepIds = new StringBuilder();

        // Builds two parallel semicolon-separated lists in one row order. Rows with docUid A and B
        // and repUid R1 and R2 give A;B and R1;R2, so the i-th entries of both lists belong to one
        // document.
        for( int i = 0; i < selItems.length; i++ )
        {
            final JSONObject selItem = selItems[i];
            sbDocIds.append( selItem.get( "docUid" ).isString().stringValue() );
            sbRepIds.append( selItem.get( "repUid" ).isString().stringValue() );
            
            // The separator goes only between entries, so a single selection yields a bare id with
            // no semicolon.
            if( i < (selItems.length-1) )
            {
                sbDocIds.append( ';' );
                sbRepIds.append( ';' );
            }
        }

        portal.xdsDownload( portalPanel, sbDocIds.toString(), sbRepIds.toString() );
    }

}
