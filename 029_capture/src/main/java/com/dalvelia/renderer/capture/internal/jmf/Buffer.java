/*
 * A reusable block of 128 KiB of bytes with a count of the valid bytes and a pending flag and
 * location. Callers set all fields directly.
 */
package com.dalvelia.renderer.capture.internal.jmf;

public class Buffer
{
    //                                                              constants
    // public -------------------------------------------------------------------------------------

    public static final int BufferLength = 128 * 1024;

    //                                                              attributes
    // public -------------------------------------------------------------------------------------
    
    public byte[] buffer    = new byte [ BufferLength ];
    public int    length;
    public boolean pending  = false;
    /**
     * Holds -1 until a caller stores a location.
     */
    public long pendingLocation = -1;
}
