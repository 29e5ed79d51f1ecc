/*
 * Assembles one z-slice of a bricked volume into a flat row-major array of shorts, so the slice
 * can be shown through the ordinary 2D pixel-source interface. Only short access is supported; int
 * and byte access throw. The DICOM header comes from the instance whose list index equals the
 * slice number.
 */
package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.dicom.IPixelDataSource;

import org.dcm4che2.data.DicomObject;

/*
 * Creates a virtual 2D DataSource that works with the BrickedVolume
 * This allows to display volume slices as regular image slices
 */
public class BrickedDataSource implements IPixelDataSource {

  protected BrickedVolume vol;
  protected int slice;
  
  public BrickedDataSource(BrickedVolume vol, int slice){
    this.vol = vol;
    this.slice = slice;
  }
  
  public boolean doPixelManipulation() {
    return false;
  }

  public boolean isFullInflate() {
    return true;
  }

  public short[] accessS(int offset, int length, int bytesPerSample) {
    // offset and bytesPerSample are not used. length must be at least xSize * ySize, or the copy
    // runs past the array.
    short[] pixels = new short[length];
    short[][] bricks = vol.getBricks();
    int xSize = vol.getXSize();
    int ySize = vol.getYSize();
    int xBricks = vol.getXBricks();
    int yBricks = vol.getYBricks();
    // For slice = 2 * BrickSize + 5, the slice lies in brick layer 2 at depth 5. xBOff = 5 *
    // BrickSize * BrickSize is where that plane starts inside each brick.
    int zBrickIdx = slice / BrickedVolume.BrickSize;
    int zBrickOff = slice - zBrickIdx * BrickedVolume.BrickSize; 
    int xBOff = zBrickOff * BrickedVolume.BrickSize * BrickedVolume.BrickSize;
    // Bricks are stored layer by layer, so layer zBrickIdx starts at zBrickIdx * nBricks, and i
    // walks its bricks x first.
    int nBricks = xBricks * yBricks ;
    for(int i = 0; i < nBricks; ++i) {
      short[] brick = bricks[i + zBrickIdx * nBricks];
      int yB = i / xBricks;
      int xB = i % xBricks;
      // Edge bricks are clipped to the image size; with xSize = 3 * BrickSize + 4, the last brick
      // column copies only 4 columns.
      int maxX = Math.min(xSize - (xB * BrickedVolume.BrickSize), BrickedVolume.BrickSize);
      int maxY = Math.min(ySize - (yB * BrickedVolume.BrickSize), BrickedVolume.BrickSize);
      for(int y = 0; y < maxY; ++y) {
        for(int x = 0; x < maxX; ++x) {
          // Masking and casting back keeps the same 16 bits, so values are copied unchanged.
          pixels[x + (xB * BrickedVolume.BrickSize) + (y + (yB * BrickedVolume.BrickSize)) * xSize] =
            (short)(brick[x + y * BrickedVolume.BrickSize +  xBOff] & 0xFFFF);
        }
      }
    }
    return pixels;
  }

  public int[] accessI(int offset, int length) {
    throw new RuntimeException("Access to bricks for int not supported!");
  }

  public byte[] accessB() {
    throw new RuntimeException("Access to bricks for int not supported!");
  }

  public DicomObject getDcm() {
    // slice must be a valid index into the volume's instance list.
    return vol.getInstances().get(slice).getDicomObject();
  }

}
