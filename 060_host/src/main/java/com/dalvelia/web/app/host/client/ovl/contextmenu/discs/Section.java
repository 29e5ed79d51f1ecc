/*
 * Holds the buttons of one slice of a ring menu, built from a JSON description through the button
 * factory, and lays them out inside the slice's angular range. The owning disc calls activate to
 * put the visible buttons on the shared panel, updatePositions whenever the slice moves,
 * updateProperties to refresh button state, and disable to take the buttons off. The buttons list
 * stays null when there is no description or no button array, and each of these calls then returns
 * at once.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuPanel;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ButtonFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;

import java.util.ArrayList;
import java.util.List;

public class Section
{
    protected List<ResizableButton> buttons;
    protected final ContextMenuPanel panel;
    
    
    public Section(JSONObject sectionDescr, final ContextMenuOverlay contextMenu)
    {
        // Panel is assigned before the null check, so it is set even for a section with no
        // description.
        panel = contextMenu.getWidget();
        
        if (sectionDescr == null)
            return;
        
        try
        {
            JSONValue val = sectionDescr.get("btns");
            if (val == null) // it can't be there is no button?!?
                return;
            
            JSONArray btns = val.isArray();
            buttons = new ArrayList<ResizableButton>(btns.size());
            for (int i = 0; i < btns.size(); i++)
            {
                JSONObject btnDescr = btns.get(i).isObject();
                ResizableButton pbi = ButtonFactory.getInstance().createPushButton(btnDescr, contextMenu);
                buttons.add(pbi);
            }
        }
        catch (Throwable th)
        {
            // A parsing error is shown as a browser alert and the constructor still returns
            // normally, so buttons may hold only the buttons created before the failure.
            Window.alert(th.getMessage());
        }
    }
    
    
    public void activate()
    {
        if (buttons == null)
            return;
        
        for (int i = 0; i < buttons.size(); i++)
        {
            ResizableButton rb = buttons.get(i);
            // Only visible buttons are added here, while disable removes every button in the list.
            if (rb.visible)
                panel.add(rb.btn);
        }
    }
    
    
    public void disable()
    {
        if (buttons == null)
            return;
        
        for (int i = 0; i < buttons.size(); i++)
            panel.remove(buttons.get(i).btn);
    }
    
    
    public void updatePositions(double sectionFrom, double sectionTo, double avgSectionSize)
    {
        if (buttons == null)
            return;
        
        int panelWidth = panel.getPanelWidth();
        int panelHeight = panel.getPanelHeight();
        int innerRadius = panel.getInnerRadius();
        int outerRadius = panel.getOuterRadius();
        int yOffset = panel.getYOffset();
        
        //calculate current size depending on current rotation of slider
        double avgAngle = sectionFrom + (sectionTo - sectionFrom) * 0.5;
        // Brings the middle angle into the range 0 to 2π. The single added turn covers values down
        // to -2π.
        if (avgAngle < 0)
            avgAngle += 2 * Math.PI;
        avgAngle = avgAngle % (2 * Math.PI);

        double avgWeight;
        // The weight rises from 0 at angle 0 to 1 at π and falls back to 0 at 2π. Button size
        // therefore follows the ring thickness, which differs by twice yOffset between those two
        // directions. Example: inner 50, outer 150 and yOffset 20 give thickness 120 and size 42
        // at angle 0, and thickness 80 and size 28 at π.
        if (avgAngle > Math.PI)
        {
            avgWeight = (2 * Math.PI - avgAngle) / Math.PI;
        }
        else
        {
            avgWeight = avgAngle / Math.PI;
        }

        double avgThickness = (outerRadius - innerRadius + yOffset) * (1 - avgWeight)
                + (outerRadius - innerRadius - yOffset) * avgWeight;

        int currentSize = (int) (avgThickness * 0.35);
        
        //position now the buttons using the new size
        int i = 0;
        // i counts the visible buttons placed so far and picks the slot. Hidden buttons still
        // compute an angle but take no slot. Slots 0 to 2 sit at 20, 50 and 80 percent of the
        // range, and slots 3 to 7 at 10 to 90 percent. A ninth visible button keeps angle 0.
        for (int j = 0; j < buttons.size(); j++)
        {
            double angle = 0;
            // relative position within the section for each visible button
            switch (i)
            {
            case 0:
                angle = sectionFrom + (sectionTo - sectionFrom) * 0.2;
                break;
            case 1:
                angle = sectionFrom + (sectionTo - sectionFrom) * 0.5;
                break;
            case 2:
                angle = sectionFrom + (sectionTo - sectionFrom) * 0.8;
                break;
            case 3:
                angle = sectionFrom + (sectionTo - sectionFrom) * 0.1;
                break;
            case 4:
                angle = sectionFrom + (sectionTo - sectionFrom) * 0.3;
                break;
            case 5:
                angle = sectionFrom + (sectionTo - sectionFrom) * 0.5;
                break;
            case 6:
                angle = sectionFrom + (sectionTo - sectionFrom) * 0.7;
                break;
            case 7:
                angle = sectionFrom + (sectionTo - sectionFrom) * 0.9;
                break;
            }

            if (angle < 0)
                angle += 2 * Math.PI;
            angle = angle % (2 * Math.PI);

            // Adding π/2 makes angle 0 point straight down from the centre on screen. The inner
            // point lies on a circle whose centre is yOffset above the panel centre, and the outer
            // point lies on a circle around the panel centre.
            double xf = innerRadius * Math.cos(angle + 0.5 * Math.PI) + panelWidth / 2;
            double yf = innerRadius * Math.sin(angle + 0.5 * Math.PI) + panelHeight / 2 - yOffset;

            double xt = outerRadius * Math.cos(angle + 0.5 * Math.PI) + panelWidth / 2;
            double yt = outerRadius * Math.sin(angle + 0.5 * Math.PI) + panelHeight / 2;

            // the first three buttons sit nearer the inner radius, the rest nearer the outer one
            double weight = 0;
            // Example: angle 0, a 400 by 400 panel, inner 50, outer 150 and yOffset 20 give inner
            // point (200, 230) and outer point (200, 350). Weight 0.3 then puts the button centre
            // at (200, 266).
            if (i < 3)
                weight = 0.3;
            else
                weight = 0.7;

            double x = xf + (xt - xf) * weight;
            double y = yf + (yt - yf) * weight;

            // Indexed with j, the button index; i only selects the slot.
            ResizableButton button = buttons.get(j);
            if (button.visible)
            {
                button.resize(currentSize, currentSize);
                // The panel takes the top-left corner, so half the size is subtracted to centre
                // the button on the computed point.
                panel.setWidgetPosition(button.btn, (int) x - currentSize / 2, (int) y - currentSize / 2);
                i++;
            }
        }
        
    }
    
    
    public boolean updateProperties(JSONObject info)
    {
        if(buttons == null)
            return false;
        
        boolean reLayout = false;
        for (int i = 0, n = buttons.size(); i < n; ++i)
        {
            ResizableButton rb = buttons.get(i);
            // The non-short-circuit OR makes every button update, even after an earlier button has
            // already asked for a re-layout.
            reLayout |= rb.updateProperties(info);
        }
        return reLayout;
    }
}
