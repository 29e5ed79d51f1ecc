package com.dalvelia.dicom.util;

import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.sopclasshandler.ISOPClassHandler;
import com.dalvelia.dicom.sopclasshandler.SOPClassHandlerFactory;
import com.dalvelia.utils.stream.ResetableInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;

/**
 * specific DICOM loading or creation methods
 */
public class DcmLoad
{
	/**
	 * creates a dicom input stream with header stop handler
	 * 
	 * @param in stream to create a dicom input stream above
	 */
	public static DicomInputStream createInStream(InputStream in)
		throws IOException
	{
		return createInStream(in, null);
	}

	/**
	 * creates a dicom input stream with header stop handler
	 * 
	 * @param in stream to create a dicom input stream above
	 * @param tsuid explicitly set transfer syntax to read (no meta header)
	 */
	public static DicomInputStream createInStream(InputStream in, String tsuid)
		throws IOException
	{
		// The stream is wrapped when mark/reset is unsupported, since DicomInputStream needs to
		// peek ahead to detect encoding.
		if(!in.markSupported())
			in= new ResetableInputStream(in);
		DicomInputStream di= (tsuid == null) ? new DicomInputStream(in) :
			new DicomInputStream(in, tsuid);
		// The header stop handler limits reading to the header part of the dataset.
		di.setHandler(HeaderStopHandler.getInstance());
		return di;
	}

	/**
	 * creates a dicom input stream with header stop handler
	 * 
	 * @param file file to create a dicom input stream for
	 */
	public static DicomInputStream createInStream(File file)
		throws IOException
	{
		DicomInputStream di= new DicomInputStream(file);
		di.setHandler(HeaderStopHandler.getInstance());
		return di;
	}

	/**
	 * creates wires data by tansfer syntax and sop class by the specified
	 * dicom input stream and the correspondung sop class handler (from factory)
	 * creation of dicom stream data is sop class specific
	 * 
	 * @param dcm the dicom object read from the stream
	 * @param di a stream open to read the complete dataset of dcm from
	 */
	public static DicomStreamData createDicomStreamData(
		DicomObject dcm, DicomInputStream di)
	{
		// The transfer syntax actually read is stored in dcm so later handlers see it.
		String tsuid= di.getTransferSyntax().uid();
		String sopClass= dcm.getString(Tag.SOPClassUID);
		// A missing SOP class falls back to "unknown" so the handler lookup still gets a key.
		if(sopClass == null)
			sopClass= "unknown";
		dcm.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		ISOPClassHandler sopHandler= SOPClassHandlerFactory.getInstance()
			.getHandler(sopClass, tsuid);
		return sopHandler.createDicomStreamData(dcm, tsuid, di.vr());
	}
}
