package com.dalvelia.dicom.extractor;

import com.dalvelia.dicom.extractor.content.DropContentFactory;
import com.dalvelia.dicom.util.PixelStopHandler;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.codec.ImageCodecs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;
import org.w3c.dom.NodeList;

/**
 * 
 * Utilitiy class to extract DicomObject from blobs.
 * 
 */
public class DicomExtractor {

	/**
	 * Extracts a Dicom object from a dropboxed content.
	 * @param base64orURL base 64 value, file url or http url etc.
	 * @return the dicom object, null on failure
	 */
	public static DicomObject extractFromUpload(String base64orURL) {
		
		// Registered drop-content extensions get the first try. Only when none of them claims the
		// string is it decoded as Base64 text.
		byte[] contentByte = DropContentFactory.getInstance().getContent(base64orURL);
		if (contentByte==null) {
		    contentByte = Base64.decode(base64orURL);
		}	    
		return extractFromBytes(contentByte);
	}
	
	/**
	 * Extracts a dicom object from a byte[] array. Asks for the header information
	 * and selects it properly.
	 * @param contentByte the raw content bytes
	 * @return the dicom object, null on failure
	 */
	public static DicomObject extractFromBytes(byte[] contentByte) {
		
		if (contentByte==null) {
			return null;
		}
		// contentByte contains DICM => assume Dicom
		if (contentByte.length>131&&contentByte[128]=='D'&&contentByte[129]=='I'&&contentByte[130]=='C'&&contentByte[131]=='M') {
			// Reached only when bytes 128..131 are "DICM", the marker after the 128-byte preamble
			// of a DICOM file. This is why at least 132 bytes are required.
			DicomInputStream dIn = null;
			try {
			    ByteArrayInputStream bIn = new ByteArrayInputStream(contentByte);
				dIn = new DicomInputStream(bIn);
				return dIn.readDicomObject();
			} catch (Throwable th) {
				th.printStackTrace();
				return null;
			} finally {
				try { dIn.close(); } catch (Exception ex) {}
			}
			// contentByte contains JFIF => assume JPEG
		} else if (contentByte.length>9&&contentByte[6]=='J'&&contentByte[7]=='F'&&contentByte[8]=='I'&&contentByte[9]=='F') {			
			// "JFIF" at offsets 6..9 identifies a JFIF JPEG, which may carry a deflated DICOM
			// object in a marker segment. If no blob is found, control falls through to the dump
			// below.
			byte[] dicomBlob = getDicomBlob(contentByte);
			if (dicomBlob!=null) {
				return extractFromJFIF(dicomBlob);
			}
		}
		
		// Invalid file content
		System.out.println("Invalid file content:\n(first 400 chars)\n"+new String(contentByte,0,Math.min(contentByte.length,400))+"\n");
	    System.out.println("(fist 400 bytes)\n");
	    // Prints up to 8 rows of 50 hex bytes, the first 400 bytes. Shorter input just ends early.
	    StringBuilder builder = new StringBuilder();
	    for (int i=0;i<8;i++) {
	    	for (int j=0;j<50;j++) {
	    		if (contentByte.length>i*50+j) {
	    			builder.append(String.format("%02x ",contentByte[i*50+j]));
	    		}
	    	}
	    	builder.append("\n");
	    }
	    System.out.println(builder.toString());
	    return null;
	}
	
	/**
	 * Extracts a Dicom object from a blob contaning a Dicom Object. The blob is a 
	 * <code>byte[]</code> array which contains a deflated Dicom object.
	 * @param dicomBlob the dicom blob
	 * @return the object on success, else <code>null</code>
	 */
	public static DicomObject extractFromJFIF(byte[] dicomBlob) {
		
	    // Stays null when the blob is not deflate data or parsing fails.
	    DicomObject ret = null;
        DicomInputStream dIn = null;
        // A ZipException means the embedded segment is not deflate data, so the JPEG carries no
        // DICOM. It is ignored silently, while other failures are logged.
        try {  
    		ByteArrayInputStream bIn = new ByteArrayInputStream(dicomBlob);
            // The blob is deflated DICOM, so it is inflated before the DICOM parser reads it.
            InflaterInputStream zIn = new InflaterInputStream(bIn);
            BufferedInputStream mIn = new BufferedInputStream(zIn);
            dIn = new DicomInputStream(mIn);          
            dIn.setHandler(PixelStopHandler.getInstance());
            ret = dIn.readDicomObject();
        } catch (ZipException ze) {
         	// no Dicom object contained in jpeg
        } catch (Throwable th) {
        	th.printStackTrace();
        } finally {
        	try { dIn.close(); } catch (Exception ex) {}
        }
        return ret;
	}
    
	/**
	 * Extracts the embedded dicom blob from a JPEG segment.
	 * @param jpegImage the bytes
	 * @return the dicom blob, null on failure
	 */
	protected static byte[] getDicomBlob(byte[] jpegImage) {
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(jpegImage);
			ImageInputStream is = ImageIO.createImageInputStream(bIn);
			// Reads metadata of image 0 in the reader's native format. The first "unknown" node, a
			// marker segment the reader does not interpret, is taken as the blob, with its raw
			// bytes as the user object. A missing node or failed cast ends in the catch and yields
			// null.
			ImageReader reader = ImageCodecs.getImageReaderJpeg();
			reader.setInput(is);
			IIOMetadata metaData = reader.getImageMetadata(0);
			IIOMetadataNode root = (IIOMetadataNode)metaData.getAsTree(metaData.getMetadataFormatNames()[0]);
			NodeList nList = root.getElementsByTagName("unknown");
			IIOMetadataNode priv = (IIOMetadataNode)nList.item(0);
			return (byte[]) priv.getUserObject();
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}
}
