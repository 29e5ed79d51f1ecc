/*
 * Iframe-based disc that also places extra buttons around its ring. The constructor sorts button
 * descriptions by their loc value into side and top lists, and activate positions those buttons on
 * a circle just outside the outer radius. Activation and disabling pair the superclass steps with
 * registering or unregistering the ring hit-test interaction and with adding or removing these
 * buttons.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ButtonFactory;

import java.util.ArrayList;
import java.util.List;

public class TFDisc extends IFrameDisc
{
    protected TFDiscInteraction tfInteraction;
    
    protected List<Widget> sideButtons = 
            new ArrayList<Widget>();
    protected List<Widget> topButtons = 
            new ArrayList<Widget>();

    
    public TFDisc(JSONObject sectionDescr, ContextMenuOverlay contextMenu, int dsNr)
    {
        super(sectionDescr, contextMenu, dsNr);
        
        try
        {
            // Failures from here on, including the interaction setup, are reported only through
            // the alert in the catch block.
            tfInteraction = new TFDiscInteraction(this, iFrame);

            JSONValue val = sectionDescr.get("btns");
            if (val == null) // it can't be there is no button?!?
                return;

            JSONArray btns = val.isArray();
            
            for (int i = 0; i < btns.size(); i++)
            {
                JSONObject btnDescr = btns.get(i).isObject();
                
                JSONValue valLoc = btnDescr.get("loc");
                String strLoc = valLoc != null? valLoc.isString().stringValue(): null;
                
                // Buttons with loc disc are skipped. Side and top buttons are built at the static
                // button size, and only their widgets are kept. A missing or other loc value adds
                // nothing.
                if (valLoc != null && "disc".equals(strLoc))
                    continue;
                else if (valLoc != null && "side".equals(strLoc))
                    sideButtons.add(ButtonFactory.getInstance().createPushButton(
                            btnDescr, contextMenu, getStaticButtonSize(contextMenu.getWidget())).btn);
                else if (valLoc != null && "top".equals(strLoc))
                    topButtons.add(ButtonFactory.getInstance().createPushButton(
                            btnDescr, contextMenu, getStaticButtonSize(contextMenu.getWidget())).btn);
            }
        }
        catch (Throwable th)
        {
            Window.alert(th.getMessage());
        }
    }
    
    
    @Override
    public void activate()
    {
        super.activate();
        interactionHandler.register(tfInteraction);
        
        int s = getStaticButtonSize(panel);
        
        //calculate the angle of the offset from the center
        double angle = Math.PI / 14;
        
        //Add and place the sideButtons
        for (int i = 0; i < sideButtons.size(); i++)
        {
            //calculate the position using the outerRadius and the buttonsize as well as the angle 
            Widget w = sideButtons.get(i);
            // Each side button sits on a circle whose radius is the outer radius plus half a
            // button plus 2 pixels, just clear of the ring. The first sits at 0.2π and each next
            // one π/14 further, so with screen y pointing down they run from the lower right.
            // Example: outer 150 and size 40 give radius 172, so the first centre lies about (139,
            // 101) from the panel centre, and its top-left corner 20 pixels up and left of that.
            int x = (int) ((panel.getOuterRadius() + s / 2 + 2) * Math.cos(i * angle + 0.2 * Math.PI)
                    + panel.getPanelWidth() / 2);
            int y = (int) ((panel.getOuterRadius() + s / 2 + 2) * Math.sin(i * angle + 0.2 * Math.PI)
                    + panel.getPanelHeight() / 2);
            panel.add(w, x - s / 2, y - s / 2);
        }
        
        //Add and place the topButtons
        for (int i = 0; i < topButtons.size(); i++)
        {
            //calculate the position using the outerRadius and the buttonsize as well as the angle 
            Widget w = topButtons.get(i);
            // Negating the radius mirrors the same positions through the centre, so top buttons
            // run from the upper left. The first one's centre lies about (-139, -101) from the
            // panel centre.
            int x = (int) (-(panel.getOuterRadius() + s / 2 + 2) * Math.cos(i * angle + 0.2 * Math.PI)
                    + panel.getPanelWidth() / 2);
            int y = (int) (-(panel.getOuterRadius() + s / 2 + 2) * Math.sin(i * angle + 0.2 * Math.PI)
                    + panel.getPanelHeight() / 2);
            panel.add(w, x - s / 2, y - s / 2);
        }
    }
    
    
    @Override
    public void disable()
    {
        super.disable();
        interactionHandler.unregister();
        
        //remove the side and top buttons
        for (int i = 0; i < sideButtons.size(); i++)
            panel.remove(sideButtons.get(i));
        for (int i = 0; i < topButtons.size(); i++)
            panel.remove(topButtons.get(i));
    }
}
