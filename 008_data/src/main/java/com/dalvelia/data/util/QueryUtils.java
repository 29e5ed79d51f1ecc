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
            String query = queryEntry.substring(0,queryEntry.indexOf('='));
            String param = queryEntry.substring(queryEntry.indexOf('=')+1);
            queries.put(query,param);
        }
        return queries;
    }
}
