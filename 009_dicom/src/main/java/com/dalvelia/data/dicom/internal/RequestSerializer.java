/*
 * Splits incoming request keys between those to run at once and those queued until delayed() is
 * called. Both methods are synchronized, so concurrent callers share one consistent state.
 */
package com.dalvelia.data.dicom.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RequestSerializer
{
    protected Set<String>       performed;

    protected List<String>      pending;

    /**
     * Returns the requests that may be performed now. While requests are ongoing,
     * requests that were not performed yet are queued as pending instead.
     */
    public synchronized Iterable<String> check(Iterable<String> requests)
    {
        // The first call marks all requests as performed and returns them unchanged; the pending
        // list it creates makes later new requests queue until delayed() hands them over.
        if      (performed            == null)
        {
            performed                  = new HashSet<String>();

            Iterator<String> itr = requests.iterator();
            while (itr.hasNext()) performed.add(itr.next());

            if      (pending          == null)
                pending                = new ArrayList<String>();

            return                     requests;
        }
        else
        {
            List<String> reqs          = new ArrayList<String>();

            Iterator<String> itr = requests.iterator();
            while (itr.hasNext())
            {
                String req             = itr.next();

                if (performed.contains(req)) continue;

                // A null pending list means no batch is outstanding, so the request is returned
                // directly and a new list is opened. For example, after check([a,b]), check([b,c])
                // queues c, delayed() yields [c], and check([c]) then returns [c].
                if      (pending      == null) reqs.add(req);
                else                           pending.add(req);
            }

            if (! reqs.isEmpty() && pending == null) pending = new ArrayList<String>();

            return reqs;
        }
    }

    /**
     * @return the requests that were queued as pending; the queue is cleared
     */
    public synchronized Iterable<String> delayed(Iterable<String> requests)
    {
        if      (pending              != null)
        {
            Iterable<String> ret       = pending;
            pending                    = null;
            return ret;
        }
        else
            return Collections.emptyList();
    }
}
