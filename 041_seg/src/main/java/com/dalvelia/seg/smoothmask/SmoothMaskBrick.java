/*
 * Stores one cubic brick of a soft mask as one byte per voxel, read as unsigned 0 to 255, and
 * offers per-voxel combining and scans for empty or fully set content. Type 2 and filled bricks
 * start at 0xff and all others start at 0.
 */
package com.dalvelia.seg.smoothmask;

import com.dalvelia.seg.ISmoothMaskBrick;

public class SmoothMaskBrick implements ISmoothMaskBrick {
    protected int type; // 0 - None, 1 - Regular, 2 - Full
    protected byte[] mask;

    public SmoothMaskBrick(int type, boolean filled) {
        this.type = type;
        mask = new byte[BrickSize*BrickSize*BrickSize];
        if(type == 2) {
            for(int i = 0; i < mask.length; i++)
                mask[i] = (byte) 0xff;
        } else {
            if(filled) {
                for(int i = 0; i < mask.length; i++)
                    mask[i] = (byte) 0xff;
            }
            else {
                for(int i = 0; i < mask.length; i++)
                    mask[i] = 0;
            }
        }
    }

    public int getType () {
        return type;
    }

    public byte[] getMask() {
        return mask;
    }

    public void set(int idx, byte value) {
        mask[idx] = (byte)(value&0xff);
    }

    public byte getByte(int idx) {
        return (byte)(mask[idx]&0xff);
    }

    /**
     * A voxel counts as set when its unsigned value is above 127; for example, 128 is set and 127
     * is not.
     */
    public boolean get(int idx) {
        if((mask[idx]&0xff) > 127)
            return true;
        return false;
    }
    
    /**
     * Union as the per-voxel maximum of unsigned values; other needs at least as many bytes as
     * mask.
     */
    public void or(byte[] other) {
        for(int i = 0; i < mask.length; i++){
            int m = mask[i]&0xff;
            int o = other[i]&0xff;
            mask[i] = m > o ? (byte)(m&0xff) : (byte) (o&0xff);
        }
    }
    
    /**
     * Subtraction clamped at zero; for example, 100 minus 180 stores 0.
     */
    public void sub(byte[] other) {
        for(int i = 0; i < mask.length; i++){
            int m = mask[i]&0xff;
            int o = other[i]&0xff;
            int d = m - o;
            if(d < 0) d = 0;
            mask[i] = (byte) (d&0xff);
        }
    }
    
    public void copy(byte[] other) {
        for(int i = 0; i < mask.length; i++)
            mask[i] = other[i];
    }
    
    /**
     * Maps v to 255 - v; for example, 64 becomes 191.
     */
    public void invert(){
        for(int i = 0; i < mask.length; i++)
            mask[i] = (byte) ((255 - mask[i])&0xff);
    }
    
    /**
     * Only exact 0xff bytes count, so partial values are neither ones nor, unless they are 0,
     * zeros.
     */
    public int countOnes() {
        int ones = 0;
        for(int i = 0; i < mask.length; i++)
            if(mask[i] == (byte)0xff)
                ones++;
        return ones;
    }

    /**
     * Stops at the first mismatching byte, as countEmpty does.
     */
    public boolean countFull() {
        for(int i = 0; i < mask.length; i++)
            if(mask[i] != (byte)0xff)
                return false;
        return true;
    }

    public int countZeros() {
        int zeros = 0;
        for(int i = 0; i < mask.length; i++)
            if(mask[i] == 0)
                zeros++;
        return zeros;
    }

    public boolean countEmpty() {
        for(int i = 0; i < mask.length; i++)
            if(mask[i] != 0)
                return false;
        return true;
    }
}
