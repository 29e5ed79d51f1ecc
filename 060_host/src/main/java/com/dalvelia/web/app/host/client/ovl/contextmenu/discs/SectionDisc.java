/*
 * Rotating ring of sections. The constructor turns the JSON section list into per-section angular
 * adjustments and Section objects, and updateRotPos spreads the sections around the circle for a
 * fractional rotation position. The rotation interaction calls back through IRotatableWidget,
 * whose getters give the panel centre, the current position and the number of sections as the
 * rotation period. Activation adds the sections' buttons, registers the interaction and lays the
 * ring out at the stored position. While active, a property change that affects layout runs
 * disable and then activate.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.lib.shared.client.action.IRotatableWidget;

import java.util.ArrayList;
import java.util.List;

public class SectionDisc extends Disc implements IRotatableWidget
{
    protected SectionDiscInteraction secInteraction;
    
    protected double[] sectionFrom;
    protected double[] sectionTo;
    
    
    protected List<Section> sections = new ArrayList<Section>();
    
    // This symbolizes where the current position is of the disc
    protected static double currentSection = 0;

    protected int xPos = 0;
    protected int yPos = 0;
    
    protected boolean active = false;
    
    
    public SectionDisc(JSONObject ovlDescr, ContextMenuOverlay ovl, int xPos, int yPos)
    {
        super(ovlDescr.get("discinfo"), ovl);
        this.xPos = xPos;
        this.yPos = yPos;
        
        secInteraction = new SectionDiscInteraction(this);
        
        JSONArray sectionsDesc = ovlDescr.get("sections").isArray();
        final int numberOfSections = sectionsDesc.size();

        double[] sectionOffset = new double[numberOfSections];
        final int half = numberOfSections / 2;
        // Offsets are symmetric and shrink toward the middle index, and indices 0 and half stay 0.
        // For 6 sections half is 3, which gives offsets 0, 2π/9, π/9, 0, -π/9 and -2π/9.
        for (int i = 1; i < half; i++)
        {
            sectionOffset[i] = 1 * Math.PI / 3 * (1 - ((double) i / (double) half));
            sectionOffset[numberOfSections - i] = -1 * Math.PI / 3
                        * (1 - ((double) i / (double) half));
        }
        
        sectionFrom = new double[numberOfSections];
        sectionTo = new double[numberOfSections];
        
        for (int i = 0; i < numberOfSections; i++)
        {
            final int nextIdx = (i + 1) % numberOfSections;
            final int befoIdx = (i + numberOfSections - 1) % numberOfSections;
            // sectionFrom is the midpoint between a section's offset and the next one's, wrapping
            // at the end. With the six offsets above, section 1 gets 2π/9 + (π/9 - 2π/9)/2 = π/6.
            // sectionTo is half the step back to the previous offset minus the offset itself,
            // which gives -π/9 for section 1.
            sectionFrom[i] = sectionOffset[i]
                    + (sectionOffset[nextIdx] - sectionOffset[i]) * 0.5;
            sectionTo[i] = (sectionOffset[i] - sectionOffset[befoIdx]) * 0.5
                    - sectionOffset[i];
        }
        
        try
        {
            for (int i = 0; i < numberOfSections; i++)
            {
                // A null entry still yields a Section without buttons, which keeps section indices
                // in line with the offset arrays.
                JSONObject sectionDescr = sectionsDesc.get(i) != null ? sectionsDesc.get(i).isObject() : null;
                Section section = new Section(sectionDescr, contextMenu);
                sections.add(section);
            }
        }
        catch (Throwable th)
        {
            // On a parsing error the alert is shown and construction finishes, possibly with fewer
            // sections than the offset arrays hold.
            Window.alert(th.getMessage());
        }
    }
    
    
    @Override
    public void activate()
    {
        active = true;
        super.activate();
        
        for (int i = 0; i < sections.size(); i++)
            sections.get(i).activate();
        
        interactionHandler.register(secInteraction);
        // Re-applies the stored rotation so that the freshly added buttons get positions.
        updateRotPos(currentSection);
    }
    
    
    @Override
    public void resize(AbsolutePanel parent, int width, int height)
    {
        super.resize(parent, width, height);
        panel.setSize(panel.getPanelWidth() + "px", panel.getPanelHeight() + "px");
        updateRotPos(currentSection);
    }
    
    
    @Override
    public void disable()
    {
        super.disable();

        for (int i = 0; i < sections.size(); i++)
            sections.get(i).disable();
        interactionHandler.unregister();
        active = false;
    }
    
    
    @Override
    public void updateProperties(JSONObject info)
    {
        if (sections == null)
            return;
        
        boolean reLayout = false;
        for (int i = 0, n = sections.size(); i < n; ++i)
            reLayout |= sections.get(i).updateProperties(info);
        
        // Only a layout-relevant change on an active disc re-runs disable and activate. That
        // removes all buttons and re-adds the visible ones at the current rotation.
        if (active && reLayout)
        {
            disable();
            activate();
        }
    }

    
    /**
     * Multiple of the section count that is added to the requested position. It is kept per
     * instance, adjusted only as far as needed, and carried over between calls.
     */
    private int corrPosPosition = 0;
    
    public void updateRotPos(final double positionSection)
    {
        currentSection = positionSection;
        
        //The number of sections
        int numberOfSections = sections.size();

        double angleStep = 2d * Math.PI / (double) numberOfSections;
        
        double positionSectionOffSet = positionSection;
        
        // Brings position plus correction into the range 0 to the section count, both ends
        // included. Example: with 6 sections, position -1.5 raises the correction to 6, which
        // gives 4.5.
        while (positionSectionOffSet + corrPosPosition < 0)
            corrPosPosition += numberOfSections;
        while (positionSectionOffSet + corrPosPosition > sections.size())
            corrPosPosition -= numberOfSections;
        
        positionSectionOffSet += corrPosPosition;
        
        
        for (int i = 0; i < numberOfSections; i++)
        {
            // Each section blends the from and to adjustments of the two table entries its
            // fractional position lies between. With 4.5, section 0 blends entries 4 and 5 at
            // alpha 0.5. Section 2 blends entries 0 and 1, since 6.5 wraps to index 0 with alpha
            // 0.5.
            double individualSection = positionSectionOffSet + i;
            int offIndexFrom = (int) (individualSection) % numberOfSections;
            int offIndexTo = ((int) (individualSection) + 1) % numberOfSections;
            double alpha = (individualSection % numberOfSections)
                    - offIndexFrom;
            double sectionFromAlpha = (1.0 - alpha) * sectionFrom[offIndexFrom]
                    + alpha * sectionFrom[offIndexTo];
            double sectionToAlpha = (1.0 - alpha) * sectionTo[offIndexFrom]
                    + alpha * sectionTo[offIndexTo];
            // The section range is centred on its position times the angle step and widened by
            // half a step plus the blended adjustments. The step is also passed on as the average
            // size.
            sections.get(i).updatePositions(
                    individualSection * angleStep + (sectionFromAlpha + angleStep
                    * 0.5), individualSection * angleStep
                    - (sectionToAlpha + angleStep * 0.5), angleStep);
        }
    }
    
    
    public int getXPos()
    {
        return xPos;
    }


    public int getYPos()
    {
        return yPos;
    }


    public int getRotCenterX()
    {
        return getWidget().getPanelWidth() / 2;
    }


    public int getRotCenterY()
    {
        return getWidget().getPanelHeight() / 2;
    }


    public double getRotPos()
    {
        return currentSection;
    }


    /**
     * Rotation period: one full turn corresponds to the number of sections.
     */
    public int getRotIntervall()
    {
        return sections.size();
    }


    public void rotFinished()
    {
    }
}
