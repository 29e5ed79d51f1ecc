/*
 * Extracts the text between the first start marker and the next end marker.
 */
package com.dalvelia.data.util;

public class ParseUtils {
    
    public static String parseParam(String content,String start,String end){
        int sIdx = content.indexOf(start);
        if(sIdx<0)return null;//tag missing
        sIdx+=start.length();
        int eIdx = content.indexOf(end,sIdx);
        // If no end marker follows, the rest of the content is returned. For example, "a=[x]" with
        // "[" and "]" gives "x".
        return eIdx>0?content.substring(sIdx,eIdx):content.substring(sIdx);
    }
    
}
