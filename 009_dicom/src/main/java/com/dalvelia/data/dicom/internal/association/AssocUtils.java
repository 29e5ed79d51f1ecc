package com.dalvelia.data.dicom.internal.association;

import org.dcm4che2.data.UID;
import org.dcm4che2.net.TransferCapability;

/**
 * The presentation contexts the associations offer: SOP classes of the query/retrieve models and
 * of the notifications, and the transfer syntaxes for them and for the retrieved instances.
 */
public class AssocUtils {

	private static final String[] NativeTS = {
			UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian };

	/** Study Root first, Patient Root as fallback: the first one accepted is used. */
	public static final String[] FindPresentationUids = {
			UID.StudyRootQueryRetrieveInformationModelFIND,
			"1.2.840.10008.5.1.4.1.2.1.1" }; // Patient Root Query/Retrieve Information Model - FIND

	/** Patient level queries need the Patient Root model. */
	public static final String[] FindPresentationPatUids = {
			"1.2.840.10008.5.1.4.1.2.1.1" }; // Patient Root Query/Retrieve Information Model - FIND

	public static final String[] MovePresentationUids = {
			"1.2.840.10008.5.1.4.1.2.2.2" }; // Study Root Query/Retrieve Information Model - MOVE

	public static final String[] GetPresentationUids = {
			"1.2.840.10008.5.1.4.1.2.2.3" }; // Study Root Query/Retrieve Information Model - GET

	public static final String[] IANPresentationUids = {
			"1.2.840.10008.5.1.4.33" }; // Instance Availability Notification

	public static final String[] FindPresentationTS = NativeTS;
	public static final String[] MovePresentationTS = NativeTS;
	public static final String[] GetPresentationTS = NativeTS;
	public static final String[] IANPresentationTS = NativeTS;

	/** The full instances: the transfer syntaxes the program decodes. */
	public static final String[] HwSOPClassTS = {
			UID.ExplicitVRLittleEndian,
			UID.ImplicitVRLittleEndian,
			UID.ExplicitVRBigEndian,
			UID.JPEGBaseline1,
			"1.2.840.10008.1.2.4.51", // JPEG Extended (Process 2 & 4)
			"1.2.840.10008.1.2.4.57", // JPEG Lossless, Non-Hierarchical (Process 14)
			"1.2.840.10008.1.2.4.70", // JPEG Lossless, Non-Hierarchical, First-Order Prediction
			"1.2.840.10008.1.2.4.80", // JPEG-LS Lossless
			"1.2.840.10008.1.2.4.81", // JPEG-LS Lossy (Near-Lossless)
			"1.2.840.10008.1.2.4.90", // JPEG 2000 (Lossless Only)
			"1.2.840.10008.1.2.4.91", // JPEG 2000
			"1.2.840.10008.1.2.4.102", // MPEG-4 AVC/H.264 High Profile / Level 4.1
			"1.2.840.10008.1.2.4.103" }; // MPEG-4 AVC/H.264 BD-compatible High Profile / Level 4.1

	/** The meta data only: the instances without their pixel data. */
	public static final String[] LwSOPClassTS = {
			"1.2.840.10008.1.2.4.96", // No Pixel Data
			"1.2.840.10008.1.2.4.97" }; // No Pixel Data Deflate

	public static TransferCapability createTraCapSCU(String cuid, String[] tsuids) {
		return new TransferCapability(cuid, tsuids, "SCU");
	}

	public static TransferCapability createTraCapSCP(String cuid, String[] tsuids) {
		return new TransferCapability(cuid, tsuids, "SCP");
	}

	public static TransferCapability[] getTransferCapabilitiesSCU(String[] cuids, String[] tsuids) {
		TransferCapability[] tcs = new TransferCapability[cuids.length];
		for (int i = 0; i < cuids.length; i++)
			tcs[i] = createTraCapSCU(cuids[i], tsuids);
		return tcs;
	}

	public static TransferCapability[] getTransferCapabilitiesSCP(String[] cuids, String[] tsuids) {
		TransferCapability[] tcs = new TransferCapability[cuids.length];
		for (int i = 0; i < cuids.length; i++)
			tcs[i] = createTraCapSCP(cuids[i], tsuids);
		return tcs;
	}
}
