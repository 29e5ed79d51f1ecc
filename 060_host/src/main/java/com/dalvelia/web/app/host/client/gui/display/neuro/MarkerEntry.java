/*
 * A list row for one marker: a header with the marker's major type name and start date, buttons, a
 * comment line and one label per type name. Normal rows get Edit, Delete and click-to-select on
 * the header labels. Restore rows are drawn in red and offer only Undelete. Every action becomes
 * an asynchronous EventManager event: selection goes to uiPath, while delete toggling and marker
 * updates go to the "neuro.processing" handler. Edit opens the shared MarkerEditor, which calls
 * handleMarkerModified after applying changes.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

import java.util.Date;

public class MarkerEntry extends FlowPanel
{
  protected static final String ProcessingHandlerPath = "neuro.processing";
  protected FlowPanel panelHeader;
  protected FlowPanel panelHeaderRight;
  protected FlowPanel panelContent;
  protected JSONObject marker;
  protected String uiPath;
  protected String id;
  protected MarkerEditor editor;
  
  public MarkerEntry(final JSONObject marker, long dataAcqTimeMillis, String uiPath, boolean restore, int nMaxTypes, MarkerEditor editor)
  {
    setStylePrimaryName("marker-list-entry");
    this.marker = marker;
    this.uiPath = uiPath;
    this.editor = editor;
    add(panelHeader = new FlowPanel());
    panelHeader.setStylePrimaryName("marker-list-entry-header");
    
    id = marker.get("id").isString().stringValue();
    
    // "b" is added to the acquisition start as milliseconds, since Date takes milliseconds; with b
    // = 90000, the date shown is 90 seconds after acquisition began.
    long startTime = dataAcqTimeMillis + (long)marker.get("b").isNumber().doubleValue();
    Date startDate = new Date(startTime);
    String startStr = TimeLinePanel.dateFmt.format(startDate) + " " + TimeLinePanel.timeFmt.format(startDate);
    
    String comment = "";
    // A marker without "c" shows "No comment." in the label below.
    if (marker.containsKey("c")) comment = marker.get("c").isString().stringValue();
    
    Label lblHeader = new Label(MarkerFilter.getMajorTypeName(marker));
    panelHeader.add(lblHeader);
    lblHeader.setStylePrimaryName("marker-list-entry-header-label");
    
    Label lblDate = new Label(startStr);
    panelHeader.add(lblDate);
    lblDate.setStylePrimaryName("marker-list-entry-header-date");
    
    panelHeader.add(panelHeaderRight = new FlowPanel());
    panelHeaderRight.setStylePrimaryName("marker-list-entry-header-right");
    
    if (!restore)
    {
      Button btnEdit = new Button("Edit");
      btnEdit.setStylePrimaryName("marker-list-entry-button");
      btnEdit.addClickHandler
      (
        new ClickHandler()
        {
          public void onClick(ClickEvent event)
          {
            // Hands over the same JSON object this row was built from, so the editor's changes
            // land in this.marker before handleMarkerModified sends it.
            MarkerEntry.this.editor.show(MarkerEntry.this, marker);
          }
        }
      );
      panelHeaderRight.add(btnEdit);
    }

    // Delete and Undelete send the same event name and payload; the restore flag only picks the
    // label and handler class.
    Button btnDelete = new Button(restore?"Undelete":"Delete");
    btnDelete.setStylePrimaryName("marker-list-entry-button");
    if (restore) btnDelete.addClickHandler(new RestoreHandler());
    else btnDelete.addClickHandler(new DeleteHandler());
    panelHeaderRight.add(btnDelete);

    Label lblComment = new Label(comment.length() > 0 ? comment : "No comment.");
    lblComment.setStylePrimaryName("marker-list-entry-comment");
    add(lblComment);
    
    add(panelContent = new FlowPanel());
    panelContent.setStylePrimaryName("marker-list-entry-content");
    String[] typeNames = MarkerFilter.getTypeNames(marker);
    for (int i=0; i<typeNames.length; i++)
    {
      Label lbl = new Label(typeNames[i]);
      panelContent.add(lbl);
    }
    
    if (!restore)
    {
      // Each label gets its own handler instance; both send this row's id.
      lblHeader.addClickHandler(new SelectHandler());
      lblDate.addClickHandler(new SelectHandler());
    }
    
    if (restore)
    {
      getElement().getStyle().setColor("#ff0000");
    }
  }

  public void handleMarkerModified()
  {
    // The payload is the whole marker object, including any "c" and "t" values the editor just
    // replaced.
    IEvent e = EventManager.getInstance().createEvent("markers.updateMarker");
    e.setDestination(ProcessingHandlerPath);
    e.setDiscardInfo(EventDiscardInfo.Single);
    e.setPayload(marker);
    e.sendAsync();
  }
  
  protected class SelectHandler implements ClickHandler
  {
    public void onClick(ClickEvent event)
    {
      IEvent e = EventManager.getInstance().createEvent("selectMarker");
      // Selection is routed to the UI path given to the constructor, not to the processing
      // handler.
      e.setDestination(uiPath);
      e.setDiscardInfo(EventDiscardInfo.Single);
      e.setPayload(id);
      e.sendAsync();
    }
  }
  
  protected class DeleteHandler implements ClickHandler
  {
    public void onClick(ClickEvent event)
    {
      IEvent e = EventManager.getInstance().createEvent("markers.toggleSeizureDeleted");
      e.setDestination(ProcessingHandlerPath);
      e.setDiscardInfo(EventDiscardInfo.Single);
      e.setPayload(id);
      e.sendAsync();
    }
  }
  
  protected class RestoreHandler implements ClickHandler
  {
    public void onClick(ClickEvent event)
    {
      // Identical to DeleteHandler: the same toggle event, carrying only the marker id.
      IEvent e = EventManager.getInstance().createEvent("markers.toggleSeizureDeleted");
      e.setDestination(ProcessingHandlerPath);
      e.setDiscardInfo(EventDiscardInfo.Single);
      e.setPayload(id);
      e.sendAsync();
    }
  }
}
