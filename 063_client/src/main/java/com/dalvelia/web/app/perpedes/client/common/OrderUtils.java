/*
 * Returns worklist JSON arrays reordered by patient name or by scheduled start. Each sort wraps
 * every element in a small Comparable holder that extracts its key once, sorts the holders, then
 * copies the original objects into a new array, leaving the input array untouched.
 */
package com.dalvelia.web.app.perpedes.client.common;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderUtils
{

    /**
     * Orders by the raw patient name string, so the comparison is case sensitive and follows char
     * values.
     */
    protected static class OrderPatName implements Comparable<OrderPatName>
    {
        public JSONObject jsn;
        protected String name;

        
        
        public OrderPatName(final JSONObject jsn)
        {
            this.jsn = jsn;
            name = TagFormat.getString(jsn, "00100010");    // PatientName
        }//OrderPatName
        
        
        
        @Override
        public int compareTo(final OrderPatName o)
        {
            return name.compareTo(o.name);
        }//compareTo
        
    }//class OrderPatName

    

    /**
     * Keys come from the first item of the scheduled procedure step sequence; only that item is
     * used.
     */
    protected static class OrderSchDate implements Comparable<OrderSchDate>
    {
        public JSONObject jsn;
        protected String date;
        protected String time;
        
        

        public OrderSchDate(final JSONObject jsn)
        {
            this.jsn = jsn;
            final JSONObject seq = TagFormat.getSeq(jsn, "00400100").get(0).isObject();   // scheduled procedure step sequence
            date = TagFormat.getString(seq, "00400002");    // scheduled start date
            time = TagFormat.getString(seq, "00400003");    // scheduled start time
        }//OrderSchDate



        @Override
        public int compareTo(final OrderSchDate o)
        {
            // Dates compare as strings, which gives chronological order for fixed-width DICOM
            // dates; on equal dates the time decides, e.g. "0930" sorts before "1400".
            int diff = date.compareTo(o.date);
            if(diff==0)
                diff = time.compareTo(o.time);
            return diff;
        }//compareTo

    }//class OrderSchDate

    

    public static JSONArray sortBySchDate(final JSONArray list)
    {
        final List<OrderSchDate> ordering = new ArrayList<>(list.size());
        for(int i=0; i<list.size(); ++i)
            ordering.add(new OrderSchDate(list.get(i).isObject()));
        
        // Collections.sort is stable, so entries with equal keys keep their input order.
        Collections.sort(ordering); 
        
        // The new array holds the same JSONObject references, not copies.
        final JSONArray ordered = new JSONArray();
        for(int i=0; i<ordering.size(); ++i)
            ordered.set(i, ordering.get(i).jsn);
        return ordered;
    }//sortBySchDate
    
    
    
    public static JSONArray sortByPatName(final JSONArray list)
    {
        final List<OrderPatName> ordering = new ArrayList<>(list.size());
        for(int i=0; i<list.size(); ++i)
            ordering.add(new OrderPatName(list.get(i).isObject()));
        
        Collections.sort(ordering); 
        
        final JSONArray ordered = new JSONArray();
        for(int i=0; i<ordering.size(); ++i)
            ordered.set(i, ordering.get(i).jsn);
        return ordered;
    }//sortByPatName
    
    
}//class OrderUtils
