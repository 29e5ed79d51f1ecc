/*
 * Builds a label for where the current frame sits in the stack: the orientation it starts from,
 * the distance travelled out of the total distance, and the orientation it runs toward. The stack
 * is the first sorted group of the display set that the renderer shows, found through the hanging
 * protocol. The end points are the first and last ImagePositionPatient values found scanning
 * inward from each end of that group. The direction between them gives both orientation letters.
 */
package com.dalvelia.med.mammo.demographics.formatter;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.utils.math.QRndDouble;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class FrameLocation implements IFormatter {

    public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins, FilteredImageSet imgSet, ImageSetContainer cont) {

        DicomObject hp = cont.getHangingProtocol();
        DicomObject ds = HPUtils.getDisplaySet(hp, ren.getDisplaySetNr());

        //find first sorted image group of the display set
        List<List<IInstance>> sorted = cont.getSorted(ds.getInt(Tag.DisplaySetNumber));
        // With no sorted groups for this display set number there is no stack to place the frame
        // in, so no label is made.
        if (sorted == null || sorted.isEmpty()) { return null; }
        List<IInstance> insts = sorted.get(0);

        //need at least 3 frames, otherwise location information is very coarse
        if (insts.size()<3) { return null; }

        //get first image pos
        double[] frArr = getFirstPos(insts);
        if (frArr == null) { return null; }
        //get last image pos
        double[] toArr = getLastPos(insts);
        if (toArr == null) { return null; }
        //get current image frame position
        double[] meArr = ins.getDicomObject().getDoubles(Tag.ImagePositionPatient);
        if (meArr == null) { return null; }

        Point3d fr = new Point3d(frArr[0], frArr[1], frArr[2]);
        Point3d to = new Point3d(toArr[0], toArr[1], toArr[2]);
        Point3d me = new Point3d(meArr[0], meArr[1], meArr[2]);

        // The unit vector points from the first position to the last, so toOri names the end the
        // stack runs toward.
        Vector3d dir = new Vector3d(to);
        dir.sub(fr);
        dir.normalize();
        //get orientation
        String toOri = DcmValue.getOrientationPatientFine(dir);
        // Reversing the same vector names the start of the stack, so no second orientation lookup
        // needs its own vector.
        dir.scale(-1);
        String frOri = DcmValue.getOrientationPatientFine(dir);

        //put leading H or F in second place
        if (toOri.length()>1 && (toOri.charAt(0)=='H'||toOri.charAt(0)=='F')) {
            toOri = Character.toString(toOri.charAt(1))+Character.toString(toOri.charAt(0));
        }
        if (frOri.length()>1 && (frOri.charAt(0)=='H'||frOri.charAt(0)=='F')) {
            frOri = Character.toString(frOri.charAt(1))+Character.toString(frOri.charAt(0));
        }

        // These are straight-line distances, not projections onto the stack axis. For example,
        // fr=(0,0,0), to=(0,0,40) and me=(0,0,10) give dst=10 and tot=40, printed as "<frOri>
        // 10/40mm <toOri>" after rnd1C formatting.
        double tot = fr.distance(to);
        double dst = fr.distance(me);

        //return orientation from where we came - distance traveled / distance total - orientation to where we go
        return frOri+" "+QRndDouble.rnd1C(dst)+"/"+QRndDouble.rnd1C(tot)+"mm " +toOri;
    }

    /**
     * Instances without ImagePositionPatient are skipped, so the first position comes from the
     * earliest instance that has one; null means none of them do.
     */
    double[] getFirstPos(List<IInstance> insts) {
        for (int i=0; i<insts.size(); i++) {
            double[] pos = insts.get(i).getDicomObject().getDoubles(Tag.ImagePositionPatient);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    double[] getLastPos(List<IInstance> insts) {
        for (int i=insts.size()-1; i>=0; i--) {
            double[] pos = insts.get(i).getDicomObject().getDoubles(Tag.ImagePositionPatient);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }
}
