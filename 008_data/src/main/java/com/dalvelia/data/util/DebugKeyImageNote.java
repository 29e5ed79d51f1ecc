/*
 * Builds a Key Object Selection document that references the given series lists, and writes it to
 * a file for debugging. debugExportKIN chains debugCreateKIN and debugStoreKIN; debugStoreKIN can
 * also be called on its own. The created object gets new instance and series UIDs, the current
 * time as its content date and time, and an evidence sequence built from the retrieve parameters.
 */
package com.dalvelia.data.util;

import com.dalvelia.dicom.util.DcmConstr;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;

/**
 * Some functions to write a created kin to filesystem for debugging
 * 
 */
public class DebugKeyImageNote {
    
    public static void debugExportKIN(List<List<DicomObject>> lwRes, String retrAET, String retrLocUID, String retrURL){
        DicomObject kin = debugCreateKIN ( lwRes,  retrAET,  retrLocUID,  retrURL);
        // The target path is fixed here; call debugStoreKIN directly to write somewhere else.
        debugStoreKIN(kin,"d:\\tmp\\kin.dcm");
    }
    
    public static void debugStoreKIN(DicomObject kin,String loc){
        //storage of kin obj
        kin.putString(Tag.TransferSyntaxUID,VR.UI,UID.ImplicitVRLittleEndian);
        // I/O errors are only printed and are not passed to the caller.
        try{
            DicomOutputStream dOut = new DicomOutputStream(new File(loc));
            dOut.writeDicomFile(kin);
            dOut.close();
        }catch(IOException io){io.printStackTrace();}
    }
    
    public static DicomObject debugCreateKIN(List<List<DicomObject>> lwRes, String retrAET, String retrLocUID, String retrURL){
        Date curr = new Date(System.currentTimeMillis());
        DicomObject kin = new BasicDicomObject();
        
        // The same UID goes into both the file meta information and the SOP Instance UID, so the
        // two always match.
        String insUid = UIDUtils.createUID();
        
        DcmConstr.putFileMetaInformation(kin, UID.KeyObjectSelectionDocumentStorage, insUid, UID.ImplicitVRLittleEndian);
        kin.putString(Tag.SOPClassUID,VR.UI,UID.KeyObjectSelectionDocumentStorage);
        kin.putString(Tag.SOPInstanceUID,VR.UI,insUid);

        kin.putString(Tag.Modality,VR.CS,"KO");
        kin.putString(Tag.SeriesInstanceUID,VR.UI,UIDUtils.createUID());
        kin.putString(Tag.SeriesNumber,VR.IS,"1");
        kin.putString(Tag.InstanceNumber,VR.IS,"1");

        // ContentDate and ContentTime both come from the same Date, so they describe one instant.
        kin.putDate(Tag.ContentDate,VR.DA,curr);
        kin.putDate(Tag.ContentTime,VR.TM,curr);
        
        
        
        //CurrReqProcEvidenceSeq?
        DcmConstr.putCurrReqProcEvidenceSeq(kin, lwRes, retrAET, retrLocUID, retrURL);
        
        return kin;
    }
    
}
