/*
 * Retrieves instances with C-GET as SCU. The SCP returns the data as C-STORE requests on the same
 * association, and the CGetService registered on the local AE handles them. The capabilities
 * therefore pair SCU entries for the get presentation UIDs with SCP entries for each class to
 * load. cload sends the request with or without a response handler, and disconnectLocaleAE stops
 * the listening device.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.hanresponse.IResponse;
import com.dalvelia.data.dicom.internal.hanresponse.StoreRspHandler;
import com.dalvelia.data.dicom.internal.hanservice.CGetService;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;

public class CGetAssociation extends CLoadAssociation {
    public CGetAssociation(String[] classUidsToLoad, String[] tsUids,
                           IDataHandler dataDelegate) {
        super(classUidsToLoad, tsUids, dataDelegate);
    }

    @Override
    protected void initLocaleAE() {
        // The superclass first builds localAE and device, which register and startListening need;
        // CLoadAssociation has already stored classUidsToLoad and dataDelegate by the time this
        // runs.
        super.initLocaleAE();
        localAE.register(new CGetService(classUidsToLoad, dataDelegate));
        try {
            device.startListening(new NewThreadExecutor("r_name"));
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * C-GET as SCU, storage of the retrieved classes as SCP
     */
    @Override
    public TransferCapability[] getTransferCapabilities() {
        final String[] pUids = getPresentationUids();
        // Layout: the SCU entries come first, then one SCP entry per class; for example 2 get UIDs
        // and 3 classes give 5 entries, with the SCP entries at 2 to 4.
        TransferCapability[] transferCapability = new TransferCapability[pUids.length
                + classUidsToLoad.length];
        for (int i = 0; i < pUids.length; i++) {
            transferCapability[i] = AssocUtils.createTraCapSCU(pUids[i],
                    AssocUtils.MovePresentationTS);
        }
        for (int i = 0; i < classUidsToLoad.length; i++) {
            transferCapability[pUids.length + i] = AssocUtils.createTraCapSCP(
                    classUidsToLoad[i], getSopClassTS());
        }

        return transferCapability;
    }

    @Override
    public boolean areOfferedTransferSyntaxesSupported() {
        // Returns false as soon as one class to load was not accepted in the SCP role; an empty
        // class array gives true.
        for (int i = 0; i < classUidsToLoad.length; i++) {
            if (assoc.getTransferCapabilityAsSCP(classUidsToLoad[i]) == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected String[] getPresentationUids() {
        return AssocUtils.GetPresentationUids;
    }

    @Override
    protected void cload(String cuid, int priority, DicomObject keys, String tsuid,
                         IResponse dimseResponse) throws Exception {

        // With a response object, each DIMSE response goes through a StoreRspHandler; otherwise
        // the handler-less cget is used.
        if (dimseResponse != null) {
            StoreRspHandler rspHandler = new StoreRspHandler(dimseResponse);

            assoc.cget(cuid, priority, keys, tsuid, rspHandler);

        } else {
            assoc.cget(cuid, priority, keys, tsuid);
        }
    }

    @Override
    protected void disconnectLocaleAE() {
        device.stopListening();
        // Cleared after stopping, so the device is not reused once the association is torn down.
        device = null;
    }

    @Override
    protected String getMethod() {
        return "c-get";
    }
}
