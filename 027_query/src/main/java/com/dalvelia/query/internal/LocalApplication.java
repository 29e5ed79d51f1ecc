/*
 * Sets up the local DICOM application entity used to open C-FIND associations. The calling AE
 * title is a static value that init resolves once from configuration, with a fixed fallback. Each
 * instance builds its own device, connection and entity, offering one SCU capability per find SOP
 * class. connect opens an association to a remote node and turns any failure into a
 * CFindException.
 */
package com.dalvelia.query.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.data.dicom.internal.association.AssocUtils;
import com.dalvelia.event.EventManager;

import org.dcm4che2.net.Association;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.pdu.AAssociateRJ;

/**
 * Manages the own calling AET from DALVELIA or configuration element
 */
public class LocalApplication
{
	/**
	 * Shared by all instances, and null until init runs.
	 */
	protected static String LocalAET;
	
	/**
	 * Once a title is set, later calls do nothing. A missing entry or a failing lookup falls back
	 * to the fixed default title.
	 */
	public static void init()
	{
		if (LocalAET == null)
		{
			try	{LocalAET = ConfigAccess.getConfig().getString("dicom.cfind.callingAET");}
			catch(Throwable th)
			{
				System.out.println(new StringBuilder().append("{").append(EventManager.getInstance().getSessionId()).append("} WARN No calling AET configured at \"dicom.cfind.callingAET\"! using DALVELIA as calling AET. ").toString());
			}
		
			if (LocalAET == null)
				LocalAET = "DALVELIA";
		}
	}
	
	
	protected NetworkApplicationEntity localAE;
	protected Device device;
	
	public LocalApplication() 
	{
		init();
		
		NetworkConnection localConn = new NetworkConnection();
		localAE = new NetworkApplicationEntity();
		localAE.setAssociationAcceptor(true);
		localAE.setAssociationInitiator(true);
		localAE.setAETitle(LocalAET);
		localAE.setNetworkConnection(localConn);
		localAE.setTransferCapability(getTransferCapabilities());

		device = new Device(LocalAET);
		device.setNetworkApplicationEntity(localAE);
		device.setNetworkConnection(localConn);
		
		
		// Each timeout is 30 * 1000 = 30000 ms.
		localConn.setRequestTimeout(  30/* sec */ * 1000);
		localConn.setAcceptTimeout(   30/* sec */ * 1000);
		localConn.setConnectTimeout(  30/* sec */ * 1000);
		localConn.setReleaseTimeout(  30/* sec */ * 1000);
		localAE.setDimseRspTimeout(   30/* sec */ * 1000);
	}
	
	/**
	 * One capability per find SOP class, and all of them offer the same transfer syntax list.
	 */
	public TransferCapability[] getTransferCapabilities() 
	{
		TransferCapability[] transferCapability = new TransferCapability[AssocUtils.FindPresentationUids.length];
		for (int i = 0; i < AssocUtils.FindPresentationUids.length; ++i)
			transferCapability[i] = AssocUtils.createTraCapSCU(AssocUtils.FindPresentationUids[i], AssocUtils.FindPresentationTS);
	    return transferCapability;
	}
	
	public Association connect(String aet, String hst, int port)
	{
		Association assoc = null;

		NetworkApplicationEntity remoteAE = new NetworkApplicationEntity();
		remoteAE.setInstalled(true);
		remoteAE.setAssociationAcceptor(true);
		remoteAE.setAETitle(aet);

		NetworkConnection remoteConn = new NetworkConnection();
		remoteConn.setHostname(hst);
		remoteConn.setPort(port);
		remoteAE.setNetworkConnection(remoteConn);
		
		
		// The remote side gets the same 30-second limits.
		remoteConn.setRequestTimeout(  30/* sec */ * 1000);
		remoteConn.setAcceptTimeout(   30/* sec */ * 1000);
		remoteConn.setConnectTimeout(  30/* sec */ * 1000);
		remoteConn.setReleaseTimeout(  30/* sec */ * 1000);
		remoteAE.setDimseRspTimeout(   30/* sec */ * 1000);

		
		// A rejection and any other error both end in a thrown CFindException from errReject or
		// errGeneral, never in a returned null.
		try {
			assoc = localAE.connect(remoteAE, new NewThreadExecutor("a_name"));
		} 
		catch (AAssociateRJ e)
		{
			e.printStackTrace();
			errReject(e, hst, port, aet);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			errGeneral(e, hst, port, aet);
		}
		
		return assoc;
	}
	
	protected void errReject(Exception e, String host, int port, String aet)
	{
		// The message names the local calling title that the remote node refused.
		throw new CFindException("Association rejected from " + aet + " on " + host + ":" + port + "  for AET " + LocalAET);
	}

	protected void errGeneral(Exception e, String host, int port, String aet)
	{
		throw new CFindException("Error connecting to " + aet + " on " + host + ":" + port + "  " + e.toString());
	}
}
