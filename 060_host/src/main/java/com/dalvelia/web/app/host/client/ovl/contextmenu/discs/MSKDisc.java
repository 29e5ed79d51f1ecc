/*
 * Adds a mask switch to an iframe-based disc. Overlay info decides whether the switch counts as
 * available, and a change makes the panel update its discs. The switch widget sits in a fixed
 * square panel that reports its availability through IDynamicSwitchButton. Activation and
 * disabling pair the superclass steps with registering and unregistering the ring hit-test
 * interaction.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuPanel;

public class MSKDisc extends IFrameDisc
{
    /**
     * Square holder sized to the static button size of the panel. It reports unavailable until
     * overlay info says that masks exist.
     */
    protected class SwitchWrapper extends AbsolutePanel implements IDynamicSwitchButton
    {
        protected Widget switchButton;
        protected boolean available = false;
        
        
        public SwitchWrapper(Widget switchButton, ContextMenuPanel panel)
        {
            this.switchButton = switchButton;
            add(switchButton, 0, 0);
            
            int s = getStaticButtonSize(panel);
            setSize(s + "px", s + "px");
        }


        @Override
        public boolean isAvailable()
        {
            return available;
        }


        public boolean setAvailable(boolean avail)
        {
            // XOR reports whether the value changed. Old false with new true gives true, and old
            // true with new true gives false.
            boolean changed = available ^ avail;
            available = avail;
            return changed;
        }
    }
    
    /**
     * Field initializers run after the superclass constructor returns, so iFrame, btnSwitch and
     * panel are read as that constructor left them.
     */
    protected TFDiscInteraction tfInteraction = new TFDiscInteraction(this, iFrame);
    protected SwitchWrapper sWrapper = new SwitchWrapper(btnSwitch, panel);
    
    
    public MSKDisc(JSONObject sectionDescr, ContextMenuOverlay contextMenu, int dsNr)
    {
        super(sectionDescr, contextMenu, dsNr, 0.35d, 0.3d, -10);
    }
    
    
    /**
     * This method checks if masks are currently available
     * @param info
     */
    @Override
    public void updateProperties(JSONObject info)
    {
        if (!info.containsKey("ovls"))
            return;
        
        JSONArray ovls = info.get("ovls").isArray();
        for (int i = 0; i < ovls.size(); i++)
        {
            JSONObject ovl = ovls.get(i).isObject();
            String type =  ovl.get("type").isString().stringValue();
            if ("markup.ctxt.msk".equals(type))
            {
                JSONObject content = ovl.get("content").isObject();
                boolean hasMasks = content.get("hasMasks").isBoolean().booleanValue();
                // The panel is asked to update its discs only when availability actually changes,
                // so repeated identical reports do nothing.
                if (sWrapper.setAvailable(hasMasks))
                    panel.updateDiscs();
            }
        }
    }
    
    
    @Override
    public Widget getSwitchButton()
    {
        return sWrapper;
    }
    
    
    @Override
    public void activate()
    {
        super.activate();
        interactionHandler.register(tfInteraction);
    }
    
    
    @Override
    public void disable()
    {
        super.disable();
        interactionHandler.unregister();
    }
}
