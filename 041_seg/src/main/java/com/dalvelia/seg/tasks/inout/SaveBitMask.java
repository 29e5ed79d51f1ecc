/*
 * Writes each visible brick of a bit mask to a stream as one record: the brick index and then its
 * mask ints, all as big-endian 4-byte values, matching what ReadBitMask reads.
 */
package com.dalvelia.seg.tasks.inout;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.IMaskBrick;

import java.io.IOException;
import java.io.OutputStream;

public class SaveBitMask {

    protected OutputStream os;

    public SaveBitMask(OutputStream os) {
        this.os = os;
    }

    public IBitMask perform(IVolume vol, IBitMask bitMask) throws IOException {
        IBitMaskBrickIterator bItr = bitMask.getBrickIterator();
        byte[] buff = new byte[4 * (1 + IMaskBrick.SlabSize)];

        // Bricks that are not visible produce no record.
        while (bItr.hasNextVisibleBrick()) {
            int idx = bItr.nextVisibleBrickIdx();
            IBitMaskBrick brick = bItr.getBrick(idx);
            int[] vals = brick.getMask();
            toBytes(idx, buff, 0);
            for (int i = 0; i < vals.length; i++) {
                toBytes(vals[i], buff, i + 1);
            }
            os.write(buff);
        }
        return null;
    }

    /**
     * Inverse of ReadBitMask.fromBytes: the value goes to bytes idx*4 to idx*4+3, high byte first,
     * so 258 becomes 00 00 01 02.
     */
    public static void toBytes(int val, byte[] buff, int idx) {
        buff[idx * 4] = (byte) ((val >> 24) & 0xFF);
        buff[idx * 4 + 1] = (byte) ((val >> 16) & 0xFF);
        buff[idx * 4 + 2] = (byte) ((val >> 8) & 0xFF);
        buff[idx * 4 + 3] = (byte) (val & 0xFF);
    }

}
