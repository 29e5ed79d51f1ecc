/*
 * Hit test and action for rotating a section disc. A point counts when it lies outside the inner
 * circle and inside the outer one, and the action is the factory's rotatedisc action bound to the
 * disc.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuPanel;
import com.dalvelia.web.app.host.client.ovl.contextmenu.action.ActionFactory;
import com.dalvelia.web.lib.shared.client.action.IAction;

public class SectionDiscInteraction extends DiscInteraction
{
    protected int innerCenterX; //for inner radius
    protected int innerCenterY;
    protected int innerRadius; //for inner radius
    protected int outerCenterX; //for outer radius
    protected int outerCenterY;
    protected int outerRadius; //for outer radius
    protected IAction rotateAction;

    /**
     * Sets the rotation configuration for a section disc
     */
    public SectionDiscInteraction(SectionDisc sectionDisc)
    {
        super(sectionDisc);
        
        final ContextMenuPanel panel = sectionDisc.getWidget();
        
        // Centres and radii are read once from the panel here, and isInside uses these copies. The
        // inner circle's centre sits yOffset above the panel centre, matching the layout in
        // Section.
        innerCenterX = panel.getPanelWidth()/2;
        innerCenterY = panel.getPanelHeight()/2 - panel.getYOffset();
        innerRadius = panel.getInnerRadius();
        
        outerCenterX = panel.getPanelWidth()/2;
        outerCenterY = panel.getPanelHeight()/2;
        outerRadius = panel.getOuterRadius();
        
        if (rotateAction == null)
            rotateAction = ActionFactory.getInstance().createAction("rotatedisc", sectionDisc);
    }

    
    @Override
    public boolean isInside(int x, int y)
    {
        int xD = x - innerCenterX;
        int yD = y - innerCenterY;
        // Squared distances avoid a square root. A point exactly on either circle counts as
        // inside.
        if (xD * xD + yD * yD < innerRadius * innerRadius)
            return false;
        
        xD = x - outerCenterX;
        yD = y - outerCenterY;
        if (xD * xD + yD * yD > outerRadius * outerRadius)
            return false;
        
        return true;
    }


    @Override
    public IAction getAction()
    {
        return rotateAction;
    }
}
