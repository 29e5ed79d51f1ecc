package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Same definition and image set selection as the RT5 provider, but with a single display set: one
 * full-screen volume rendering.
 */
public class ApplicationRT6 implements IHangingProtocolProvider
{
   @Override
   public DicomObject getHP()
   {
      final DicomObject hp = new BasicDicomObject();

      // The UID ending in 1035 must stay distinct from the UIDs the other providers use.
      hp.putString(0x00080018, VR.UI, "1.3.6.1.4.1.40771.1035"); // SOP Instance UID

      hp.putString(0x00720002, VR.SH, "RT-App 6"); // Hanging Protocol Name
      final String _Label = "Radiotherapy: Structures and CT in DVR.";
      hp.putString(0x00720004, VR.LO, _Label); // Hanging Protocol Description
      hp.putString(0x00720006, VR.CS, "MANUFACTURER"); // Hanging Protocol Level

      // Hanging Protocol Definition Sequence
      final DicomElement dsu = hp.putSequence(0x0072000C);
      final DicomObject dsuItem = dsu.addDicomObject(new BasicDicomObject());
      dsuItem.putString(0x00080060, VR.CS, "CT"); // Modality
      {
         // Procedure Code Sequence
         final DicomElement ppcCtSeq = dsuItem.putSequence(0x00081032);
         final DicomObject ppcCtItem = ppcCtSeq.addDicomObject(new BasicDicomObject());
         ppcCtItem.putString(0x00080100, VR.SH, "VOLUME"); // Code Value
         ppcCtItem.putString(0x00080104, VR.LO, "Volumetric"); // Code Meaning
         ppcCtItem.putString(0x00080102, VR.SH, "DALVELIA"); // Coding Scheme Designator
      }
      final DicomObject dsuItem2 = dsu.addDicomObject(new BasicDicomObject());
      // One item with three Modality values; the backslash separates them.
      dsuItem2.putString(0x00080060, VR.CS, "RTPLAN\\RTSTRUCT\\RTDOSE");

      final DicomObject dsuItem3 = dsu.addDicomObject(new BasicDicomObject());
      dsuItem3.putString(0x00080060, VR.CS, "RTSTRUCT");

      // Image Sets Sequence / Image Set Selector Sequence
      final DicomElement isSq = hp.putSequence(0x00720020);
      final DicomObject isItem = isSq.addDicomObject(new BasicDicomObject());
      final DicomElement ssSq = isItem.putSequence(0x00720022);
      final DicomObject ssItem = ssSq.addDicomObject(new BasicDicomObject());
      ssItem.putString(0x00720024, VR.CS, "MATCH"); // Image Set Selector Usage Flag
      ssItem.putInt(0x00720026, VR.AT, 0x00080060); // Selector Attribute: Modality
      ssItem.putString(0x00720050, VR.CS, "CS"); // Selector Attribute VR
      // The image set takes CT, RTSTRUCT or PR instances by Modality. Display set 1 below refers
      // to it as Image Set Number 1.
      ssItem.putString(0x00720062, VR.CS, "CT\\RTSTRUCT\\PR"); // Selector CS Value

      // Display Sets Sequence
      final DicomElement dsL = hp.putSequence(0x00720200);
      {
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 1); // Display Set Number
         dsO.putInt(0x00720204, VR.US, 1); // Display Set Presentation Group
         dsO.putInt(0x00720032, VR.US, 1); // Image Set Number
         final DicomElement isL = dsO.putSequence(0x00720300); // Image Boxes Sequence
         {
            final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
            isO.putInt(0x00720302, VR.US, 1); // Image Box Number
            // Spans the whole normalized display, 0.0 to 1.0 on both axes, since this is the only
            // image box.
            isO.putDoubles(0x00720108, VR.FD, new double[] {
                  0.0, 0.0, 1.0, 1.0 }); // Display Environment Spatial Position
            isO.putString(0x00720304, VR.CS, "PROCESSED"); // Image Box Layout Type
         }
         dsO.putString(0x00720510, VR.CS, "3D_RENDERING"); // Reformatting Operation Type
         dsO.putString(0x00720702, VR.CS, "Default.DVR"); // VOI Type
         // L,F puts rows toward patient left and columns toward the feet, a coronal starting
         // orientation for the rendering.
         dsO.putStrings(0x00720700, VR.CS, new String[] { "L", "F" }); // Display Set Patient Orientation
         dsO.putString(0x00720520, VR.CS, "VOLUME"); // 3D Rendering Type
      }

      hp.putString(0x00720010, VR.LO, "Patientservice"); // Hanging Protocol User Group Name

      return hp;
   }
}
