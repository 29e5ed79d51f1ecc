/*
 * Remembers which studies and whole series a RequestedAppEntity fully requested, so that single
 * items can be tested against them later; the sets only grow.
 */
package com.dalvelia.data.dicom.internal;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.request.RequestedLeaf;
import com.dalvelia.data.dicom.internal.request.RequestedStudy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CompletionCheck
{
    protected Set<String>                       styCompl = new HashSet<String>();
    protected Set<String>                       serCompl = new HashSet<String>();

    /**
     * Any item given with an instance UID counts as complete. Otherwise its study must be recorded
     * as complete, or its series UID must be non-null and recorded.
     */
    public boolean isComplete(String styUid, String serUid, String insUid)
    {
        // Instanz ausgeschlossen ...

        if (insUid != null) return true;

        // eine komplette Studie

        if (styCompl.contains(styUid)) return true;

        // wieder eine Serie - und hier ist sie enthalten

        if (serUid == null) return false;
        if (serCompl.contains(serUid)) return true;

        return false;
    }

    public void setCompleted(RequestedAppEntity rea)
    {
        for (Iterator<RequestedStudy> styItr = rea.studiesToLoad(); styItr.hasNext(); )
        {
            RequestedStudy sty     = styItr.next();

            // A leaf without a series UID marks its whole study, a leaf with a series but no
            // instance UID marks that series, and instance leaves mark nothing.
            for (Iterator<RequestedLeaf> leafItr = sty.leafs(); leafItr.hasNext(); )
            {
                RequestedLeaf           leaf    = leafItr.next();

                // a study is completed

                if      (leaf.getSeriesInstanceUid() == null)
                    styCompl.add(sty.getStudyInstanceUid());

                // ok, now we are on serie level

                else if (leaf.getInstanceUid() == null)
                    serCompl.add(leaf.getSeriesInstanceUid());
            }
        }
    }
}
