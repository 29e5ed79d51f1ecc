/*
 * Text column whose value is the string at key, or at subKey inside the object under key, and
 * which orders rows by that text.
 */
package com.dalvelia.web.app.ihe.client.portal.table;

import com.google.gwt.json.client.JSONObject;

public class TableColStr extends TableCol<String>
{
    public TableColStr( final String title, final String key, final int w )
    {
        this( title, key, null, w );
    }
    
    public TableColStr( final String title, final String key, final String subKey, final int w )
    {
        super( title, key, subKey, w );
    }

    @Override
    public String getValue( JSONObject obj )
    {
        String key = this.key;

        if( subKey != null )
        {
            // If the nested object is absent, getString receives null and returns an empty string.
            obj = getJsonObject( obj, key );
            key = subKey;
        }

        return getString( obj, key );
    }

    public int compare( final JSONObject o1, final JSONObject o2 )
    {
        if( o1 == o2 )
        {
            return 0;
        }

        if( o1 != null )
        {
            // Null rows sort first; other rows compare as case-sensitive text, so a value of 10
            // sorts before 9.
            return  o2 != null ? getValue( o1 ).compareTo( getValue( o2 ) ) : 1;
        }

        return -1;
    }

}
