/*
 * A button-toggled list of deleted markers: "Undelete" adds or removes deletedPanel, whose rows
 * are MarkerEntry widgets supplied through clearMarkers and addMarker. Each toggle also closes the
 * linked closeable, for example a MarkerFilter drop-down, mirroring how MarkerFilter treats its
 * own partner.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;

public class MarkerRestore extends AbsolutePanel implements ICloseable
{
  protected String uiPath;
  protected ICloseable closeable;
  protected FlowPanel deletedPanel;
  protected boolean isOpen;
  
  public MarkerRestore(String uiPath)
  {
    getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);
    setStylePrimaryName("marker-restore-panel");
    this.uiPath = uiPath;

    Button open = new Button("Undelete");
    open.setStylePrimaryName("marker-restore-button");
    open.addStyleName("gwt-Button");
    open.addClickHandler(new RestoreHandler());
    add(open);
    
    deletedPanel = new FlowPanel();
    deletedPanel.setStylePrimaryName("marker-restore-list");
  }
  
  public void addCloseable(ICloseable closeable)
  {
    this.closeable = closeable;
  }
   
  protected class RestoreHandler implements ClickHandler
  {
    public void onClick(ClickEvent event)
    {
      if (isOpen)
      {
        remove(deletedPanel);
        isOpen = false;
      }
      else
      {
        add(deletedPanel);
        isOpen = true;
      }
      // Called whether the list was just opened or closed.
      if (closeable != null) closeable.close();
    }
  }

  @Override
  public void close()
  {
    remove(deletedPanel);
    isOpen = false;
  }
  
  public void clearMarkers()
  {
    // Empties only the rows; the open state and whether the panel is attached stay as they were.
    deletedPanel.clear();
  }
  
  public void addMarker(MarkerEntry marker)
  {
    deletedPanel.add(marker);
  }
}
