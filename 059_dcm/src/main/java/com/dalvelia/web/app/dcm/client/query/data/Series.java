/*
 * Builds one series row in a query result list from a series JSON object. The row has a header of
 * labels and buttons, an optional preview panel and a child list of Instance rows. The SeriesOpen
 * button in the header takes this object as its callback, so its first click sends an
 * instance-level request whose reply arrives in onResponseReceived, and later clicks call toggle.
 * The MultiNode made here goes to every Instance, so collect can gather selections from the series
 * and its instances. compareTo orders series within a study.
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
import com.dalvelia.web.app.dcm.client.query.prev.Previews;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

public class Series extends VerticalPanel implements IToggleCallback, IMultiHandler, Comparable<Series>
{
    /**
     * Header label whose only addition is the style class shared by all text cells of a series
     * row.
     */
    private static class SerLabel extends Label
    {
        public SerLabel(String content)
        {
            super(content);
            setStylePrimaryName("query-ser-entry");
        }
    }

    /**
     * header holds the per-series labels and buttons; list holds the Instance rows built from the
     * instance-level reply.
     */
    protected HorizontalPanel header = new HorizontalPanel();
    protected VerticalPanel   list = new VerticalPanel();

    protected MultiNode       multi;

    protected String          styUid;
    protected String          serUid;
    
    protected String          sId;
    protected String          loc;
    
    /**
     * Starts true although the list starts hidden, because the first open click shows the list
     * through onResponseReceived without calling toggle; from the second click on, toggle flips
     * this flag and the style together.
     */
    protected boolean         visible = true;
    
    /**
     * Sort keys for compareTo; a missing date or description is replaced by a fixed placeholder,
     * so compareTo never sees null.
     */
    protected String          serDateSort;
    protected String          serDescSort;
    
    public Series(String sId, String loc, String styUid, JSONObject ser, String sopClasses, IMulti mul)
    {
        super();

        setStylePrimaryName("query-ser");
        setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        
        header.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);        
        
        this.sId = sId;
        this.styUid = styUid;
        // Both the field and the loc variable used below take the value read from the series
        // object, not the loc argument.
        this.loc = loc = TagFormat.getString(ser, "00081190");
        
        this.serUid = TagFormat.getString(ser, "0020000E");
        
        String aet = TagFormat.getString(ser, "0040E011");

        header.add(new SeriesOpen(styUid, serUid, aet, this));
        
        String serDateS = TagFormat.getDate(ser, "00080021");
        
        // Unlike the optional labels below, the date label is always added, with empty text when
        // the object has no date.
        header.add(new SerLabel((serDateS != null) ? TagFormat.fromDcmDate( serDateS ) : ""));
        header.add(new SeriesShow(sId, loc, styUid, serUid, sopClasses));
        
        String serDesc = TagFormat.getString(ser, "0008103E");
        if (serDesc != null)
        {
            header.add(new SerLabel(serDesc));
        }

        String serMod = TagFormat.getString(ser, "00080060");
        if (serMod != null)
        {
            header.add(new SerLabel(serMod));
        }

        String serIns = TagFormat.getInt(ser, "00201209");
        if (serIns != null)
        {
            header.add(new SerLabel(serIns));
        }

        SeriesInfo serInf = new SeriesInfo(ser);
        
        // A second SeriesShow, with its own style and the "One up" title, goes into the right-hand
        // button column rather than the header.
        SeriesShow serShow = new SeriesShow(sId, loc, styUid, serUid, "query-ser-oneup-show", "One up" , sopClasses);
        
        // The metadata button appears only when resolveMetaLoc yields a location for this series.
        String metaLoc = MetaDataInfo.resolveMetaLoc(ser);
        MetaDataInfo insMeta = null;
        if (metaLoc != null)
        {
            insMeta = new MetaDataInfo(metaLoc, TagFormat.getString(ser, "0040E011"), styUid, serUid, null);
        }
        
        HorizontalPanel hPan = new HorizontalPanel();
        hPan.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        hPan.add(header);
        // The header cell takes the full width, while each button cell is fixed at 40px.
        hPan.setCellWidth(header, "100%");
        
        if (insMeta != null)
        {
            hPan.add(insMeta);
            hPan.setCellWidth(insMeta, "40px");
        }
        
        hPan.add(serShow);
        hPan.setCellWidth(serShow, "40px");
        
        hPan.add(serInf);
        hPan.setCellWidth(serInf, "40px");
        
        // This node is passed to every Instance built in onResponseReceived, and collect reads it
        // before the rows.
        multi = new MultiNode(mul, styUid, serUid, null);
        multi.setLocation(loc);
        hPan.add(multi);
        
        add(hPan);

        // The preview panel is added before list, so it sits between the header row and the
        // instance rows.
        if (Previews.showPreviews())
        {
            add(Previews.createPanel(aet, loc, styUid, serUid));
        }

        serDateSort = serDateS;
        if (serDateSort == null) serDateSort = "UNKOWN";
        
        serDescSort = serDesc;
        if (serDescSort == null) serDescSort = "UNKOWN";
        
        add(list);
        list.setStylePrimaryName("query-ins-l-hidden");
    }

    /**
     * Flips the instance list between the hidden and visible styles; SeriesOpen calls this on
     * every click after the first.
     */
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
        // Only status 200 rebuilds the list; any other status leaves the current rows and shows
        // the reply text in an alert.
        if (response.getStatusCode() == 200)
        {
            // Clearing first stops a repeated reply from appending a second copy of the rows.
            list.clear();

            JSONArray stys = JSONParser.parseStrict(response.getText()).isArray();

            for (int i = 0; i < stys.size(); i++)
            {
                // Suffixes alternate by index: rows 0, 2 and 4 get "-even", rows 1 and 3 get
                // "-odd". Every row shares sId, loc, both UIDs and this series' MultiNode.
                list.add(new Instance(sId, loc, styUid, serUid, stys.get(i).isObject(), (i % 2 == 0) ? "-even" : "-odd", multi));
            }

            // Setting the visible style here is what shows the rows after the first open click,
            // since that click does not call toggle.
            list.setStylePrimaryName("query-ins-l-visible");
        }
        else
        {
            Window.alert("Resp: " + response.getText());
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
        // This series' own node comes first, then each child row in list order.
        multi.collect(mul);

        int wc = list.getWidgetCount();
              
        for (int i = 0; i < wc; i++)
        {
            Widget wig = list.getWidget(i);
            // Entries that do not implement IMultiHandler are skipped.
            if (wig instanceof IMultiHandler)
            {
                ((IMultiHandler)wig).collect(mul);
            }
        }        
    }

    @Override
    public int compareTo(Series o)
    {
        // Newest date first, then by description
        int s = o.serDateSort.compareTo(serDateSort);
        // Taking the other date first gives newest first. With this date "20230105" and the other
        // "20221231", the result is negative, so this series sorts first. The placeholder starts
        // with a letter, so it compares greater than a date string starting with a digit, and a
        // series without a date sorts before the dated ones.
        if (s != 0)
        {
            return s;
        }
        
        // When the dates are equal, rows fall back to ascending description order, placeholder
        // included.
        return serDescSort.compareTo(o.serDescSort);
    }
}
