/*
 * Toggles quadrant overview markups for every display set linked to this renderer's image
 * translation. single() reads the renderer's trafo stack, and it stops quietly unless the
 * "img.trans" view is the mammo variant with a linker. It then gathers the linked display sets and
 * this display set's own trafo stacks. If the current display set has no quadrant markup yet, one
 * is created for each linked set. Otherwise the existing markups are removed, so repeated calls
 * switch the overlay on and off.
 */
package com.dalvelia.med.mammo.interaction.quadrant;

import com.dalvelia.event.EventManager;
import com.dalvelia.med.mammo.interaction.quadrant.internal.QuadrantUtils;
import com.dalvelia.med.mammo.markup.quadrant.QuadrantMarkup;
import com.dalvelia.med.mammo.trafo.trans.ImageSpaceTranslationMammo;
import com.dalvelia.med.mammo.trafo.trans.TrafoLinker;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuadrantHandler extends InteractionHandler {

    protected static final int eventQuadrant = EventManager.getEventId("quadrant");

    protected IDownstream ren;

    public QuadrantHandler(IDownstream ren) {
        this.ren = ren;
    }

    public IInteractionHandler.Update single(int xCoord, int yCoord, int xTicks, int yTicks, int zTicks) {

        // The renderer must also implement ITrafoStackProvider; the cast throws a
        // ClassCastException otherwise.
        ITrafoStackProvider tProv = (ITrafoStackProvider) ren;
        TrafoStack tStack = tProv.getTrafoStack();
        ImageSpaceTranslation imgTrans = (ImageSpaceTranslation) tStack.createTrafoView("img.trans");
        if (imgTrans == null) {
            return Update.None;
        }

        if (!(imgTrans instanceof ImageSpaceTranslationMammo)) {
            return Update.None;
        }

        ImageSpaceTranslationMammo mammoTrans = (ImageSpaceTranslationMammo) imgTrans;

        TrafoLinker linker = mammoTrans.getLinker();
        if (linker == null) {
            return Update.None;
        }

        List<TrafoLinker.DsLinks> links = linker.getLinks();

        TrafoLinker.DsLinks myDsLinks = null;
        // Maps each linked display set number to the trafo stack of its first link. Entries with
        // no links are skipped, and a repeated number keeps the stack of its last entry.
        Map<Integer, TrafoStack> dsNrs = new HashMap<Integer, TrafoStack>();
        for (int i = 0; i < links.size(); i++) {
            TrafoLinker.DsLinks dsLinks = links.get(i);
            if (dsLinks.links.isEmpty()) {
                continue;
            }
            // If several entries share this renderer's display set number, the last one becomes
            // myDsLinks.
            if (dsLinks.dsNr == ren.getDisplaySetNr()) {
                myDsLinks = dsLinks;
            }
            dsNrs.put(dsLinks.dsNr, dsLinks.links.get(0).tStack);
        }

        // Holds the trafo stack of every link of the current display set, in link order, for the
        // shared quadrant state built by addMarkups.
        List<TrafoStack> tStacks = new ArrayList<TrafoStack>(myDsLinks.links.size());
        List<TrafoLinker.Link> myLinks = myDsLinks.links;
        for (int i = 0; i < myLinks.size(); i++) {
            tStacks.add(myLinks.get(i).tStack);
        }

        QuadrantMarkup qm = QuadrantUtils.queryMarkup(ren.getChannel(), ren.getDisplaySetNr());

        // The presence of a markup on the current display set alone decides between adding and
        // removing, for all linked sets at once.
        if (qm == null) {
            QuadrantUtils.addMarkups(ren.getChannel(), dsNrs, tStacks);
        } else {
            QuadrantUtils.removeMarkups(ren.getChannel(), dsNrs, qm.getCommon());
        }

        // Every path returns None, so the return value never asks for a renderer update.
        return Update.None;
    }
}
