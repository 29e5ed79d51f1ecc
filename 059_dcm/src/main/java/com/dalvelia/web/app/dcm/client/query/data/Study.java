/*
 * Builds one study row from a study JSON object: a header of labels and buttons and a child list
 * of Series rows. The StudyQueryFilter is made before StudyOpen, because StudyOpen takes the
 * filter's parameter list for the series-level request sent on the first open click. The reply
 * arrives in onResponseReceived, which builds Series rows, sorts them and fills the list; later
 * open clicks call toggle. The study's MultiNode is handed to each Series as its IMulti argument,
 * and collect walks the study first and then each series.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Study extends VerticalPanel implements IToggleCallback, IMultiHandler, Comparable<Study>
{
    private static class StyLabel extends Label
    {
        public StyLabel(String content)
        {
            super(content);
            setStylePrimaryName("query-sty-entry");
        }
    }
    
    protected HorizontalPanel header = new HorizontalPanel();
    protected VerticalPanel   list = new VerticalPanel();

    protected MultiNode       multi;
    
    protected String          styUid;  
    protected String          sId;
    protected String          loc;
    /**
     * Read from the study object and passed to both show buttons, the MultiNode and every Series
     * built from the reply.
     */
    protected String          sopClasses;
    
    /**
     * Same scheme as in Series: true at the start, because the first open click shows the list
     * from onResponseReceived and only later clicks go through toggle.
     */
    protected boolean         visible = true;
    
    protected String          styDateSort;
    protected String          styDescSort;
    
    public Study(String sId, JSONObject sty, IMulti mul)
    {
        super();
        setStylePrimaryName("query-sty");
        setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        
        header.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        
        this.sId = sId;
        
        this.styUid = TagFormat.getString(sty, "0020000D");
        this.loc = TagFormat.getString(sty, "00081190");

        String aet = TagFormat.getString(sty, "0040E011");
        
        // getParams returns the filter's own list, so StudyOpen and the filter controls hold the
        // same list object.
        StudyQueryFilter styQry = new StudyQueryFilter(this, styUid, aet);
        header.add(new StudyOpen(styUid, aet, this, styQry.getParams()));
        
        String styDateS = TagFormat.getDate(sty, "00080020");
        if (styDateS != null)
        {
            // Unlike a series row, a study without a date gets no date label at all.
            header.add(new StyLabel(TagFormat.fromDcmDate(styDateS)));
        }
        
        this.sopClasses = TagFormat.getString(sty, "00080062");
        
        header.add(new StudyShow(sId, loc, styUid, sopClasses));
        
        String styDesc = TagFormat.getString(sty, "00081030");
        if (styDesc != null)
        {
            header.add(new StyLabel(styDesc));
        }

        String styMods = TagFormat.getString(sty, "00080061");
        if (styMods != null)
        {
            header.add(new StyLabel(styMods));
        }

        String styIns = TagFormat.getInt(sty, "00201208");
        if (styIns != null)
        {
            header.add(new StyLabel(styIns));
        }

        StudyInfo styInf = new StudyInfo(sty);
        
        // Built up front, but placed in the row only by the modality check below.
        StudyShow showNM = new StudyShow(sId, loc, styUid, "query-sty-nm-show", "Nuklear Medicine", sopClasses);
        
        String metaLoc = MetaDataInfo.resolveMetaLoc(sty);
        MetaDataInfo insMeta = null;
        if (metaLoc != null)
        {
            insMeta = new MetaDataInfo(metaLoc, TagFormat.getString(sty, "0040E011"), styUid, null, null);
        }
        
        HorizontalPanel hPan = new HorizontalPanel();
        hPan.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        hPan.add(header);
        hPan.setCellWidth(header, "100%");
        
        if (insMeta != null)
        {
            hPan.add(insMeta);
            hPan.setCellWidth(insMeta, "40px");
        }
        
        // Shown when the modalities are absent or empty, or contain "NM". For example, "CT" hides
        // it and "CT\NM" shows it.
        if (styMods == null || styMods.isEmpty() || styMods.contains("NM"))
        {            
            hPan.add(showNM);
            hPan.setCellWidth(showNM, "40px");
        }
        
        // The filter panel gets no fixed cell width, unlike the 40px button cells.
        hPan.add(styQry);

        hPan.add(styInf);
        hPan.setCellWidth(styInf, "40px");
        
        // Built with a null series UID, unlike each series node, and given the SOP classes as well
        // as the location.
        multi = new MultiNode(mul, styUid, null, null);
        multi.setLocation(loc);
        multi.setSOPClasses(sopClasses);
        hPan.add(multi);
        
        add(hPan);
        
        styDateSort = styDateS;
        if (styDateSort == null) styDateSort = "UNKOWN";
        
        styDescSort = styDesc;
        if (styDescSort == null) styDescSort = "UNKOWN";
        
        add(list);
        list.setStylePrimaryName("query-ser-l-hidden");
    }

    public void toggle()
    {
        if (visible)
        {
            visible = false;
            list.setStylePrimaryName("query-ser-l-hidden");
        }
        else
        {
            visible = true;
            list.setStylePrimaryName("query-ser-l-visible");
        }
    }

    @Override
    public void onRequestSent()
    {
    }

    @Override
    public void onResponseReceived(Request request, Response response)
    {
        // Status 200 rebuilds the list, 403 replaces it with one message label, and any other
        // status leaves the list and alerts the reply text.
        if (response.getStatusCode() == 200)
        {
            list.clear();
            
            JSONArray sers = JSONParser.parseStrict(response.getText()).isArray();

            // Rows are gathered before being added so they can be sorted by Series.compareTo. For
            // example, series dated 20230105 and 20221231 appear in that order whatever order the
            // reply uses.
            List<Series> sorted = new ArrayList<Series>(sers.size());
            for (int i = 0; i < sers.size(); i++)
            {
                sorted.add(new Series(sId, loc, styUid, sers.get(i).isObject(), sopClasses, multi));
            }
            
            Collections.sort(sorted);
            
            for (int i = 0; i < sorted.size(); i++)
            {
                list.add(sorted.get(i));
            }
            
            list.setStylePrimaryName("query-ser-l-visible");
        }
        else
        {
            if (response.getStatusCode() == 403)
            {
                list.clear();
                list.add(new Label("Access forbidden"));
            }
            else
            {
                Window.alert("Resp: " + response.getText());
            }
        }
    }

    @Override
    public void onError(Request request, Throwable exception)
    {
        Window.alert("ERROR");
    }

    @Override
    public void collect(MultiInfo mul)
    {
        // Starts with the study node, then each Series row, which in turn covers its own
        // instances.
        multi.collect(mul);

        int wc = list.getWidgetCount();
              
        for (int i = 0; i < wc; i++)
        {
            Widget wig = list.getWidget(i);
            if (wig instanceof IMultiHandler)
            {
                ((IMultiHandler)wig).collect(mul);
            }
        }        
    }

    @Override
    public int compareTo(Study o)
    {
        // Newest date first, then by description
        int s = o.styDateSort.compareTo(styDateSort);
        // Taking the other date first gives newest first; a missing date uses the placeholder,
        // which sorts ahead of date strings starting with a digit.
        if (s != 0)
        {
            return s;
        }
        
        // When the dates are equal, studies fall back to ascending description order.
        return styDescSort.compareTo(o.styDescSort);
    }
}
