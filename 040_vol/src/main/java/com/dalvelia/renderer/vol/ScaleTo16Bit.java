package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;

/*
 * gets the scaling and offset mapping original values into the 16 bit value space and vice versa
 */
public class ScaleTo16Bit {

    protected int scale;
    protected int offset;
    protected double scaleTF;

    /*
     * from given instance a scaling and offset is computed respecting the optimized value range to achieve optimum usage of the 16 bit value space
     */
    public ScaleTo16Bit(IInstance instance) {
        IValueTrafo vt = instance.getValueTrafo();

        // Safe scaling adds 512 to the range before dividing. For example, a range of 4096 gives
        // 0x10000 / 4096 = 16, or 0x10000 / 4608 = 14 with safe scaling. The integer division
        // truncates, and a range above 0x10000 is kept at a scale of 1.
        scale = Math.max(1, 0x10000 / (vt.isSafeScaling() ? vt.getOptimizedValueRange() + 512 : vt.getOptimizedValueRange()));
        offset = vt.getOptimizedValueOffset();
    }

    public int getScale() {
        return scale;
    }

    public int getOffset() {
        return offset;
    }

    /*
     * transforms the original 16 bit value to a scaled 16 bit value in the range [0 .. 0xFFFF]
     */
    public int originalToScaled(int val) {
        // The value is first masked to its low 16 bits, so a negative short is read as unsigned.
        // With offset 100 and scale 16, an input of 612 maps to (612 - 100) * 16 = 8192.
        return ((val & 0xFFFF) - offset) * scale;
    }

    /*
     * transforms the scaled 16 bit value to a original 16 bit value in the range of the type definition range
     */
    public int scaledToOriginal(int val) {
        // This is the inverse of originalToScaled up to integer truncation; for example, 8192 / 16
        // + 100 = 612.
        return val / scale + offset;
    }

    @Override
    public String toString() {
        return new StringBuilder("scale = ").append(scale).append(" / offset = ").append(offset).toString();
    }
}
