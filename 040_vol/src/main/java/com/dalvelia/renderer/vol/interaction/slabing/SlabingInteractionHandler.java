package com.dalvelia.renderer.vol.interaction.slabing;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.RendererStateVolume;
import com.dalvelia.renderer.vol.cropping.CroppingBox;
import com.dalvelia.renderer.vol.cropping.CroppingPlane;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.json.JSONObject;

/**
 * Interaction handler getting/setting the relative position of croppinglPlane on the Croppingbox.
 * By dragging, it is possible to incrementally change the position of the cropping-planes
 */
public class SlabingInteractionHandler extends InteractionHandler {

    /** Contained RendererStateVolume */
    protected RendererStateVolume volState;

    /** Contained TrafoStack */
    protected TrafoStack tStack;

    /** Sign, used to set the direction of the slabing, part of the constructorParameters */
    protected int sign;

    /** Value for X direction */
    protected static final int dirX = 0;
    /** Value for Y direction */
    protected static final int dirY = 1;
    /** Value for Z direction */
    protected static final int dirZ = 2;

    /** Handle to CroppingPlane, used as origin */
    protected CroppingPlane planeFrom;
    /** Handle to CroppingPlane, used as destination */
    protected CroppingPlane planeTo;
    /** Handle to relative value of planeFrom */
    protected double origFrom;
    /** Handle to relative value of planeTo */
    protected double origTo;

    /**
     * Create a slab interaction handler
     * 
     * @param volState
     *            the volume which is changed
     * @param tStack
     *            trafoStack corresponding to renderer
     * @param sign
     *            direction in which the slab is moved while dragging (-1 or +1)
     */
    public SlabingInteractionHandler(RendererStateVolume volState, TrafoStack tStack,
            int sign) {
        this.volState = volState;
        this.tStack = tStack;
        this.sign = sign;
    }

    @Override
    protected Update handleStart(JSONObject payload) {

        synchronized (tStack) {
            // Get direction in which we view patient
            Matrix4d mat = tStack.getDisplayToData();
            Vector3d viewingDir = new Vector3d(0, 0, 1);
            // The display-space view direction (0,0,1) is mapped into data space to find which
            // patient axis the user is looking along.
            mat.transform(viewingDir);

            // main axis determination
            double max = Math.abs(viewingDir.x);
            int mainDir = dirX;
            // Strict comparisons mean ties go to the earlier axis, X before Y before Z.
            if ((Math.abs(viewingDir.y)) > max) {
                max = Math.abs(viewingDir.y);
                mainDir = dirY;
            }
            if ((Math.abs(viewingDir.z)) > max) {
                max = Math.abs(viewingDir.z);
                mainDir = dirZ;
            }

            CroppingBox box = volState.getCroppingBox();

            // The plane pair perpendicular to the dominant viewing axis is moved together, which
            // shifts the slab without changing its thickness.
            if (mainDir == dirX) {
                planeFrom = box.getPlane("Right");
                planeTo = box.getPlane("Left");
            } else if (mainDir == dirY) {
                planeFrom = box.getPlane("Anterior");
                planeTo = box.getPlane("Posterior");
            } else {
                planeFrom = box.getPlane("Feet");
                planeTo = box.getPlane("Head");
            }

            // Positions are recorded at drag start so progress() can apply the total drag as an
            // offset instead of adding increments.
            origFrom = planeFrom.getRelative();
            origTo = planeTo.getRelative();

            return Update.None; // do nothing right now
        }
    }

    @Override
    protected Update handleProgress(JSONObject payload) {

        // Both planes get the same offset, so the slab thickness is kept. 500 drag units move the
        // planes by 1.0 relative. Example: a yDrag of 50 with sign 1 adds 0.1.
        double cropFrom = origFrom + (sign * payload.getLong("yDrag")) / 500.0;
        double cropTo = origTo + (sign * payload.getLong("yDrag")) / 500.0;

        planeFrom.setRelative(cropFrom);
        planeTo.setRelative(cropTo);

        // The box is set back onto the state, which presumably signals that the planes changed,
        // since the planes were modified in place.
        volState.setCroppingBox(volState.getCroppingBox());

        return Update.Single;
    }

    @Override
    protected Update handleEnd(JSONObject payload) {
        return Update.None; // do nothing
    }

    @Override
    protected Update handleSingle(JSONObject o) {

        // -1 marks an absent key; any negative value leaves its plane unchanged.
        double head = o.optDouble("h", -1);
        double feet = o.optDouble("f", -1);
        double anterior = o.optDouble("a", -1);
        double posterior = o.optDouble("p", -1);
        double left = o.optDouble("l", -1);
        double right = o.optDouble("r", -1);
        // "r" means the values are already relative. Any other value makes them slice or voxel
        // indices, which are divided by the volume size. A missing "s" key makes getString throw.
        String s = o.getString("s");

        // Check if any of the value was interpreted as a slice
        // value. Convert the slice numbers to a relative
        // value.
        if (!"r".equals(s)) {
            PatientSpaceTrafo pTra = tStack.getPatientSpaceTrafo();
            // Example: slice 64 of a 128-slice Z size gives 0.5. Negative "not set" values stay
            // negative after division and are still skipped.
            head /= pTra.getZSize();
            feet /= pTra.getZSize();
            anterior /= pTra.getYSize();
            posterior /= pTra.getYSize();
            left /= pTra.getXSize();
            right /= pTra.getXSize();
        }

        CroppingBox box = volState.getCroppingBox();

        // Set the relative values
        if (head >= 0) {
            box.getPlane("Head").setRelative(head);
        }
        if (feet >= 0) {
            box.getPlane("Feet").setRelative(feet);
        }
        if (anterior >= 0) {
            box.getPlane("Anterior").setRelative(anterior);
        }
        if (posterior >= 0) {
            box.getPlane("Posterior").setRelative(posterior);
        }
        if (left >= 0) {
            box.getPlane("Left").setRelative(left);
        }
        if (right >= 0) {
            box.getPlane("Right").setRelative(right);
        }
        volState.setCroppingBox(box);

        return Update.Single;
    }

}
