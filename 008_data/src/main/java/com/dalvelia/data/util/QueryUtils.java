/*
 * Splits a query string on '&' and each entry at its first '=' into a key/value map.
 */
package com.dalvelia.data.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class QueryUtils {
    
    public static Map<String,String> parse(String queryString){
        Map<String,String> queries = new HashMap<String,String>();
        StringTokenizer tok = new StringTokenizer(queryString,"&");
        while(tok.hasMoreTokens()){
            String queryEntry = tok.nextToken();
            int eq = queryEntry.indexOf('=');
            String query = eq < 0 ? queryEntry : queryEntry.substring(0,eq);
            // Values are not URL-decoded, a key without '=' maps to "", and a later duplicate key
            // overwrites an earlier one. "a=1&b&a=x=y" gives a to "x=y" and b to "".
            String param = eq < 0 ? "" : queryEntry.substring(eq+1);
            queries.put(query,param);
        }
        return queries;
    }
}
