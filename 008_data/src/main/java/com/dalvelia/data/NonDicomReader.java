/*
 * Turns non-DICOM input bytes into a DicomObject through a reader picked by NonDicomFactory. It
 * also remembers which reader produced each object, keyed by the object's SOPInstanceUID, so that
 * stream data or raw bytes can be fetched again later. Every readDicom overload ends in the
 * four-argument byte-array version. The getters only find a reader after readDicom has registered
 * it.
 */
package com.dalvelia.data;

import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.utils.file.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class NonDicomReader {

    /**
     * A later object with the same SOPInstanceUID replaces the earlier reader, and an object
     * without that tag is stored under the null key.
     */
    protected Map<String, INonDicomReader> readers = new HashMap<String, INonDicomReader>();

    public DicomObject readDicom(InputStream stream, String filename) throws Exception {
        return readDicom(stream, filename, false);
    }

    public DicomObject readDicom(byte[] bData, String filename, DicomObject manifestData) throws Exception {
        return readDicom(bData, filename, false, manifestData);
    }

    public DicomObject readDicom(InputStream stream, String filename, boolean readorig) throws Exception {
        byte[] bData = FileUtils.readFile(stream);
        return readDicom(bData, filename, readorig, null);
    }

    public DicomObject readDicom(byte[] bData, String filename, boolean readorig, DicomObject manifestData) throws Exception {
        NonDicomFactory ndf = NonDicomFactory.getInstance();
        INonDicomReader reader = ndf.getReader(bData, filename);

        // A null return means no reader matched, so callers must check for null.
        if (reader == null) {
            System.out.println("WARN: No suitable data reader found for file " + filename);
            return null;
        }

        DicomObject dcm = reader.readDicom(bData, readorig, manifestData);

        if (dcm != null) {
            // Only successful reads are registered, and this registration is what the later
            // lookups depend on.
            readers.put(dcm.getString(Tag.SOPInstanceUID), reader);
        }
        return dcm;
    }

    public DicomStreamData getDicomStreamData(IInstance inst) throws IOException {
        return getDicomStreamData(inst.getDicomObject());
    }

    public DicomStreamData getDicomStreamData(DicomObject inst) throws IOException {
        INonDicomReader reader = readers.get(inst.getString(Tag.SOPInstanceUID));
        // An unknown UID yields null rather than an exception.
        if (reader == null) {
            return null;
        }
        return reader.getData();
    }

    public byte[] getData(String sopInstUid) throws IOException {
        INonDicomReader reader = readers.get(sopInstUid);
        if (reader == null) {
            return null;
        }
        return reader.getRawData();
    }
}
