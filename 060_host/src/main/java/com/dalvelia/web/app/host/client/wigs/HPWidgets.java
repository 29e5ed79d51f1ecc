/*
 * Helpers for matching a live widget tree to a serialized widget tree by uid. createExisting
 * indexes the live IHPWidgets, createReplace collects every uid in the serialized tree,
 * getExisting finds the live widget for a serialized node, and removeObsoletes drops container
 * children that are no longer wanted.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.shared.SerializedWidget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HPWidgets {

    public static Map<String, IHPWidget> createExisting(Widget wig) {
        Map<String, IHPWidget> hpWigs = new HashMap<String, IHPWidget>();

        rekCollect(wig, hpWigs);

        return hpWigs;
    }

    private static void rekCollect(Widget wig, Map<String, IHPWidget> hpWigs) {
        if (wig == null) {
            return;
        }

        // The walk goes down only through IHPWidget or RootPanel nodes. Any other container ends
        // it, so IHPWidgets nested beneath one are not collected. With duplicate uids, the last
        // one visited replaces earlier entries.
        if (wig instanceof IHPWidget || wig instanceof RootPanel) {

            if (wig instanceof IHPWidget) {
                IHPWidget hpWig = (IHPWidget) wig;
                hpWigs.put(hpWig.getWigUid(), hpWig);
            }

            if (wig instanceof HasWidgets) {
                // IWig containers are walked through iteratorWig. For an ExtensionPanel this
                // yields the frame's wigs rather than the frame itself.
                Iterator<Widget> itr = (wig instanceof IWig) ? ((IWig) wig).iteratorWig() : ((HasWidgets) wig).iterator();
                while (itr.hasNext()) {
                    rekCollect(itr.next(), hpWigs);
                }
            }

        }

    }

    public static Set<String> createReplace(SerializedWidget s) {
        Set<String> replacements = new HashSet<String>();

        rekCollect(s, replacements);

        return replacements;
    }

    private static void rekCollect(SerializedWidget s, Set<String> repl) {

        if (s == null) {
            return;
        }

        // The root's uid is included along with all descendants. Each node's children list must
        // not be null.
        repl.add(s.getWigUid());

        for (int i = 0; i < s.children.size(); i++) {
            rekCollect(s.children.get(i), repl);
        }

    }

    public static IHPWidget getExisting(Map<String, IHPWidget> exists, SerializedWidget s) {
        if (exists == null) {
            return null;
        }

        // When the map is not null, s must not be null either.
        return exists.get(s.getWigUid());
    }

    /**
     * Keeps IHPWidgets whose uid is in valids and keeps IHPNoRemove widgets, and removes
     * everything else through the iterator. The IHPWidget test comes first, so a widget that is
     * both an IHPWidget and an IHPNoRemove, with a uid not in valids, is still removed. The
     * container's iterator must support remove.
     */
    public static void removeObsoletes(HasWidgets cont, SerializedWidget s, Set<String> valids) {

        Iterator<Widget> itr = (cont instanceof IWig) ? ((IWig) cont).iteratorWig() : cont.iterator();
        while (itr.hasNext()) {

            Widget w = itr.next();
            if (w instanceof IHPWidget) {
                String wigUid = ((IHPWidget) w).getWigUid();
                if (!valids.contains(wigUid)) {

                    itr.remove();
                }
            } else if (w instanceof IHPNoRemove) {
                // marked widgets are kept
            } else {
                itr.remove();
            }
        }
    }

}
