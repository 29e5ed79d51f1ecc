/*
 * Stop rule for a walk along a line of volume values. initial sets the start value and the
 * ceiling, then stop is called for each sample. getStopReason is true only when the walk ended on
 * a value that was too bright or rose too steeply, and false when it ended on a value that was too
 * dark.
 */
package com.dalvelia.seg.tasks.bones.inside;

import com.dalvelia.renderer.vol.ILineIterator;

public class InsideBoneStop implements ILineIterator.IStopCriteria {

  private int stopMinValDat;
  private int stopMaxValDat;
  private int stopGradDat;
  private int maxLen;
  private int maxV;
  private boolean stopReason = false;
  private int lastVal;

  public InsideBoneStop(
      int stopMinValDat,
      int stopMaxValDat,
      int stopGradDat,
      int maxLen) {
    this.stopMinValDat = stopMinValDat;
    this.stopMaxValDat = stopMaxValDat;
    this.stopGradDat = stopGradDat;
    this.maxLen = maxLen;
  }

  public int getMaxLength() {
    return maxLen;
  }

  public boolean initial(int pos, int value) {
    stopReason = false;
    if (value < 0) {
      return true;
    }
    lastVal = value;
    // The ceiling is the higher of the start value plus the allowed step and the fixed maximum;
    // for example, start 100, step 50 and maximum 120 give 150.
    maxV = Math.max(value + stopGradDat, stopMaxValDat);
    return false;
  }

  public boolean stop(int value) {
    // inside bones this can only be bright, no darkness, yet
    if (value < stopMinValDat) {
      return true;
    } else if ((value > maxV) || (value - lastVal) > stopGradDat) {
      stopReason = true;
      return true;
    } else {
      lastVal = value;
      return false;
    }
  }

  public boolean getStopReason() {
    return stopReason;
  }
}
