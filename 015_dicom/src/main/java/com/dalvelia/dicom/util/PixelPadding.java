/*
 * Holds a half-open padding range, from inclusive to to exclusive. It can test a value against the
 * range, write a colour into the matching lookup entries, or replace matching 16-bit samples.
 */
package com.dalvelia.dicom.util;

public class PixelPadding {
    protected int from;
    protected int to;
    protected int signedOffset;
    
    public PixelPadding(final int from, final int to, final int signedOffset) {
        this.from = from;
        this.to = to;
        this.signedOffset = signedOffset;
    }

    public boolean isPadded(int val) {
        if(val >= from && val < to) return true;
        return false;
    }

    public void apply(int[] rgb, int val) {
        try {
            // Values from the range are used directly as indices into the lookup table;
            // values outside the table have no entry and are skipped.
            for (int i = Math.max(from, 0); i < Math.min(to, rgb.length); i++) {
                rgb[i] = val;
            }
        } catch (ArrayIndexOutOfBoundsException iob) {
        	iob.printStackTrace();
        }
    }
    
    /**
     * Shifts each sample and the range bounds by signedOffset and reads the sample as unsigned
     * 16-bit before comparing. With signedOffset 0, from 65520 and to 65536, a stored -16 reads as
     * 65520 and is replaced by corr.
     */
    public void correctVal(short[] values, short corr) {
        final int signedFrom = from-signedOffset;
        final int signedTo = to-signedOffset;
        final short unsignedCorr = (short)(corr+signedOffset);
        for (int i = 0; i < values.length; i++) {
            final int val = (values[i]-signedOffset) & 0xFFFF;
            if(val >= signedFrom && val < signedTo) {
                values[i] = unsignedCorr;
            }
        }
    }
    
    @Override
    public String toString() {
        return new StringBuilder("( ").append(from).append(" ) - ( ").append(to).append(" )").toString();
    }

}
