/*
 * Base for table columns that read one field from each JSON row, or one field of a nested object,
 * and show it as text. Subclasses supply getValue. Because each column is also a Comparator,
 * subclasses also supply the ordering that Table's sort handler uses. The helpers here turn JSON
 * values into display strings or nested objects.
 */
package com.dalvelia.web.app.ihe.client.portal.table;

import com.google.gwt.cell.client.TextCell;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.cellview.client.Column;

import java.util.Comparator;

public abstract class TableCol<T> extends Column<JSONObject, String> implements Comparator<JSONObject>
{
    protected String title;
    protected String key;
    /**
     * Optional key inside the object stored under key; when null, the row is read at key directly.
     */
    protected String subKey;
    /**
     * Column width in pixels, which Table applies and adds to its total.
     */
    protected int w;

    public TableCol( final String title, final String key, final int w )
    {
        this( title, key, null, w );
    }
    
    public TableCol( final String title, final String key, final String subKey, final int w )
    {
        super( new TextCell() );
        this.title = title;
        this.key = key;
        this.subKey = subKey;
        this.w = w;
    }
    
    public String getTitle()
    {
        return title;
    }

    public int getW()
    {
        return w;
    }

    /**
     * Never returns null. A null row or a missing key gives an empty string, booleans give YES or
     * NO, and any other JSON type, such as a number, gives ?.
     */
    protected String getString( final JSONObject obj, final String key )
    {
        if( obj == null )
        {
            return "";
        }

        final JSONValue val = obj.get( key );
        
        if( val == null )
        {
            return "";
        }

        JSONString jString;
        JSONBoolean jBoolean;

        if( (jString = val.isString()) != null )
        {
            return jString.stringValue();
        }
        else if( (jBoolean = val.isBoolean()) != null )
        {
            return jBoolean.booleanValue() ? "YES" : "NO";
        }
    
        return "?";
    }

    /**
     * Expects the key to be present and to hold a boolean.
     */
    protected boolean getBoolean( final JSONObject obj, final String key )
    {
         final JSONValue val = obj.get( key );
         return val.isBoolean().booleanValue();
    }

    /**
     * Returns null for a null row, a missing key, or a value that is not an object.
     */
    protected JSONObject getJsonObject( final JSONObject obj, final String key )
    {
        if( obj == null )
        {
            return null;
        }
        
        final JSONValue val = obj.get( key );
        
        if( val == null )
        {
            return null;
        }

        return val.isObject();
    }

}
