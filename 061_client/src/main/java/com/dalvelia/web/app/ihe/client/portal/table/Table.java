/*
 * Wraps a GWT cell table of JSON objects: a DataGrid when scrollable and a CellTable otherwise,
 * each styled by its own ClientBundle. Rows live in a ListDataProvider whose list is cleared and
 * refilled in place, so the sort handler built in setColumns keeps sorting the displayed rows. A
 * single or multi selection model reports each change to the TableSelectionListener given at
 * construction. Callers call setColumns first, then optionally setSorting and setRowStyles, and
 * then push data with setItems or clearItems.
 */
package com.dalvelia.web.app.ihe.client.portal.table;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.cellview.client.RowStyles;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SelectionModel;
import com.google.gwt.view.client.SingleSelectionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Table
{
    /**
     * Resources that layer datagrid.css over GWT's default DataGrid stylesheet.
     */
    interface DataGridRes extends DataGrid.Resources
    {
        interface DataGridStyle extends DataGrid.Style{};
        
        @ClientBundle.Source( {"com/google/gwt/user/cellview/client/DataGrid.css", "datagrid.css"} )
        DataGrid.Style dataGridStyle();
    }
    
    /**
     * Resources that layer table.css over GWT's default CellTable stylesheet.
     */
    interface TableRes extends CellTable.Resources
    {
        interface TableStyle extends CellTable.Style{};
        
        @ClientBundle.Source( {"com/google/gwt/user/cellview/client/CellTable.css", "table.css"} )
        TableStyle cellTableStyle();
    }
    
    private boolean isScrollable;
    private boolean isMultiSelection;
    private TableSelectionListener selListener;

    private AbstractCellTable<JSONObject> table;
    private ListDataProvider<JSONObject> tableDataProvider;
    private SelectionModel<JSONObject> selModel; // single/multi-selection model

    private ArrayList<TableCol<?>> cols;
    /**
     * Sum of the pixel widths of the columns added in addColumns, read by callers to size the
     * table or its panel.
     */
    private int totalColW;

    public Table( final boolean isScrollable, final boolean isMultiSelection, final TableSelectionListener selListener )
    {
        this.isScrollable = isScrollable;
        this.isMultiSelection = isMultiSelection;
        this.selListener = selListener;

        if( isScrollable )
        {
            final DataGrid.Resources tableRes = GWT.create( DataGridRes.class );
            table = new DataGrid<JSONObject>( 99999, tableRes);
            table.setWidth("100%");
            table.setHeight("100%");
           ((DataGrid<JSONObject>) table).setAutoHeaderRefreshDisabled( true );
        }
        else
        {
            final CellTable.Resources tableRes = GWT.create( TableRes.class );
            table = new CellTable<JSONObject>( 99999, tableRes );
        }

        tableDataProvider = new ListDataProvider<JSONObject>();
        // Attaching the provider makes the table redraw when the provider's list changes.
        tableDataProvider.addDataDisplay( table );

        if( isMultiSelection )
        {
            selModel = new MultiSelectionModel<JSONObject>();
        }
        else
        {
            selModel = new SingleSelectionModel<JSONObject>();
        }
        
        table.setSelectionModel( selModel );

        // Selection changes, whether made by the user or through setSelected calls, are passed on
        // to the listener.
        selModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler()
        {
            public void onSelectionChange( final SelectionChangeEvent event )
            {
                fireSelected();
            }
        });
    }
    
    public void onResize()
    {
        // Only the DataGrid branch forwards resize notices.
        if( table instanceof DataGrid )
        {
            ((DataGrid<?>) table).onResize();
        }
    }

    /**
     * Call before setItems. Columns are added, made sortable, and their widths added to the total.
     */
    public void setColumns( final ArrayList<TableCol<?>> cols )
    {
        this.cols = cols;
        addColumns();
        addSorters();
    }

    @SuppressWarnings("unchecked")
    private final void addColumns()
    {
        for( int i = 0; i < cols.size(); i++ )
        {
            final TableCol<?> col = cols.get( i );
            table.addColumn( col, col.getTitle() );
            table.setColumnWidth( col, col.getW(), Style.Unit.PX);
            totalColW += col.getW();
        }
    }

    @SuppressWarnings("unchecked")
    private final void addSorters()
    {
        // The handler keeps a reference to the provider's list, which is why setItems and
        // clearItems refill that list rather than replace it.
        final ColumnSortEvent.ListHandler<JSONObject> sorter = new ColumnSortEvent.ListHandler<JSONObject>( tableDataProvider.getList() );

        for( int i = 0; i < cols.size(); i++ )
        {
            final TableCol<?> col = cols.get( i );
            col.setSortable( true );
            // Each column is its own comparator, so sorting by a column compares rows by that
            // column's value.
            sorter.setComparator( col, col );
        }

        table.addColumnSortHandler( sorter );
    }

    /**
     * ColumnSortList.push puts each column at the front, so with several arguments the last one
     * becomes the primary sort key; rows are only re-sorted on the next setItems.
     */
    public void setSorting( final TableCol<?>... cols )
    {
        for( int i = 0; i < cols.length; i++ )
        {
            table.getColumnSortList().push( cols[i] );
        }
    }

    public void setRowStyles( final RowStyles<JSONObject> rowStyles )
    {
        table.setRowStyles( rowStyles );
    }

    public void clearItems()
    {
        // The multi-selection model is cleared while the old rows are still listed, because
        // clearSelection only deselects rows found in the list.
        if( isMultiSelection )
        {
            clearSelection();
        }

        final List<JSONObject> list = tableDataProvider.getList(); 
        list.clear();
    }

    public void setItems( final ArrayList<JSONObject> items )
    {
        if( isMultiSelection )
        {
            clearSelection();
        }

        final List<JSONObject> list = tableDataProvider.getList(); 
        list.clear();

        for( int i = 0; i < items.size(); i++ )
        {
            list.add( items.get( i ) );
        }

        // Sets the row count to the list size and fires a sort event, so the new rows appear in
        // the current sort order rather than the order given.
        table.setRowCount( list.size() );
        ColumnSortEvent.fire( table, table.getColumnSortList() );
    }

    public void setItems( final JSONArray items )
    {
        if( isMultiSelection )
        {
            clearSelection();
        }

        final List<JSONObject> list = tableDataProvider.getList(); 
        list.clear();

        for( int i = 0; i < items.size(); i++ )
        {
            // Each array element should be a JSON object; for any other value isObject gives null,
            // and that null is added as a row.
            list.add( items.get( i ).isObject() );
        }

        table.setRowCount( list.size() );
        ColumnSortEvent.fire( table, table.getColumnSortList() );
    }

    /**
     * Deselects row by row, so selected objects that are no longer in the list stay selected.
     */
    public void clearSelection()
    {
        final List<JSONObject> list = tableDataProvider.getList(); 
        for( int i = 0; i < list.size(); i++ )
        {
            selModel.setSelected( list.get(i), false );
        }
    }

    public void setSelectedItem( final JSONObject item )
    {
        if( isMultiSelection )
        {
            clearSelection();
        }

        // In single-selection mode the model itself replaces the previous choice.
        table.getSelectionModel().setSelected( item, true );
    }

    private void fireSelected()
    {
        if( selListener != null )
        {
            selListener.handleTableSelection( this );
        }
    }

    @SuppressWarnings("unchecked")
    public JSONObject[] getSelectedItems()
    {
        // Requires the multi-selection model. The selected set is returned as an array, which is
        // empty when nothing is selected.
        final MultiSelectionModel<JSONObject> selModel = (MultiSelectionModel<JSONObject>)this.selModel;
        final Set<JSONObject> set = selModel.getSelectedSet();

        if( set == null || set.size() == 0 )
        {
            return new JSONObject[0];
        }

        return set.toArray( new JSONObject[ set.size() ] );
    }

    public JSONObject getSelectedItem()
    {
        // Returns the first selected row in current list order, or null when none is selected.
        final List<JSONObject> list = tableDataProvider.getList(); 
        for( int i = 0; i < list.size(); i++ )
        {
            if( selModel.isSelected( list.get( i ) ) )
            {
                return list.get( i );
            }
        }

        return null;
    }

    public boolean isScrollable()
    {
        return isScrollable;
    }

    public AbstractCellTable<JSONObject> getTable()
    {
        return table;
    }
    
    public boolean isVisible()
    {
        return table.isVisible();
    }

    public void setVisible( final boolean visible )
    {
        table.setVisible( visible );
    }

    public int getTotalColumnWidth()
    {
        return totalColW;
    }
    
    public void setWidth( final String w )
    {
        table.setWidth( w );
    }
}
