/*
 * A drop-down filter of marker types: a summary label, plus a "..." button that adds or removes a
 * list of tri-state check boxes. updateAvailableTypes builds one Type entry per JSON type and
 * registers it in the static typeLookup under its idPrefix followed by its type number. The static
 * helpers use that map to turn a marker's "id" prefix and "t" array into entries, and other
 * classes call them. updateSelectedTypes recomputes the all/none flags and summary text that
 * isSelectedType consults. Clicking a box filters nothing locally; it sends a "selectFilter" event
 * to uiPath.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MarkerFilter extends AbsolutePanel implements ICloseable
{
  protected String uiPath;
  protected ICloseable closeable;
  protected FlowPanel typesInfo;
  protected FlowPanel typesPanel;
  
  /**
   * One list row; it keeps the name and type number for lookups, while the check box holds the
   * selection state.
   */
  protected class Type extends FlowPanel
  {
    protected String name;
    protected int type;
    protected CheckBoxTri checkBox;
    
    public Type(String uiPath, int id, char idPrefix, int type, String name, boolean selected)
    {
      setStylePrimaryName("marker-filter-list-entry");      
      this.name = name;
      this.type = type;
      checkBox = new CheckBoxTri();
      checkBox.setStylePrimaryName("marker-filter-list-entry-c");
      checkBox.setText(name);
      checkBox.setWordWrap(true);
      checkBox.setValue(selected);
      // The entry's id, not its type number, is what the click event reports.
      checkBox.addClickHandler(new SelectHandler(uiPath, id, checkBox));
      add(checkBox);
    }
    
    public String getName()
    {
      return name;
    }
    
    public int getType()
    {
      return type;
    }
    
    public void setSelected(boolean selected)
    {
      checkBox.setValue(selected);
    }
    
    public boolean isSelected()
    {
      return checkBox.getValue();
    }
  }
  
  /**
   * Static, so every MarkerFilter instance shares it; entries are only added or overwritten under
   * the same key, never removed.
   */
  protected static Map<String, Type> typeLookup = new HashMap<String, Type>();
  /**
   * Set to the entry at index 0 of the available types.
   */
  protected Type allTypesEntry;
  protected boolean isAllSelected;
  protected boolean isNoneSelected;
  protected boolean isOpen;
  
  public MarkerFilter(String uiPath)
  {
    getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);
    setStylePrimaryName("marker-filter-panel");
    this.uiPath = uiPath;

    typesInfo = new FlowPanel();
    typesInfo.getElement().getStyle().setFloat(Style.Float.LEFT);
    typesInfo.setStylePrimaryName("marker-filter-info");
    typesInfo.addStyleName("gwt-Label");
    add(typesInfo);
    
    Button open = new Button("...");
    open.setStylePrimaryName("marker-filter-button");
    open.addStyleName("gwt-Button");
    open.addClickHandler(new TypesHandler());
    add(open);
    
    typesPanel = new FlowPanel();
    typesPanel.setStylePrimaryName("marker-filter-list");
  }
  
  public void addCloseable(ICloseable closeable)
  {
    this.closeable = closeable;
  }
  
  public void updateAvailableTypes(JSONArray availTypes)
  {
    typesPanel.clear();
    for (int i=0; i<availTypes.size(); i++)
    {
      JSONObject availType = availTypes.get(i).isObject();
      
      int id = (int)availType.get("id").isNumber().doubleValue();
      // The prefix arrives as a JSON number holding a character code and is cast back to a char.
      char idPrefix = (char)(int)availType.get("idPrefix").isNumber().doubleValue();
      int type = (int)availType.get("type").isNumber().doubleValue();
      String name = availType.get("name").isString().stringValue();
      boolean sel = availType.get("sel").isBoolean().booleanValue();
      
      Type typeEntry = new Type(uiPath, id, idPrefix, type, name, sel);
      typesPanel.add(typeEntry);
      // Combining prefix and type keeps equal type numbers under different prefixes apart.
      typeLookup.put(getTypeKey(idPrefix, type), typeEntry);
      
      if (i == 0) allTypesEntry = typeEntry;
    }
  }
  
  public void updateSelectedTypes(JSONArray selectedTypes)
  {
    ArrayList<String> imgNames = null;
    
    typesInfo.clear();

    // Both flags are reset on every call; "none" holds until a selected entry is seen.
    isAllSelected = false;
    isNoneSelected = true;
    int nSelected = 0;
    for (int i=0; i<selectedTypes.size(); i++)
    {
      JSONObject selectedType = selectedTypes.get(i).isObject();      
      boolean sel = selectedType.get("sel").isBoolean().booleanValue();
      
      // Entry 0 stands for all types; once it is selected, the remaining entries are not counted.
      if (sel && (i == 0))
      {
        isAllSelected = true;
        isNoneSelected = false;
        break;
      }
      else
      {
        if (sel)
        {
          isNoneSelected = false;
          nSelected++;
          if (imgNames == null) imgNames = new ArrayList<String>();
          imgNames.add(selectedType.get("icon").isString().stringValue());
        }
      }
    }
    
    // Selecting every entry except entry 0 also counts as all: with 4 entries and entries 1 to 3
    // selected, nSelected is 3, which equals 4 - 1.
    if (!isAllSelected && (nSelected == selectedTypes.size() - 1))
    {
      isAllSelected = true;
    }
    
    // imgNames is non-null in the last two branches, because reaching them means some entry after
    // index 0 was selected.
    if (isAllSelected) typesInfo.add(new Label("All types selected"));
    else if (isNoneSelected) typesInfo.add(new Label("No types selected"));
    else if (imgNames.size() == 1) typesInfo.add(new Label("1 type selected"));
    else typesInfo.add(new Label(imgNames.size() + " types selected"));
  }
  
  public boolean isSelectedType(JSONObject marker)
  {
    // The flags decide without any lookup; otherwise a marker passes when any of its type entries
    // is currently ticked.
    if (isAllSelected) return true;
    if (isNoneSelected) return false;
    Type[] types = getTypes(marker);
    for (int i=0; i<types.length; i++)
    {
      if (types[i].isSelected()) return true;
    }
    return false;
  }
  
  private static final String[] getTypeKeys(JSONObject marker)
  {
    // The first character of the marker id is its prefix; a marker without "t" gets a single key
    // with type -1.
    char idPrefix = marker.get("id").isString().stringValue().charAt(0);
    JSONArray typeArray = marker.containsKey("t") ? marker.get("t").isArray() : null;
    if (typeArray == null) return new String[] {getTypeKey(idPrefix, -1)};
    String[] keys = new String[typeArray.size()];
    for (int i=0; i<keys.length; i++) keys[i] = getTypeKey(idPrefix, (int)typeArray.get(i).isNumber().doubleValue());
    return keys;
  }
  
  private static final String getTypeKey(char idPrefix, int type)
  {
    // The prefix is always one character, so the key parses back uniquely: '2' with 7 gives "27",
    // and '1' with -1 gives "1-1".
    return idPrefix + Integer.toString(type);
  }
  
  public static final int getTypeCount(JSONObject marker)
  {
    String[] typeKeys = getTypeKeys(marker);
    return typeKeys.length;
  }
  
  public static final Type[] getTypes(JSONObject marker)
  {
    String[] typeKeys = getTypeKeys(marker);
    Type[] types = new Type[typeKeys.length];
    // A key that no updateAvailableTypes call registered yields a null element.
    for (int i=0; i<types.length; i++) types[i] = typeLookup.get(typeKeys[i]);
    return types;
  }
  
  public static final String[] getTypeNames(JSONObject marker)
  {
    Type[] types = getTypes(marker);
    String[] names = new String[types.length];
    for (int i=0; i<types.length; i++) names[i] = types[i].getName();
    return names;
  }
  
  public static final String getMajorTypeName(JSONObject marker)
  {
    char idPrefix = marker.get("id").isString().stringValue().charAt(0);
    switch (idPrefix)
    {
      case MarkerIds.IdPrefixSeizure:
        return "Seizure";
      case MarkerIds.IdPrefixPattern:
        return "Pattern";
      case MarkerIds.IdPrefixAeeg:
        return "Aeeg";
      case MarkerIds.IdPrefixFrequency:
        return "Frequency";
      case MarkerIds.IdPrefixBurstSuppression:
        return "Burst Suppression";
      case MarkerIds.IdPrefixBpm:
        return "Heart Rate";
      case MarkerIds.IdPrefixUser:
        return "User Marker";
      // IdPrefixAll and IdPrefixSleepStage have no case here, so they also give "UNKNOWN".
      default:
        return "UNKNOWN";
    }
  }
  
  protected class TypesHandler implements ClickHandler
  {
    public void onClick(ClickEvent event)
    {
      if (isOpen)
      {
        remove(typesPanel);
        isOpen = false;
      }
      else
      {
        add(typesPanel);
        isOpen = true;
      }
      // The linked closeable is closed on every click, whether this list just opened or closed.
      if (closeable != null) closeable.close();
    }
  }

  @Override
  public void close()
  {
    // Removing a panel that is not attached just returns false, so close can be called at any
    // time.
    remove(typesPanel);
    isOpen = false;
  }
  
  protected class SelectHandler implements ClickHandler
  {
    protected String uiPath;
    protected int id;
    protected CheckBoxTri checkBox;
    
    public SelectHandler(String uiPath, int id, CheckBoxTri checkBox)
    {
      this.uiPath = uiPath;
      this.id = id;
      this.checkBox = checkBox;
    }
    
    public void onClick(ClickEvent event)
    {
      boolean selected = checkBox.getValue();
      // When the box reports indeterminate, "sel" is sent as true, whatever getValue returned.
      if (checkBox.getIndet()) selected = true;
      JSONObject payload = new JSONObject();
      payload.put("id", new JSONNumber(id));
      payload.put("sel", JSONBoolean.getInstance(selected));                  
      
      // The filter does not change its own flags here; it waits for updated selections to come
      // back through updateSelectedTypes.
      IEvent e = EventManager.getInstance().createEvent("selectFilter");
      e.setDestination(uiPath);
      e.setDiscardInfo(EventDiscardInfo.Single);
      e.setPayload(payload);
      e.sendAsync();
    }
  }
}
