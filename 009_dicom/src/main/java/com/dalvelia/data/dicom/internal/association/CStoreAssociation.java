/*
 * Sends instances with C-STORE as SCU. Callers first register SOP class and transfer syntax pairs
 * with addTransferCapability, then call init to build the local AE, then connect, then cstore. For
 * each instance, cstore checks that its class was accepted and picks a transfer syntax, then
 * streams the data through DcmDataWriter. Unsupported instances are reported as messages, while a
 * failed send stops the loop with DataLoadingException.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.dicom.internal.storing.DcmDataWriter;
import com.dalvelia.data.dicom.internal.storing.DcmInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.UID;
import org.dcm4che2.data.UIDDictionary;
import org.dcm4che2.net.TransferCapability;

public class CStoreAssociation extends DicomAssociation {

    /**
     * Maps each SOP class UID to its offered transfer syntaxes; each set also holds Implicit VR
     * Little Endian, and HashMap leaves the order of classes unspecified.
     */
    private final Map<String, Set<String>> as2ts = new HashMap<String, Set<String>>();

    @Override
    public TransferCapability[] getTransferCapabilities() {
        int off = 0;
        // With off at 0, the array has exactly one capability per registered SOP class.
        TransferCapability[] tc = new TransferCapability[off + as2ts.size()];
        Iterator<Map.Entry<String, Set<String>>> iter = as2ts.entrySet().iterator();
        for (int i = off; i < tc.length; i++) {
            Map.Entry<String, Set<String>> e = iter.next();
            String cuid = e.getKey();
            Set<String> ts = e.getValue();
            tc[i] = new TransferCapability(cuid, ts.toArray(new String[ts.size()]),
                    "SCU");
        }
        return tc;
    }

    /**
     * The set drops duplicates: adding (CT, JPEG) twice yields one CT entry offering Implicit VR
     * Little Endian and JPEG.
     */
    public void addTransferCapability(String cuid, String tsuid) {
        Set<String> ts = as2ts.get(cuid);
        if (ts == null) {
            ts = new HashSet<String>();
            ts.add(UID.ImplicitVRLittleEndian);
            as2ts.put(cuid, ts);
        }
        ts.add(tsuid);
    }

    public void init() {
        // The capability array is built once inside initLocaleAE, so every addTransferCapability
        // call must come before init.
        initLocaleAE();
    }

    /**
     * Stores the given instances.
     *
     * @param infos the instances to store
     * @return messages for the instances that could not be sent, or null
     */
    public List<String> cstore(List<DcmInfo> infos) {
        List<String> incomplete = null;
        for (int i = 0; i < infos.size(); i++) {
            DcmInfo info = infos.get(i);

            // Null when the remote side did not accept this instance's SOP class.
            TransferCapability tc = assoc.getTransferCapabilityAsSCU(info.clsUid);
            if (tc == null) {
                if (incomplete == null) {
                    incomplete = new ArrayList<String>();
                }
                incomplete.add(info.insUid + ": SOPClass "
                        + UIDDictionary.getDictionary().prompt(info.clsUid)
                        + " not supported.");
            } else {
                String tsuid = selectTransferSyntax(tc.getTransferSyntax(), info.tsuid);
                if (tsuid == null) {
                    if (incomplete == null) {
                        incomplete = new ArrayList<String>();
                    }
                    incomplete.add(info.insUid + ": Transfersyntax "
                            + UIDDictionary.getDictionary().prompt(info.tsuid)
                            + " not supported for SOPClass"
                            + UIDDictionary.getDictionary().prompt(info.clsUid)
                            + ".");
                } else {
                    try {
                        assoc.cstore(info.clsUid, info.insUid, 0, new DcmDataWriter(
                                info), tsuid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The first send failure ends the loop, so later instances in the list are
                        // not sent.
                        throw new DataLoadingException(null, "DICOM C-Store failed",
                                "Reason: " + e.getMessage(), null);
                    }
                }
            }
        }

        // Null rather than an empty list when every instance was accepted.
        return incomplete;
    }

    /**
     * Preference orders: the instance's own uncompressed syntax first, then the other two
     * uncompressed syntaxes.
     */
    private static final String[] IVLE_TS = {
            UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian,
            UID.ExplicitVRBigEndian};

    private static final String[] EVLE_TS = {
            UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian,
            UID.ExplicitVRBigEndian};

    private static final String[] EVBE_TS = {
            UID.ExplicitVRBigEndian, UID.ExplicitVRLittleEndian,
            UID.ImplicitVRLittleEndian};

    /**
     * Example: an Explicit VR Little Endian instance where only Implicit VR Little Endian was
     * accepted checks EVLE_TS and returns Implicit; any other syntax needs an exact match or gives
     * null.
     */
    private String selectTransferSyntax(String[] available, String tsuid) {
        if (tsuid.equals(UID.ImplicitVRLittleEndian)) {
            return selectTransferSyntax(available, IVLE_TS);
        }
        if (tsuid.equals(UID.ExplicitVRLittleEndian)) {
            return selectTransferSyntax(available, EVLE_TS);
        }
        if (tsuid.equals(UID.ExplicitVRBigEndian)) {
            return selectTransferSyntax(available, EVBE_TS);
        }
        for (int j = 0; j < available.length; j++) {
            if (available[j].equals(tsuid)) {
                return tsuid;
            }
        }

        return null;
    }

    private String selectTransferSyntax(String[] available, String[] tsuids) {
        // The outer loop runs over the preference list, so preference order wins over the order in
        // available.
        for (int i = 0; i < tsuids.length; i++) {
            for (int j = 0; j < available.length; j++) {
                if (available[j].equals(tsuids[i])) {
                    return available[j];
                }
            }

        }

        return null;
    }
}
