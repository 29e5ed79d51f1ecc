/*
 * Renders a grid of connection status between named clients (rows) and targets (columns), fed one
 * client at a time through update. Each call stores that client's per-target connection objects
 * and rebuilds the Grid whenever a new client or target name appears. It then refreshes the header
 * labels, status cells and a per-row refresh button, replacing only widgets whose content changed.
 * Cell state comes from determine, which keeps an Entry whose counter key still matches and
 * otherwise asks create for a styled label with a tooltip.
 */
package com.dalvelia.web.maintenance.client.internal.tools;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.maintenance.client.internal.RefreshBtn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectivityMatrix extends ToolLine {
	/**
	 * Grid cell label that remembers the counter key it was built from, so an unchanged connection
	 * keeps its widget.
	 */
	protected static class Entry extends Label
	{
	  // Builds a key from the connection counters, used to detect whether a cell needs replacing
	  public static String createComp(JSONObject conn)
	  {
	    if(conn==null)
	      return "";
      long lOk = (long)conn.get("lOk").isNumber().doubleValue();
      long cOk = (long)conn.get("cOk").isNumber().doubleValue();
      long lFail = (long)conn.get("lFail").isNumber().doubleValue();
      long cFail = (long)conn.get("cFail").isNumber().doubleValue();
	    return lOk+" "+cOk+" "+lFail+" "+cFail;
	  }
	  
	  
	  protected String comp;
	  
	  
		public Entry(String comp)
		{
		  this.comp = comp;
		}
		
		public boolean equa(String comp)
		{
		  return this.comp.equals(comp);
		}
	}
	
	
  protected static final int NotAvailable = 0;
  protected static final int Failed = 1;
  protected static final int Warning = 2;
  protected static final int Ok = 3;
  
  protected Label propTitle = new Label("Connectivity");
  protected SimplePanel holderMatrix = new SimplePanel();
  protected Grid matrix = new Grid(1, 1);
  protected SimplePanel holderUpdate = new SimplePanel();
  protected RefreshBtn propRefresh = new RefreshBtn("m.connRefresh", "systemRefresh.png", true);
  
  /**
   * Row state: latest connection object per client name, names kept sorted for row order, and the
   * id behind each name for the refresh buttons.
   */
  protected Map<String, JSONObject> clientsLookup = new HashMap<>();
  protected List<String> clientsSorted = new ArrayList<>();
  protected Map<String, String> clientsAddres = new HashMap<>();
  /**
   * Column state: every target key seen so far and their sorted order; the stored value is only
   * checked for presence.
   */
  protected Map<String, JSONObject> targetsLookup = new HashMap<>();
  protected List<String> targetsSorted = new ArrayList<>();
  
  
  public ConnectivityMatrix()
  {
    holderUpdate.add(propRefresh);
    propTitle.setStylePrimaryName("prop-tools-title");
    holderMatrix.setStylePrimaryName("prop-tools-matrix");
    holderUpdate.setStylePrimaryName("prop-tools-update");
    main.add(propTitle);
    main.add(holderMatrix);
    main.add(holderUpdate);
  }
	
  
	@Override
	public void update(String id, String na, JSONObject client)
	{
	  // Rows are keyed by display name, falling back to id when na is null; the id is recorded
	  // only on the first call for a name.
	  String name = na != null ? na : id;
	  
    if(!clientsLookup.containsKey(name))
    {
      clientsAddres.put(name, id);
      clientsSorted.add(name);
      // Sorting can shift existing rows, so the grid is replaced by an empty one of clients+1 by
      // targets+2 (header row, name column, refresh column). For example, 2 clients and 3 targets
      // give 3 rows by 5 columns.
      Collections.sort(clientsSorted);
      holderMatrix.remove(matrix);
      matrix = new Grid(clientsSorted.size()+1, targetsSorted.size()+2);
      holderMatrix.add(matrix);
    }
    clientsLookup.put(name, client);
    
    Iterator<String> keyItr = client.keySet().iterator();
    while(keyItr.hasNext())
    {
      String key = keyItr.next();
      // A new target changes the column layout the same way, so the grid is rebuilt after each
      // one.
      if(!targetsLookup.containsKey(key))
      {
        targetsLookup.put(key, client);
        targetsSorted.add(key);
        Collections.sort(targetsSorted);
        holderMatrix.remove(matrix);
        matrix = new Grid(clientsSorted.size()+1, targetsSorted.size()+2);
        holderMatrix.add(matrix);
      }
    }
    
    for(int x=0; x<targetsSorted.size(); x++)
    {
      String nam = targetsSorted.get(x);
      // Header labels are replaced only when missing or holding another name, as after a rebuild.
      Label wig = (Label)matrix.getWidget(0, x+1);
      if(wig==null || !nam.equals(wig.getText()))
      {
        Label l = new Label(nam);
        l.setStylePrimaryName("prop-tools-conn-to");
        matrix.setWidget(0, x+1, l);
      }
    }
    
    for(int y=0; y<clientsSorted.size(); y++)
    {
      String nam = clientsSorted.get(y);
      Label lbl = (Label)matrix.getWidget(y+1, 0);
      if(lbl==null || !nam.equals(lbl.getText()))
      {
        Label l = new Label(nam);
        l.setStylePrimaryName("prop-tools-conn-from");
        matrix.setWidget(y+1, 0, l);
      }
      
      JSONObject conns = clientsLookup.get(nam);
      for(int x=0; x<targetsSorted.size(); x++)
      {
        String targetName = targetsSorted.get(x);
        JSONValue connVal = conns.get(targetName);
        // A target this client never reported, or a non-object value, gives null, which determine
        // shows as not available.
        JSONObject conn = connVal != null ? connVal.isObject() : null;
        Widget w = matrix.getWidget(y+1, x+1);
        Widget n = determine(w, conn);
        // Only a new widget from determine is set, so unchanged cells stay in place.
        if(w != n)
          matrix.setWidget(y+1, x+1, n); 
      }
      
      // The refresh button sits just after the last target column. Its title holds the row name,
      // so a mismatch or an empty cell means the row moved or the grid was rebuilt.
      RefreshBtn rfr = (RefreshBtn)matrix.getWidget(y+1, targetsSorted.size()+1);
      if(rfr==null || !rfr.getTitle().equals(nam))
      {
        RefreshBtn r = new RefreshBtn("m.connRefresh", "systemRefresh.png", true);
        r.setStylePrimaryName("prop-ref-small");
        r.getImg().setStylePrimaryName("prop-ref-img-small");
        r.update(clientsAddres.get(nam), null);
        r.setTitle(nam);
        matrix.setWidget(y+1, targetsSorted.size()+1, r);
      }
    }
	}
	
	// Reuses the existing cell if unchanged, otherwise creates one styled by connection state
	protected Widget determine(Widget existing, JSONObject conn)
	{
	  Entry w = (Entry)existing;
	  if(w != null && w.equa(Entry.createComp(conn)))
      return w;
	  
	  if(conn==null)
	    return create(NotAvailable, conn);
	  
    long lOk = (long)conn.get("lOk").isNumber().doubleValue();
    long cOk = (long)conn.get("cOk").isNumber().doubleValue();
    long lFail = (long)conn.get("lFail").isNumber().doubleValue();
    
    // Rules apply in order. -1 in both time fields means no data. A later failure than success
    // means Failed, e.g. lOk -1 and lFail 100. Never failed means Ok. Otherwise Ok also needs cOk
    // of at least 5 and lOk at least 604800000 past lFail, so cOk 4 with that gap, or cOk 5 with a
    // gap of 604799999, gives Warning.
    if(lOk == -1 && lFail == -1)
      return create(NotAvailable, conn);
    else if(lFail > lOk) 
      return create(Failed, conn);
    else if(lFail == -1 || (cOk >= 5 && lOk - lFail >= 604800000L))
      return create(Ok, conn);
    else
      return create(Warning, conn);
	}
	
	protected static Widget create(int type, JSONObject conn)
	{
	  // The key is stored even for NotAvailable, so a later identical connection reuses the cell;
	  // a null connection gets the key "".
	  Widget wig = new Entry(Entry.createComp(conn));
	  if(type==NotAvailable)
	    wig.setStylePrimaryName("prop-tools-conn-na");
	  else
	  {
      long lOk = (long)conn.get("lOk").isNumber().doubleValue();
      long cOk = (long)conn.get("cOk").isNumber().doubleValue();
      long lFail = (long)conn.get("lFail").isNumber().doubleValue();
      long cFail = (long)conn.get("cFail").isNumber().doubleValue();
      String url = conn.get("url").isString().stringValue();
      String lastOk = lOk == -1 ? "N/A" : new Date(lOk).toString();
      String lastFail = lFail == -1 ? "N/A" : new Date(lFail).toString();
      // The tooltip lists the last success and failure times with their counts in brackets and the
      // URL. A time of -1 shows as N/A, and an rFail string, when present, follows after a blank
      // line.
      String ti = "Last Ok:   "+lastOk+"("+cOk+")"+"\nLast Fail: "+lastFail+"("+cFail+")"+"\nURL: "+url;
      if(conn.containsKey("rFail"))
        ti += "\n\n"+conn.get("rFail").isString().stringValue();
      
      wig.setTitle(ti);
      if(type==Failed)
        wig.setStylePrimaryName("prop-tools-conn-fail");
      else if(type==Warning)
        wig.setStylePrimaryName("prop-tools-conn-warn");
      else
        wig.setStylePrimaryName("prop-tools-conn-ok");
	  }
	  
	  return wig;
	}
}
