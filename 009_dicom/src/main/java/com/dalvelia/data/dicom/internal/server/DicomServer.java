/*
 * Builds and holds the process-wide DICOM network setup. It creates one listening device that
 * accepts store associations on one port, under up to two configured AE titles plus any
 * notification titles that ServiceHandler appends. It also prepares a separate initiator AE for
 * outgoing move requests. getInstance creates the single instance lazily, and shutDown stops the
 * listener and latches, so later getInstance calls return null. Both store titles share one
 * CStoreService, to which callers attach per-message data handlers.
 */
package com.dalvelia.data.dicom.internal.server;

import com.dalvelia.data.dicom.internal.DicomCfg;
import com.dalvelia.data.dicom.internal.association.AssocUtils;
import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.hanservice.CStoreService;
import com.dalvelia.dicom.sopclasshandler.SOPClassHandlerFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.dcm4che2.net.Device;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;

public class DicomServer {
        /**
         * Set only by shutDown and never cleared in this class, so once it is set no new server
         * can be built.
         */
        private static boolean shutDown = false;
	private static DicomServer instance;
        /**
         * Synchronized together with shutDown so that construction and teardown cannot interleave.
         * Callers must handle null after a shutdown.
         */
        public static synchronized DicomServer getInstance() {
            if(shutDown) {return null;}
            if(instance==null) instance = new DicomServer();
            return instance; 
	}
        public static synchronized void shutDown() {
            shutDown = true;
            // The reference is taken and cleared under the lock, so a second shutDown call finds
            // null and returns without disconnecting twice.
            DicomServer toShutDown = instance;
            instance = null;
            if(toShutDown==null) {return;}
            toShutDown.disconnect();
        }
	
	protected Device storeDevice;	// Started at server boot
	protected CStoreService storeService;
	/**
	 * Initiator used for outgoing move associations. This class sets up its connection but never
	 * binds or starts it.
	 */
	protected NetworkApplicationEntity moveAE;
	protected Device moveDevice;
	protected CStoreService moveService;
	/**
	 * True only when a Lw AE title was configured and its AE was added.
	 */
	protected boolean isLwSupported = false;
	
	private DicomServer() {
	    String storeHwAET = DicomCfg.getInstance().storeHwAET;
		String storeLwAET = DicomCfg.getInstance().storeLwAET;
		String storeCallingAET = DicomCfg.getInstance().storeCallingAET;
		int port = DicomCfg.getInstance().storePort;
		
		// setup store SCP
		NetworkConnection storeConn = new NetworkConnection();
		List<NetworkApplicationEntity> aes = new LinkedList<NetworkApplicationEntity>();
		
		if(storeHwAET!=null && !storeHwAET.isEmpty()) {
			NetworkApplicationEntity storeHwAE = new NetworkApplicationEntity();
			storeHwAE.setAssociationAcceptor(true);
			storeHwAE.setAETitle(storeHwAET);
			storeHwAE.setNetworkConnection(storeConn);
			storeHwAE.setTransferCapability(getStoreHwTransferCapabilities());
			// The assignment inside register creates the shared store service with the factory's
			// supported SOP classes.
			storeHwAE.register(this.storeService = new CStoreService(SOPClassHandlerFactory.getInstance().getSupportedSOPClasses()));
			aes.add(storeHwAE);
		}
		
		// If no Hw title is configured, storeService is still null here and the Lw AE creates it.
		if(storeLwAET!=null && !storeLwAET.isEmpty()) {
			NetworkApplicationEntity storeLwAE = new NetworkApplicationEntity();
			storeLwAE.setAssociationAcceptor(true);
			storeLwAE.setAETitle(storeLwAET);
			storeLwAE.setNetworkConnection(storeConn);
			storeLwAE.setTransferCapability(getStoreLwTransferCapabilities());
			if(this.storeService==null) {
				this.storeService = new CStoreService(SOPClassHandlerFactory.getInstance().getSupportedSOPClasses());
			}
			storeLwAE.register(this.storeService);
			aes.add(storeLwAE);
			isLwSupported = true;
		}

		ServiceHandler.addNotifications(storeConn, aes);

		storeDevice = new Device("DICOM-Server");
		storeDevice.setNetworkApplicationEntity(aes.toArray(new NetworkApplicationEntity[aes.size()]));
		storeDevice.setNetworkConnection(storeConn);
		storeConn.setPort(port);
		
		try {
			// The port is bound inside the constructor. An IOException is printed and construction
			// continues, so the instance exists without listening.
			storeConn.bind(new NewThreadExecutor("DICOM-Server"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// setup move SCU
		NetworkConnection moveConn = new NetworkConnection();
		this.moveAE = new NetworkApplicationEntity();
		moveAE.setAssociationInitiator(true);
		moveAE.setAETitle(storeCallingAET);
		moveAE.setNetworkConnection(moveConn);
		moveAE.setTransferCapability(this.getMoveTransferCapabilities());

		moveDevice = new Device("DICOM-MOVE");
		moveDevice.setNetworkApplicationEntity(moveAE);
		moveDevice.setNetworkConnection(moveConn);
		
		// start debug
		System.out.println("DICOM Server started at port " + storeConn.getPort());
		// Prints every acceptor title, including notification titles, against the single calling
		// title.
		for(int i=0; i<aes.size(); ++i) {
			System.out.println("  MOVE AET (" + i + ") called AET: " + aes.get(i).getAETitle() + ", calling AET: " + moveAE.getAETitle());
		}
		
		// Server timeouts (in ms)
		moveConn.setRequestTimeout(30000);
		moveConn.setAcceptTimeout(30000);
		moveConn.setConnectTimeout(30000);
		moveConn.setReleaseTimeout(30000);
		moveAE.setDimseRspTimeout(30000);
   	}
	
	/**
	 * Pairs each supported SOP class with the Hw transfer syntax list as acceptor capabilities.
	 * The Lw variant below differs only in its syntax list.
	 */
	protected TransferCapability[] getStoreHwTransferCapabilities() {
		String[] cUids = SOPClassHandlerFactory.getInstance().getSupportedSOPClasses();
		String[] tUids = AssocUtils.HwSOPClassTS;
		return AssocUtils.getTransferCapabilitiesSCP(cUids, tUids);
	}
	
	protected TransferCapability[] getStoreLwTransferCapabilities() {
		String[] cUids = SOPClassHandlerFactory.getInstance().getSupportedSOPClasses();
		String[] tUids = AssocUtils.LwSOPClassTS;
		return AssocUtils.getTransferCapabilitiesSCP(cUids, tUids);
	}

	protected TransferCapability[] getMoveTransferCapabilities() {
		String[] cUids = AssocUtils.MovePresentationUids;
		String[] tUids = AssocUtils.MovePresentationTS;
		return AssocUtils.getTransferCapabilitiesSCU(cUids, tUids);
	}
	
	public boolean isLWSupported() {
		return isLwSupported;
	}
	
	/**
	 * Throws a NullPointerException when neither a Hw nor a Lw AE title is configured, since
	 * storeService is then null.
	 */
	public void registerDataHandler(int msgId, IDataHandler dataHandler) {
		storeService.registerDataHandler(msgId, dataHandler);
	}
	
	/**
	 * Has the same precondition as registerDataHandler: storeService must exist.
	 */
	public void unregisterDataHandler(int msgId) {
		storeService.unregisterDataHandler(msgId);
	}
	
	public NetworkApplicationEntity getMoveAET() {
		return moveAE;
	}
	public String getStoreHwAET() {
		// Reads the configuration on every call instead of the value used at construction.
		return DicomCfg.getInstance().storeHwAET;
	}
	public String getStoreLwAET() {
		return DicomCfg.getInstance().storeLwAET;
	}
	
   	/**
   	 * Stops only the store listener. moveDevice is left as it is.
   	 */
   	void disconnect() {
   		Device _storeDevice = this.storeDevice;
   		if(_storeDevice!=null) {_storeDevice.stopListening();}
   	}
}
