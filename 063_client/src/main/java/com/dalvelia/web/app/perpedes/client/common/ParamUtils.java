/*
 * Returns the text after the first occurrence of param up to the next '&' or the end, or null when
 * param is absent; e.g. "a=1&id=7&b=2" with "id=" yields "7".
 */
package com.dalvelia.web.app.perpedes.client.common;

public class ParamUtils
{
    
    public static String parseParameter(final String queryString, final String param)
    {
        int startIdx = queryString.indexOf(param);
        if(startIdx<0)
            return null;
        
        startIdx += param.length();
        int endIdx = queryString.indexOf('&', startIdx);
        if(endIdx<0)
            endIdx = queryString.length();
        return queryString.substring(startIdx, endIdx);
    }//parseParameter
    
    
}//class ParamUtils
