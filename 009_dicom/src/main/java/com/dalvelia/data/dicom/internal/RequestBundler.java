/*
 * Groups consecutive instance UIDs that share a study and series into RequestBundles. A bundle is
 * returned when that pair changes or when a null study UID flushes the open group.
 */
package com.dalvelia.data.dicom.internal;

import java.util.ArrayList;
import java.util.List;

public class RequestBundler
{
    protected String            styUidCurrent,
                                serUidCurrent;

    protected List<String>      insSameSer           = new ArrayList<String>();

    public RequestBundle bundleRequests(String styUid, String serUid, String insUid)
    {
        if (styUid == null)
        {
            if (insSameSer.isEmpty()) return null;

            RequestBundle
            ret = new RequestBundle(styUidCurrent, serUidCurrent, insSameSer.toArray(new String[0]));

            styUidCurrent = null;
            serUidCurrent = null;
            insSameSer.clear();

            return ret;
        }

        if      (   styUidCurrent == null)
        {
            styUidCurrent = styUid;
            serUidCurrent = serUid;
            insSameSer.add(insUid);
            return null;
        }
        // A change of pair closes the open group. For example, after (A,S1,i1) and (A,S1,i2), the
        // call (A,S2,i3) returns A/S1 with [i1, i2] and starts a new group. The series UID that
        // opens a group must not be null, since equals is called on it.
        if      ( ! (styUidCurrent.equals(styUid) && serUidCurrent.equals(serUid)))
        {
            RequestBundle
            ret = new RequestBundle(styUidCurrent, serUidCurrent, insSameSer.toArray(new String[0]));

            styUidCurrent = styUid;
            serUidCurrent = serUid;
            insSameSer.clear();
            insSameSer.add(insUid);

            return ret;
        }
        insSameSer.add(insUid);
        return null;		
    }
};
