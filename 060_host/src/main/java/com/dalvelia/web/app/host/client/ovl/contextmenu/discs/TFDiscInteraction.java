/*
 * Ring hit test for iframe discs. A point counts when its distance from the panel centre lies
 * between the inner and outer radius. The action does nothing, and gaining or losing focus calls
 * the disc's cover or discover.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.user.client.ui.Frame;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuPanel;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.NoAction;
import com.dalvelia.web.lib.shared.client.action.IAction;

public class TFDiscInteraction extends DiscInteraction
{
    protected int centerX;
    protected int centerY;
    
    protected int innerRadius2; //for inner radius
    protected int outerRadius2; //for outer radius
    
    protected IAction action;
    
    
    public TFDiscInteraction(Disc disc, Frame frame)
    {
        super(disc);
        
        action = new NoAction();
        
        ContextMenuPanel contextMenuPanel = disc.getWidget();

        centerX = contextMenuPanel.getPanelWidth()/2;
        centerY = contextMenuPanel.getPanelHeight()/2;
        // Squared radii are computed once from the panel, so isInside compares squared distances
        // without a root, and both bounds are inclusive. These values stay as read here even if
        // the panel size changes later.
        innerRadius2 = contextMenuPanel.getInnerRadius() *
                contextMenuPanel.getInnerRadius();
        outerRadius2 = contextMenuPanel.getOuterRadius() *
                contextMenuPanel.getOuterRadius();
    }

    
    @Override
    public boolean isInside(int x, int y)
    {
        int xD = x - centerX;
        int yD = y - centerY;
        int r2 = xD * xD + yD * yD;
        if (r2 < innerRadius2)
            return false;
        
        if (r2 > outerRadius2)
            return false;
        
        return true;
    }


    @Override
    public IAction getAction()
    {
        return action;
    }
    
    
    /**
     * The cast requires the disc passed to the constructor to be an IFrameDisc, as TFDisc and
     * MSKDisc are.
     */
    @Override
    public void grabFocus()
    {
        ((IFrameDisc) disc).cover();
    }
    
    
    @Override
    public void releaseFocus()
    {
        ((IFrameDisc) disc).discover();
    }
}
