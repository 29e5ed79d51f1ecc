/*
 * Draws the bit mask into an image buffer by passing each resample request on to a
 * BitMaskResampler built from the volume. A null volume leaves the resampler null, and resample
 * and shrink then do nothing.
 */
package com.dalvelia.seg.bitmask;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.mask.MaskImgSetHandler;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class BitMaskHandler extends MaskImgSetHandler {

  protected static final int eventMskAvail = EventManager.getEventId("masks.available");

  protected BitMaskResampler bitMask;


  public BitMaskHandler(IVolume vol, PatientSpaceTrafo pTrafo) {
    super(vol, pTrafo);
    if (vol == null) {
      return;
    }

    this.bitMask = new BitMaskResampler(vol);
  }


  public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight,
    Point3d ori, Vector3d col, Vector3d row, Vector3d slc) {
    if (this.bitMask == null) {
      return;
    }

    // Modified origin necessary?
    if (this.shift != null) {
      // The origin is copied before the shift is added so the caller's point stays unchanged.
      ori = new Point3d(ori.x, ori.y, ori.z);
      ori.add(this.shift);
    }

    // Synchronize on the mask while resampling
    synchronized (this.bitMask) {
      this.bitMask.resample(dst, dOff, dWidth, dHeight, sWidth, sHeight, ori, col, row,
        this.available);
    }
  }


  @Override
  public void shrink() {
    if (this.bitMask != null) {
      this.bitMask.shrink();
    }
  }

}
