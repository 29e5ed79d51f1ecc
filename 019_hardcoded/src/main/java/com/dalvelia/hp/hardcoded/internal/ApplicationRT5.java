/*
 * Builds a hanging protocol as a DICOM object for CT volumes shown with radiotherapy objects.
 * getHP fills a new object top down: identity and description, the study definitions that make the
 * protocol applicable, one image set chosen by Modality, and four display sets that split the
 * screen into a two-by-two grid of three reformatted views and one 3D view. A navigation item then
 * links the reformatted views. The class has no fields, so calls share no state.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationRT5 implements IHangingProtocolProvider
{
   /**
    * Each sequence is created with putSequence and then given items through addDicomObject, so
    * item order in every sequence follows the call order below.
    */
   @Override
   public DicomObject getHP()
   {
      final DicomObject hp = new BasicDicomObject();

      // The UID is a constant, so every object this returns carries the same SOP Instance UID.
      hp.putString(0x00080018, VR.UI, "1.3.6.1.4.1.40771.1034"); // SOP Instance UID

      hp.putString(0x00720002, VR.SH, "RT-App 5"); // Hanging Protocol Name
      final String _Label = "Radiotherapy: Structures and CT in MPR and DVR.";
      hp.putString(0x00720004, VR.LO, _Label); // Hanging Protocol Description
      hp.putString(0x00720006, VR.CS, "MANUFACTURER"); // Hanging Protocol Level

      // Hanging Protocol Definition Sequence
      final DicomElement dsu = hp.putSequence(0x0072000C);
      // First definition item: CT studies, further described by a coded procedure in the nested
      // sequence; each definition item describes one kind of data the protocol applies to.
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
      // In DICOM encoding the backslash separates values, so this Modality holds three values:
      // RTPLAN, RTSTRUCT and RTDOSE.
      dsuItem2.putString(0x00080060, VR.CS, "RTPLAN\\RTSTRUCT\\RTDOSE");

      final DicomObject dsuItem3 = dsu.addDicomObject(new BasicDicomObject());
      dsuItem3.putString(0x00080060, VR.CS, "RTSTRUCT");

      // Image Sets Sequence / Image Set Selector Sequence
      final DicomElement isSq = hp.putSequence(0x00720020);
      final DicomObject isItem = isSq.addDicomObject(new BasicDicomObject());
      final DicomElement ssSq = isItem.putSequence(0x00720022);
      final DicomObject ssItem = ssSq.addDicomObject(new BasicDicomObject());
      // The selector attribute is the Modality tag itself, so instances whose Modality is CT,
      // RTSTRUCT or PR all fall into the one image set that every display set below reads.
      ssItem.putString(0x00720024, VR.CS, "MATCH"); // Image Set Selector Usage Flag
      ssItem.putInt(0x00720026, VR.AT, 0x00080060); // Selector Attribute: Modality
      ssItem.putString(0x00720050, VR.CS, "CS"); // Selector Attribute VR
      ssItem.putString(0x00720062, VR.CS, "CT\\RTSTRUCT\\PR"); // Selector CS Value

      // Display Sets Sequence
      final DicomElement dsL = hp.putSequence(0x00720200);
      {
         // Display set 1 of four; all four share presentation group 1 and image set 1, so they
         // appear on screen together from the same selected data.
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 1); // Display Set Number
         dsO.putInt(0x00720204, VR.US, 1); // Display Set Presentation Group
         dsO.putInt(0x00720032, VR.US, 1); // Image Set Number
         final DicomElement isL = dsO.putSequence(0x00720300); // Image Boxes Sequence
         {
            final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
            isO.putInt(0x00720302, VR.US, 1); // Image Box Number
            // Box rectangle in normalised screen coordinates, two corner points; 0.0,0.0 to
            // 0.5,0.5 spans half the width and half the height, and the four display sets take the
            // four quarters, so the boxes tile the screen without overlap.
            isO.putDoubles(0x00720108, VR.FD, new double[] {
                  0.0, 0.0, 0.5, 0.5 }); // Display Environment Spatial Position
            isO.putString(0x00720304, VR.CS, "PROCESSED"); // Image Box Layout Type
         }
         dsO.putString(0x00720510, VR.CS, "MPR"); // Reformatting Operation Type
         // The orientation pairs L/P here, P/F and L/F below give three orthogonal MPR planes.
         dsO.putStrings(0x00720700, VR.CS, new String[] { "L", "P" }); // Display Set Patient Orientation
      }
      {
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 2);
         dsO.putInt(0x00720204, VR.US, 1);
         dsO.putInt(0x00720032, VR.US, 1);
         final DicomElement isL = dsO.putSequence(0x00720300);
         {
            final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
            isO.putInt(0x00720302, VR.US, 1);
            isO.putDoubles(0x00720108, VR.FD, new double[] {
                  0.5, 0.0, 1.0, 0.5 });
            isO.putString(0x00720304, VR.CS, "PROCESSED");
         }
         dsO.putString(0x00720510, VR.CS, "MPR");
         dsO.putStrings(0x00720700, VR.CS, new String[] { "P", "F" });
      }
      {
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 3);
         dsO.putInt(0x00720204, VR.US, 1);
         dsO.putInt(0x00720032, VR.US, 1);
         final DicomElement isL = dsO.putSequence(0x00720300);
         {
            final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
            isO.putInt(0x00720302, VR.US, 1);
            isO.putDoubles(0x00720108, VR.FD, new double[] {
                  0.0, 0.5, 0.5, 1.0 });
            isO.putString(0x00720304, VR.CS, "PROCESSED");
         }
         dsO.putString(0x00720510, VR.CS, "MPR");
         dsO.putStrings(0x00720700, VR.CS, new String[] { "L", "F" });
      }
      {
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 4);
         dsO.putInt(0x00720204, VR.US, 1);
         dsO.putInt(0x00720032, VR.US, 1);
         final DicomElement isL = dsO.putSequence(0x00720300);
         {
            final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
            isO.putInt(0x00720302, VR.US, 1);
            isO.putDoubles(0x00720108, VR.FD, new double[] {
                  0.5, 0.5, 1.0, 1.0 });
            isO.putString(0x00720304, VR.CS, "PROCESSED");
         }
         // The last quarter uses 3D rendering instead of MPR, with a named VOI preset and volume
         // rendering as the 3D type.
         dsO.putString(0x00720510, VR.CS, "3D_RENDERING");
         dsO.putString(0x00720702, VR.CS, "Default.DVR"); // VOI Type
         dsO.putStrings(0x00720700, VR.CS, new String[] { "L", "F" });
         dsO.putString(0x00720520, VR.CS, "VOLUME"); // 3D Rendering Type
      }

      // Navigation Indicator Sequence / Reference Display Sets
      final DicomElement hps = hp.putSequence(0x00720214);
      final DicomObject hpsItem = hps.addDicomObject(new BasicDicomObject());
      // Only display sets 1 to 3, the MPR views, are listed for navigation; the 3D view is left
      // out.
      hpsItem.putInts(0x00720218, VR.US, new int[] {
            1, 2, 3 });

      hp.putString(0x00720010, VR.LO, "Patientservice"); // Hanging Protocol User Group Name

      return hp;
   }
}
