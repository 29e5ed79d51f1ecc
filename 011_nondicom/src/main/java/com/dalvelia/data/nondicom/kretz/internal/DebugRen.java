/*
 * Holds debug switches and helpers for rendering. The constant flags, all false, select diagnostic
 * views, and isZyl combines them. The static helpers print header tags, copy 16-bit samples into a
 * volume, reduce samples to bytes and paint row marks.
 */
package com.dalvelia.data.nondicom.kretz.internal;

import java.util.Iterator;

public class DebugRen {

  public static final boolean LogAllHeader = false;
  public static final boolean LogKnownHeader = false;

  public static final boolean ShowZyl = false;
  public static final boolean ShowOrigOrder = false;
  public static final boolean ShowUntransformed = false;
  public static final boolean ShowUnhandledTiles = false;

  public static final boolean DecomposeRect = false;

  public static boolean isZyl() {
    // ShowOrigOrder overrides the other flags. After that, any one of the remaining three flags
    // turns the view on.
    if (DebugRen.ShowOrigOrder) return false;
    if (DebugRen.ShowZyl) return true;
    if (DebugRen.ShowUntransformed) return true;
    if (DebugRen.ShowUnhandledTiles) return true;
    return false;
  }


  public static void logKnownHeader(Iterator<Object[]> itr) {
    System.out.println("Known Tags:");
    while (itr.hasNext()) {
      Object[] typed = itr.next();
      // Each element pairs a tag with its decoded value. A null code leaves out the hex prefix.
      System.out.println(((KretzTag)typed[0]).format(null, typed[1]));
    }
  }

  public static void debugBlit(short[] dst, byte[] src, int xSizeZyl, int ySizeZyl, int dimX, int dimY, int srcOff) {
    int xySizeZyl = xSizeZyl * ySizeZyl;
    int dimI = dimX * dimY;

    for (int s = srcOff; s < src.length/2; s++) {
      int sBase = s - srcOff;
      int x = sBase % dimX;
      int y = (sBase / dimX) % dimY;
      int z = sBase / dimI;

      // Places each dimX by dimY slice in the high-index corner of the larger destination slice.
      // With xSizeZyl 10 and dimX 4, x 0..3 lands at 6..9.
      x += xSizeZyl - dimX;
      y += ySizeZyl - dimY;

      int d = x + (y * xSizeZyl) + (z * xySizeZyl);

      if (d >= dst.length) return;

      // Samples are little-endian, so bytes 0x34, 0x12 give 0x1234. Copying stops at the first
      // index past dst.
      short val = (short)((src[2*s] & 0x000000ff) + ((src[2*s+1] & 0x000000ff) << 8));
      dst[d] = val;
    }
  }

  public static byte[] upscale(byte[] dataZyl, int xSizeZyl, int ySizeZyl, int zSizeZyl) {
    byte[] upscale = new byte[xSizeZyl*ySizeZyl*zSizeZyl];
    try {
      for (int i = 0; i < upscale.length; i++) {
        // Keeps only the even-indexed byte of each pair. If dataZyl runs short, the exception is
        // printed and the remaining bytes stay zero.
        upscale[i] = dataZyl[2*i];
      }
    } catch (Throwable th) {
      th.printStackTrace();
    }
    return upscale;
  }

  public static byte[] drawLines(byte[] dataZyl, int xSizeZyl) {
    int lines = dataZyl.length / xSizeZyl;
    // Marks rows in place with -1 in their first bytes: 20 bytes every 1000th row, 10 every 100th,
    // 5 every 10th.
    for (int i = 0; i < lines; i+=1000) {
      for (int j = 0; j < 20; j++) {
        dataZyl[(i * xSizeZyl) + j] = -1;
      }
    }
    for (int i = 0; i < lines; i+=100) {
      for (int j = 0; j < 10; j++) {
        dataZyl[(i * xSizeZyl) + j] = -1;
      }
    }
    for (int i = 0; i < lines; i+=10) {
      for (int j = 0; j < 5; j++) {
        dataZyl[(i * xSizeZyl) + j] = -1;
      }
    }
    return dataZyl;
  }

}
