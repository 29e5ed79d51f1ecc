/*
 * Shared base for retrievals that load instances from a remote node. Subclasses supply the
 * presentation UIDs, the method name and the actual request. The constructor stores its arguments
 * before initLocaleAE, so overridden setup code can read them. The public cload picks a
 * capability, derives the query level from the UIDs given, builds the identifier and hands it to
 * the subclass. waitForCompletion then blocks on outstanding responses.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.hanresponse.IResponse;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.TransferCapability;

public abstract class CLoadAssociation extends DicomAssociation {

    protected String[] classUidsToLoad;
    protected String[] tsUids;
    protected IDataHandler dataDelegate;

    public CLoadAssociation(String[] classUidsToLoad, String[] tsUids,
            IDataHandler dataDelegate) {
        this.classUidsToLoad = classUidsToLoad;
        this.tsUids = tsUids;
        this.dataDelegate = dataDelegate;
        initLocaleAE();
    }

    protected abstract String[] getPresentationUids();

    public IDataHandler getDelegate() {
        return dataDelegate;
    }

    public String[] getSopClassTS() {
        return tsUids;
    }

    public abstract boolean areOfferedTransferSyntaxesSupported();

    public String[] getClassUidsToLoad() {
        return classUidsToLoad;
    }

    /**
     * Level rule: a null serUid gives STUDY and ignores insUid, serUid without insUid gives
     * SERIES, and both give IMAGE; for example (1.2, 1.2.3, null) sends a SERIES request with both
     * UIDs.
     */
    public void cload(String styUid, String serUid, String[] insUid, int priority,
            IResponse dimseDelegate) {

        TransferCapability tc = selectTransferCapability(assoc,
                getPresentationUids());
        if (tc == null) {
            // Always throws DataLoadingException, so a null tc never reaches getSopClass.
            noTransferCapability();
        }

        String cuid = tc.getSopClass();
        String tsuid = selectTransferSyntax(tc);

        String qrLevel = null;
        if (serUid == null) {
            qrLevel = "STUDY";
        } else if (insUid == null) {
            qrLevel = "SERIES";
        } else {
            qrLevel = "IMAGE";
        }

        DicomObject keys = new BasicDicomObject();
        keys.putString(Tag.QueryRetrieveLevel, VR.CS, qrLevel);
        keys.putString(Tag.StudyInstanceUID, VR.UI, styUid);
        if (serUid != null) {
            keys.putString(Tag.SeriesInstanceUID, VR.UI, serUid);
        }
        if (insUid != null) {
            // All instance UIDs go into one multi-valued SOPInstanceUID, so one request covers the
            // whole array.
            keys.putStrings(Tag.SOPInstanceUID, VR.UI, insUid);
        }

        try {
            cload(cuid, priority, keys, tsuid, dimseDelegate);

        } catch (Throwable th) {
            // Failures from the subclass request are printed and not passed to the caller.
            th.printStackTrace();
        }

    }

    /**
     * Lists each offered UID on its own line, indented by three spaces, as the detail text of the
     * thrown DataLoadingException.
     */
    protected void noTransferCapability() {
        String[] presentationUids = getPresentationUids();
        StringBuilder buf = new StringBuilder();
        buf.append("Offered Presentation Uids:\n");

        for (int i = 0; i < presentationUids.length; i++) {
            buf.append("   " + presentationUids[i] + "\n");
        }

        throw new DataLoadingException(null,
                "No transfer capability for " + getMethod(), buf.toString(), null);
    }

    protected abstract String getMethod();

    protected abstract void cload(String cuid, int priority, DicomObject keys,
            String tsuid, IResponse dimseResponse) throws Exception;

    public void waitForCompletion() {
        try {
            // Waits until the association has no outstanding DIMSE responses; any error is printed
            // and swallowed.
            assoc.waitForDimseRSP();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

}
