/*
 * Builds a hanging protocol as a DICOM object for radiotherapy review of CT with structures and
 * dose. getHP fills a new object on each call: identity, four study definitions, four image sets
 * each chosen by a Modality selector, and four display sets arranged as a two-by-two grid. Each
 * display set reads one image set by number and sorts its images along the axis. A synchronized
 * scrolling item then ties the structure view to the dose view. No fields exist, so calls share no
 * state and each caller gets its own tree.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationRT7 implements IHangingProtocolProvider
{
   /**
    * Sequences are created with putSequence and filled by addDicomObject, so the order of the
    * calls below fixes the order of items, which is how image sets are counted when the display
    * sets refer to them by number.
    */
   @Override
   public DicomObject getHP()
   {
      final DicomObject hp = new BasicDicomObject();

      hp.putString(0x00080018, VR.UI, "1.3.6.1.4.1.40771.1036"); // SOP Instance UID

      hp.putString(0x00720002, VR.SH, "RT-App 7"); // Hanging Protocol Name
      final String _Label = "Display of radio therapy images with structures and dose.";
      hp.putString(0x00720004, VR.LO, _Label); // Hanging Protocol Description
      hp.putString(0x00720006, VR.CS, "MANUFACTURER"); // Hanging Protocol Level

      // Hanging Protocol Definition Sequence
      final DicomElement dsu = hp.putSequence(0x0072000C);
      // First definition: CT studies with a coded volumetric procedure in a nested Procedure Code
      // Sequence.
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
      final DicomObject dsuItem3 = dsu.addDicomObject(new BasicDicomObject());
      // Second definition: RTDOSE, carrying the same procedure code item as the CT definition.
      dsuItem3.putString(0x00080060, VR.CS, "RTDOSE");
      {
         final DicomElement ppcCtSeq = dsuItem3.putSequence(0x00081032);
         final DicomObject ppcCtItem = ppcCtSeq.addDicomObject(new BasicDicomObject());
         ppcCtItem.putString(0x00080100, VR.SH, "VOLUME");
         ppcCtItem.putString(0x00080104, VR.LO, "Volumetric");
         ppcCtItem.putString(0x00080102, VR.SH, "DALVELIA");
      }

      final DicomObject dsuItem2 = dsu.addDicomObject(new BasicDicomObject());
      // The backslashes make this Modality multi-valued: RTPLAN, RTSTRUCT and RTDOSE. A last item
      // below adds RTSTRUCT on its own.
      dsuItem2.putString(0x00080060, VR.CS, "RTPLAN\\RTSTRUCT\\RTDOSE");

      final DicomObject dsuItem4 = dsu.addDicomObject(new BasicDicomObject());
      dsuItem4.putString(0x00080060, VR.CS, "RTSTRUCT");

      // Image Sets Sequence; each image set has one Image Set Selector Sequence item
      final DicomElement isSq = hp.putSequence(0x00720020);
      {
         // Image set 1; every selector tests the Modality tag, which is written as an AT value,
         // and keeps instances whose Modality equals any listed value. This one takes CT and
         // presentation states only.
         final DicomObject isItem = isSq.addDicomObject(new BasicDicomObject());
         final DicomElement ssSq = isItem.putSequence(0x00720022);
         final DicomObject ssItem = ssSq.addDicomObject(new BasicDicomObject());
         ssItem.putString(0x00720024, VR.CS, "MATCH"); // Image Set Selector Usage Flag
         ssItem.putInt(0x00720026, VR.AT, 0x00080060); // Selector Attribute: Modality
         ssItem.putString(0x00720050, VR.CS, "CS"); // Selector Attribute VR
         ssItem.putString(0x00720062, VR.CS, "CT\\PR"); // Selector CS Value
      }
      {
         // Image set 2 adds structure sets to the CT.
         final DicomObject isItem = isSq.addDicomObject(new BasicDicomObject());
         final DicomElement ssSq = isItem.putSequence(0x00720022);
         final DicomObject ssItem = ssSq.addDicomObject(new BasicDicomObject());
         ssItem.putString(0x00720024, VR.CS, "MATCH");
         ssItem.putInt(0x00720026, VR.AT, 0x00080060);
         ssItem.putString(0x00720050, VR.CS, "CS");
         ssItem.putString(0x00720062, VR.CS, "CT\\RTSTRUCT\\PR");
      }
      {
         // Image set 3 pairs CT with dose.
         final DicomObject isItem = isSq.addDicomObject(new BasicDicomObject());
         final DicomElement ssSq = isItem.putSequence(0x00720022);
         final DicomObject ssItem = ssSq.addDicomObject(new BasicDicomObject());
         ssItem.putString(0x00720024, VR.CS, "MATCH");
         ssItem.putInt(0x00720026, VR.AT, 0x00080060);
         ssItem.putString(0x00720050, VR.CS, "CS");
         ssItem.putString(0x00720062, VR.CS, "CT\\RTDOSE\\PR");
      }
      {
         // Image set 4 matches RTDOSE alone, with no CT.
         final DicomObject isItem = isSq.addDicomObject(new BasicDicomObject());
         final DicomElement ssSq = isItem.putSequence(0x00720022);
         final DicomObject ssItem = ssSq.addDicomObject(new BasicDicomObject());
         ssItem.putString(0x00720024, VR.CS, "MATCH");
         ssItem.putInt(0x00720026, VR.AT, 0x00080060);
         ssItem.putString(0x00720050, VR.CS, "CS");
         ssItem.putString(0x00720062, VR.CS, "RTDOSE");
      }

      // Display Sets Sequence
      final DicomElement dsL = hp.putSequence(0x00720200);
      {
         // Display set 1 shows image set 1 in the first quarter; all four sets share presentation
         // group 1, so they appear together, and the quarters 0.0,0.0,0.5,0.5 through
         // 0.5,0.5,1.0,1.0 tile the screen.
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 1); // Display Set Number
         dsO.putInt(0x00720204, VR.US, 1); // Display Set Presentation Group
         dsO.putInt(0x00720032, VR.US, 1); // Image Set Number
         final DicomElement isL = dsO.putSequence(0x00720300); // Image Boxes Sequence
         final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
         isO.putInt(0x00720302, VR.US, 1); // Image Box Number
         isO.putDoubles(0x00720108, VR.FD, new double[] { 0.0, 0.0, 0.5, 0.5 }); // Display Environment Spatial Position
         // A TILED box with one tile across and one down shows a single image at a time from the
         // stack.
         isO.putString(0x00720304, VR.CS, "TILED"); // Image Box Layout Type
         isO.putInt(0x00720306, VR.US, 1); // Image Box Tile Horizontal Dimension
         isO.putInt(0x00720308, VR.US, 1); // Image Box Tile Vertical Dimension
         // Images are sorted along the axis in increasing order, so scrolling steps through slices
         // in spatial order; each display set repeats this sort.
         final DicomElement sL = dsO.putSequence(0x00720600); // Sorting Operations Sequence
         final DicomObject sO = sL.addDicomObject(new BasicDicomObject());
         sO.putString(0x00720602, VR.CS, "ALONG_AXIS"); // Sort-by Category
         sO.putString(0x00720604, VR.CS, "INCREASING"); // Sorting Direction
      }
      {
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 2);
         dsO.putInt(0x00720204, VR.US, 1);
         // Display set 2 reads image set 4, the dose-only set; its box uses SINGLE where the other
         // three use TILED.
         dsO.putInt(0x00720032, VR.US, 4);
         final DicomElement isL = dsO.putSequence(0x00720300);
         final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
         isO.putInt(0x00720302, VR.US, 1);
         isO.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.0, 1.0, 0.5 });
         isO.putString(0x00720304, VR.CS, "SINGLE");
         isO.putInt(0x00720306, VR.US, 1);
         isO.putInt(0x00720308, VR.US, 1);
         final DicomElement sL = dsO.putSequence(0x00720600);
         final DicomObject sO = sL.addDicomObject(new BasicDicomObject());
         sO.putString(0x00720602, VR.CS, "ALONG_AXIS");
         sO.putString(0x00720604, VR.CS, "INCREASING");
      }
      {
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 3);
         dsO.putInt(0x00720204, VR.US, 1);
         // Display set 3 reads image set 2, CT with structures, in the third quarter.
         dsO.putInt(0x00720032, VR.US, 2);
         final DicomElement isL = dsO.putSequence(0x00720300);
         final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
         isO.putInt(0x00720302, VR.US, 1);
         isO.putDoubles(0x00720108, VR.FD, new double[] { 0.0, 0.5, 0.5, 1.0 });
         isO.putString(0x00720304, VR.CS, "TILED");
         isO.putInt(0x00720306, VR.US, 1);
         isO.putInt(0x00720308, VR.US, 1);
         final DicomElement sL = dsO.putSequence(0x00720600);
         final DicomObject sO = sL.addDicomObject(new BasicDicomObject());
         sO.putString(0x00720602, VR.CS, "ALONG_AXIS");
         sO.putString(0x00720604, VR.CS, "INCREASING");
      }
      {
         final DicomObject dsO = dsL.addDicomObject(new BasicDicomObject());
         dsO.putInt(0x00720202, VR.US, 4);
         dsO.putInt(0x00720204, VR.US, 1);
         // Display set 4 reads image set 3, CT with dose.
         dsO.putInt(0x00720032, VR.US, 3);
         // The VOI Type holds two backslash-separated values, AUTO and a dose preset name.
         dsO.putString(0x00720702, VR.CS, "AUTO\\Default.Dose"); // VOI Type
         // COLOR blending shows the superimposed data in pseudo-colour while it is blended with
         // the underlying images.
         dsO.putString(0x00720500, VR.CS, "COLOR"); // Blending Operation Type
         final DicomElement isL = dsO.putSequence(0x00720300);
         final DicomObject isO = isL.addDicomObject(new BasicDicomObject());
         isO.putInt(0x00720302, VR.US, 1);
         isO.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.5, 1.0, 1.0 });
         isO.putString(0x00720304, VR.CS, "TILED");
         isO.putInt(0x00720306, VR.US, 1);
         isO.putInt(0x00720308, VR.US, 1);
         final DicomElement sL = dsO.putSequence(0x00720600);
         final DicomObject sO = sL.addDicomObject(new BasicDicomObject());
         sO.putString(0x00720602, VR.CS, "ALONG_AXIS");
         sO.putString(0x00720604, VR.CS, "INCREASING");
      }
      // Synchronized Scrolling Sequence
      final DicomElement hpdisp = hp.putSequence(0x00720210);
      {
         final DicomObject isO = hpdisp.addDicomObject(new BasicDicomObject());
         // Display sets 3 and 4 form one scrolling group, so the structure view and the dose view
         // move together; sets 1 and 2 are in no group and scroll on their own.
         isO.putInts(0x00720212, VR.US, new int[] { 3, 4 }); // Display Set Scrolling Group
      }

      hp.putString(0x00720010, VR.LO, "Patientservice"); // Hanging Protocol User Group Name

      return hp;
   }
}
