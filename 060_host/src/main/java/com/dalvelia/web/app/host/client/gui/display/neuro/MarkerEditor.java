/*
 * A modal dialog that edits one marker's comment and type list, which the marker JSON object holds
 * under the keys "c" and "t". The dialog is built once and reused for every marker.
 * updateAvailableTypes must run before show, because show and apply read the typeChecks array
 * built there. show loads the current comment and ticks each box whose type number appears among
 * the marker's types. Apply writes back only when the text or any tick differs from the marker: it
 * replaces "c" and "t" on the same object it was given, then asks the owning MarkerEntry to send
 * the update. Cancel only hides the dialog.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class MarkerEditor
{
  private static final int W = 680;
  private static final int H = 400;
  private MarkerEntry markerEntry;
  private JSONObject marker;
  private Label lblComment;
  private TextBox txtComment;
  private Label lblTypes;
  private VerticalPanel typesPanel;
  private TypeCheckBox[] typeChecks;
  /**
   * The arguments make the dialog not auto-hiding and modal, so it closes only through Cancel or
   * Apply.
   */
  private DialogBox dlg = new DialogBox(false, true);
  
  public MarkerEditor()
  {
    FlowPanel panel = new FlowPanel();
    dlg.add(panel);
    panel.setSize(W + "px", H + "px");
    panel.getElement().getStyle().setMargin(10, Style.Unit.PX);
    dlg.getElement().getStyle().setBackgroundColor("#ffffff");
    dlg.getElement().getStyle().setBorderStyle(Style.BorderStyle.SOLID);
    dlg.getElement().getStyle().setBorderWidth(4, Style.Unit.PX);
    // The highest possible z-index keeps the dialog above any other positioned element on the
    // page.
    dlg.getElement().getStyle().setZIndex(Integer.MAX_VALUE);
    dlg.setSize(W + "px", H + "px");
    // center() also shows the popup in order to place it, which is why the constructor ends by
    // hiding it again.
    dlg.center();

    panel.add(new HTML("<b>Marker</b>"));
    panel.add(new HTML("<br/>"));

    lblComment = new Label("Comment");
    panel.add(lblComment);
    txtComment = new TextBox();
    txtComment.setWidth(W + "px");
    panel.add(txtComment);
    
    panel.add(new HTML("<br/>"));

    lblTypes = new Label("Types");
    panel.add(lblTypes);
    typesPanel = new VerticalPanel();
    panel.add(typesPanel);
    typesPanel.setWidth(W + "px");
    
    panel.add(new HTML("<br/>"));
    panel.add(new HTML("<br/>"));
    
    HorizontalPanel panelBtns = new HorizontalPanel();
    panel.add(panelBtns);
    panelBtns.setWidth(W + "px");
    panelBtns.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

    Button btnCancel = new Button("Cancel");
    btnCancel.addStyleName("gwt-Button");
    btnCancel.addClickHandler
    (
      new ClickHandler()
      {
        public void onClick(ClickEvent event)
        {
          dlg.hide();
        }
      }
    );
    panelBtns.add(btnCancel);
    
    Button btnApply = new Button("Apply");
    btnApply.addStyleName("gwt-Button");
    btnApply.addClickHandler
    (
      new ClickHandler()
      {
        public void onClick(ClickEvent event)
        {
          // apply runs while the dialog is still showing; it reads the current widget values.
          apply();
          dlg.hide();
        }
      }
    );
    panelBtns.add(btnApply);
    
    dlg.hide();
  }
  
  private void apply()
  {
    // Leaves the marker untouched and sends no event when nothing differs.
    if (!modified()) return;
    
    // Comment
    
    marker.put("c", new JSONString(txtComment.getText()));
    
    // Types
    
    JSONArray selTypes = new JSONArray();
    // count is kept apart from i so the array stays packed: with boxes for types 3, 5 and 9 and
    // only 5 and 9 ticked, "t" becomes [5, 9].
    int count = 0;
    for (int i=0; i<typeChecks.length; i++)
    {
      TypeCheckBox typeCheck = typeChecks[i];
      if (typeCheck.getValue())
      {
        JSONObject typeObj = typeCheck.typeObj;
        // Copies the type's own JSON value rather than the truncated int from getType.
        selTypes.set(count++, typeObj.get("type"));
      }
    }
    marker.put("t", selTypes);
        
    // Update view
    
    markerEntry.handleMarkerModified();
  }

  public void show(MarkerEntry markerEntry, JSONObject marker)
  {
    this.markerEntry = markerEntry;
    this.marker = marker;

    // Comment
    
    String comment = "";
    // A missing "c" is read as an empty comment, so an empty text box on such a marker counts as
    // unchanged in modified().
    if (marker.containsKey("c")) comment = marker.get("c").isString().stringValue();
    txtComment.setText(comment);

    // Types
    
    updateMarkerTypes();
    
    dlg.show();
  }
  
  public void updateAvailableTypes(JSONArray availTypes)
  {
    // The first and the last available type are not offered for editing
    typeChecks = new TypeCheckBox[availTypes.size() - 2];
    
    typesPanel.clear();
    for (int i=1; i<availTypes.size()-1; i++)
    {
      JSONObject availType = availTypes.get(i).isObject();
      
      TypeCheckBox typeCheck = new TypeCheckBox(availType);
      // Shifts by one because index 0 of availTypes is skipped.
      typeChecks[i - 1] = typeCheck;
      typesPanel.add(typeCheck);
      typeCheck.setWidth(W + "px");
    }
  }
  
  private void updateMarkerTypes()
  {
    MarkerFilter.Type[] types = MarkerFilter.getTypes(marker);
    for (int i=0; i<typeChecks.length; i++)
    {
      int type = typeChecks[i].getType(); 
      boolean markerHasType = false;
      for (int j=0; j<types.length; j++)
      {
        if (types[j].getType() == type)
        {
          markerHasType = true;
          break;
        }
      }
      // The false argument sets the tick without firing a value-change event.
      typeChecks[i].setValue(markerHasType, false);
    }
  }
  
  /**
   * Uses the same matching as updateMarkerTypes, but returns true at the first box whose tick
   * differs from the marker's stored types.
   */
  private boolean markerTypesModified()
  {
    MarkerFilter.Type[] types = MarkerFilter.getTypes(marker);
    for (int i=0; i<typeChecks.length; i++)
    {
      int type = typeChecks[i].getType(); 
      boolean markerHasType = false;
      for (int j=0; j<types.length; j++)
      {
        if (types[j].getType() == type)
        {
          markerHasType = true;
          break;
        }
      }
      boolean selected = typeChecks[i].getValue();
      if (selected != markerHasType) return true;
    }
    return false;
  }
  
  private boolean modified()
  {
    // Comment
    
    String comment = "";
    if (marker.containsKey("c")) comment = marker.get("c").isString().stringValue();
    if (!comment.equals(txtComment.getText())) return true;
    
    // Types
    
    return markerTypesModified();
  }
  
  /**
   * A check box labelled with the type's "name" that keeps the whole type object, so apply can
   * copy its "type" value.
   */
  class TypeCheckBox extends CheckBox
  {
    private JSONObject typeObj;
    
    public TypeCheckBox(JSONObject typeObj)
    {
      super(typeObj.get("name").isString().stringValue());
      this.typeObj = typeObj;
    }
    
    public int getType()
    {
      // JSON numbers are doubles, so the cast truncates to the int compared with Type.getType.
      return (int)typeObj.get("type").isNumber().doubleValue();
    }
  }
}
