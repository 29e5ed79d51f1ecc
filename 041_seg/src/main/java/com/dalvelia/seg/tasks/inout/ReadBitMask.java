/*
 * Reads a bit mask back from a stream of fixed-size records and puts each record into the given
 * mask as a brick. The mask is then returned. Each record is a big-endian int brick index followed
 * by SlabSize big-endian mask ints, the layout SaveBitMask writes.
 */
package com.dalvelia.seg.tasks.inout;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.IMaskBrick;
import com.dalvelia.seg.bitmask.BitMaskBrick;

import java.io.IOException;
import java.io.InputStream;

public class ReadBitMask {

    protected InputStream is;

    public ReadBitMask(InputStream is) {
        this.is = is;
    }

    public IBitMask perform(IVolume vol, IBitMask bitMask) throws IOException {
        // One record holds 4 bytes for the index plus 4 bytes for each slab int.
        byte[] buff = new byte[4 * (1 + IMaskBrick.SlabSize)];
        IBitMaskBrickIterator bItr = bitMask.getBrickIterator();
        int bytesRead = 1;

        while ((bytesRead = is.read(buff)) > 0) {
            if (bytesRead != buff.length)
                throw new IOException("Illegal mask structure");
            int idx = fromBytes(buff, 0);
            int[] data = new int[IBitMaskBrick.SlabSize];

            for (int i = 0; i < IBitMaskBrick.SlabSize; i++) {
                data[i] = fromBytes(buff, i + 1);
            }
            bItr.setBrick(idx, new BitMaskBrick(1, data));
        }
        return bitMask;
    }

    /**
     * idx counts ints, not bytes, so bytes idx*4 to idx*4+3 are read high byte first. The & 255
     * stops sign extension, so 00 00 01 02 gives 258.
     */
    public static int fromBytes(byte[] buff, int idx) {
        int val = ((buff[idx * 4] & 255) << 24)
                | (((buff[idx * 4 + 1]) & 255) << 16)
                | (((buff[idx * 4 + 2]) & 255) << 8)
                | (((buff[idx * 4 + 3]) & 255) << 0);
        return val;
    }
}
