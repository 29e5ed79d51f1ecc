/*
 * Retrieves instances with C-MOVE as SCU. The remote side sends the data to the destination AET
 * from getDestAET rather than back over this association. The local AE comes from the DicomServer
 * singleton, so initLocaleAE does nothing here. Each request passes msgIds to a MoveRspHandler,
 * and disconnectLocaleAE unregisters a data handler on the server for every ID collected.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.hanresponse.BlockResponse;
import com.dalvelia.data.dicom.internal.hanresponse.IResponse;
import com.dalvelia.data.dicom.internal.hanresponse.MoveRspHandler;
import com.dalvelia.data.dicom.internal.server.DicomServer;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.TransferCapability;

public class CMoveAssociation extends CLoadAssociation {

    /**
     * Shared with every MoveRspHandler this association creates; disconnectLocaleAE reads it to
     * unregister handlers.
     */
    protected List<Integer> msgIds = new ArrayList<Integer>();

    public CMoveAssociation(String[] classUidsToLoad, String[] tsUids,
            IDataHandler dataDelegate) {
        super(classUidsToLoad, tsUids, dataDelegate);
    }

    @Override
    protected void initLocaleAE() {
        // the local AE is provided by the DicomServer, see getLocalAE()
    }

    @Override
    protected NetworkApplicationEntity getLocalAE() {
        return DicomServer.getInstance().getMoveAET();
    }

    @Override
    public boolean areOfferedTransferSyntaxesSupported() {
        // No SCP role is negotiated here, so no accepted class needs checking.
        return true;
    }

    @Override
    public TransferCapability[] getTransferCapabilities() {
        String[] pUids = getPresentationUids();
        // Both blocks are SCU entries: the move presentation UIDs use GetPresentationTS, then each
        // class to load uses getSopClassTS.
        TransferCapability[] transferCapability = new TransferCapability[pUids.length
                + classUidsToLoad.length];
        for (int i = 0; i < pUids.length; i++) {
            transferCapability[i] = AssocUtils
                    .createTraCapSCU(pUids[i], AssocUtils.GetPresentationTS);
        }
        for (int i = 0; i < classUidsToLoad.length; i++) {
            transferCapability[pUids.length + i] = AssocUtils
                    .createTraCapSCU(classUidsToLoad[i], getSopClassTS());
        }

        return transferCapability;
    }

    @Override
    protected String[] getPresentationUids() {
        return AssocUtils.MovePresentationUids;
    }

    @Override
    protected void cload(String cuid, int priority, DicomObject keys, String tsuid,
                         IResponse dimseResponse) throws Exception {

        // With a caller's response object the request returns once sent; without one, a
        // BlockResponse makes the call wait until the move finishes.
        if (dimseResponse != null) {
            MoveRspHandler mRes = new MoveRspHandler(dimseResponse,
                    this.getDestAET(), msgIds, dataDelegate);
            assoc.cmove(cuid, priority, keys, tsuid, getDestAET(), mRes);

        } else {
            BlockResponse bR = new BlockResponse();
            MoveRspHandler mRes = new MoveRspHandler(bR,
                    this.getDestAET(), msgIds, dataDelegate);

            assoc.cmove(cuid, priority, keys, tsuid, getDestAET(), mRes);

            // wait for completion
            bR.notifyReady();
            // Returns only after the BlockResponse reports completion, so the null-response path
            // of cload is synchronous.
            bR.waitCompletion();

        }

    }

    /**
     * Null by default; subclasses override it to name the destination AE for the moved instances.
     */
    protected String getDestAET() {
        return null;
    }

    @Override
    protected void disconnectLocaleAE() {
        // One unregister call per collected message ID, in the order they were added.
        for (int i = 0; i < msgIds.size(); i++) {
            DicomServer.getInstance().unregisterDataHandler(msgIds.get(i).intValue());
        }
    }

    @Override
    protected String getMethod() {
        return "c-move";
    }

}
