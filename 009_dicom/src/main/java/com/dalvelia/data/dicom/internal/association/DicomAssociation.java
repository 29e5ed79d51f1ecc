/*
 * Base for every association type in this package. It holds the local application entity and
 * device, opens an association to a remote AE, chooses transfer capabilities and syntaxes, and
 * releases the association. Subclasses supply getTransferCapabilities and may override
 * initLocaleAE, getLocalAE and disconnectLocaleAE. The expected order is initLocaleAE, then
 * connect, then requests on assoc, then disconnect. Connection failures are rethrown as
 * DataLoadingException.
 */
package com.dalvelia.data.dicom.internal.association;

import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.dicom.internal.DicomCfg;

import org.dcm4che2.net.Association;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.pdu.AAssociateRJ;

public abstract class DicomAssociation {

    /**
     * Static and shared by all instances: read from DicomCfg on the first initLocaleAE, then kept
     * for every later association.
     */
    protected static String LocalAET;

    protected NetworkApplicationEntity localAE;
    protected Device device;

    /**
     * Null until connect succeeds and again after disconnectAssociation.
     */
    protected Association assoc = null;

    protected void initLocaleAE() {
        if (LocalAET == null) {
            LocalAET = DicomCfg.getInstance().findCallingAET;
        }

        // One NetworkConnection is shared by the AE and the device, so the timeouts set below
        // apply to both.
        NetworkConnection localConn = new NetworkConnection();
        localAE = new NetworkApplicationEntity();
        localAE.setAssociationAcceptor(true);
        localAE.setAssociationInitiator(true);
        localAE.setAETitle(LocalAET);
        localAE.setNetworkConnection(localConn);
        // The offered capabilities are fixed here; later changes to a subclass's data are not
        // offered.
        localAE.setTransferCapability(getTransferCapabilities());

        device = new Device(LocalAET);
        device.setNetworkApplicationEntity(localAE);
        device.setNetworkConnection(localConn);

        // Timeout
        localConn.setRequestTimeout(30000);
        // All four local timeouts use 30000, the same values set on the remote connection in
        // connect.
        localConn.setAcceptTimeout(30000);
        localConn.setConnectTimeout(30000);
        localConn.setReleaseTimeout(30000);

    }

    public abstract TransferCapability[] getTransferCapabilities();

    protected NetworkApplicationEntity getLocalAE() {
        return localAE;
    }

    /**
     * Returns the capability for the first class in the given order that was accepted as SCU, or
     * null if none was.
     */
    protected TransferCapability selectTransferCapability(Association assoc, String[] cuid) {
        for (int i = 0; i < cuid.length; i++) {
            TransferCapability tc = assoc.getTransferCapabilityAsSCU(cuid[i]);
            if (tc != null) {
                return tc;
            }
        }

        return null;
    }

    /**
     * A single syntax is returned as is; otherwise two fixed preferred UIDs are tried in order
     * before falling back to the first entry, so [X, 1.2.840.10008.1.2.4.97] gives the second.
     */
    protected String selectTransferSyntax(TransferCapability tc) {
        String[] tcuids = tc.getTransferSyntax();
        if (tcuids.length == 1) {
            return tcuids[0];
        }
        if (contains(tcuids, "1.2.840.10008.1.2.4.96")) {
            return "1.2.840.10008.1.2.4.96";
        }
        if (contains(tcuids, "1.2.840.10008.1.2.4.97")) {
            return "1.2.840.10008.1.2.4.97";
        }
        return tcuids[0];
    }

    private boolean contains(String[] tcuids, String preferred) {
        for (int i = 0; i < tcuids.length; i++) {
            if (preferred.equals(tcuids[i])) {
                return true;
            }
        }
        return false;
    }

    public void connect(String aet, String hst, int port) {

        NetworkApplicationEntity remoteAE = new NetworkApplicationEntity();
        // The remote AE is described only as an acceptor with host and port; the local AE
        // initiates the association.
        remoteAE.setInstalled(true);
        remoteAE.setAssociationAcceptor(true);
        remoteAE.setAETitle(aet);

        NetworkConnection remoteConn = new NetworkConnection();
        remoteConn.setHostname(hst);
        remoteConn.setPort(port);
        remoteAE.setNetworkConnection(remoteConn);

        // Timeout
        remoteConn.setRequestTimeout(30000);
        remoteConn.setAcceptTimeout(30000);
        remoteConn.setConnectTimeout(30000);
        remoteConn.setReleaseTimeout(30000);

        try {
            // getLocalAE is used instead of localAE so subclasses can connect through a different
            // local AE.
            assoc = getLocalAE().connect(remoteAE, new NewThreadExecutor("a_name"));

        } catch (AAssociateRJ e) {
            e.printStackTrace();
            // Both error helpers always throw, so after a failure assoc keeps its previous value.
            errReject(e, hst, port, aet, getLocalAE());

        } catch (Exception e) {
            e.printStackTrace();
            errGeneral(e, hst, port, aet);
        }
    }

    /**
     * Includes host, port and both AE titles in the detail text to help tell why the remote side
     * rejected the association.
     */
    protected void errReject(AAssociateRJ e, String hst, int port, String aet,
            NetworkApplicationEntity loc) throws DataLoadingException {
        throw new DataLoadingException(null, "DICOM Communication failed",
                "Reason: " + e.getMessage() + "\n\n" +
                        "Host: " + hst + "\nPort: " + port +
                        "\ncalled AET: " + aet + "\n" +
                        "calling AET: " + loc.getAETitle(), null);
    }

    protected void errGeneral(Exception e, String hst, int port, String aet)
            throws DataLoadingException {
        throw new DataLoadingException(null, "Connection failed",
                "Can not connect to\n" +
                        "Host: " + hst + "\nPort: " + port + "\n" +
                        "AET: " + aet, null);
    }

    public void disconnect() {
        // The association is released before local AE resources are torn down.
        disconnectAssociation();
        disconnectLocaleAE();
    }

    protected void disconnectAssociation() {
        if (assoc == null) {
            return;
        }

        try {
            assoc.release(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared even if release threw, so a second disconnect returns early.
        assoc = null;
    }

    protected void disconnectLocaleAE() {
        // Override this method whenever a local AE's is needed
    }

}
