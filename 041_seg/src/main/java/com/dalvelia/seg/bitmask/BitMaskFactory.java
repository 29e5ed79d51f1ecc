package com.dalvelia.seg.bitmask;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;

public class BitMaskFactory {

  protected static BitMaskFactory instance = new BitMaskFactory();

  /**
   * Process-wide single instance; the factory holds no state.
   */
  public static BitMaskFactory getInstance() {
    return BitMaskFactory.instance;
  }


  /**
   * Create a new bitmask initialized with the item grid from the given volume and use the given
   * id as label.
   * 
   * @param id
   *          Internal unique identifier
   * @param vol
   *          Volume which item grid should be used
   */
  public IBitMask createBitMask(String id, IVolume vol) {
    IBrickIterator itr = vol.getBrickIterator();
    // The id also serves as the label.
    return new BitMask(id, id, itr.getXBricks(), itr.getYBricks(), itr.getZBricks());
  }


  /**
   * Create a new bitmask initialized with the item grid from the given volume.
   * 
   * @param id
   *          Internal unique identifier
   * @param label
   *          Human readable label
   * @param vol
   *          Volume which item grid should be used
   */
  public IBitMask createBitMask(String id, String label, IVolume vol) {
    IBrickIterator itr = vol.getBrickIterator();
    return new BitMask(id, label, itr.getXBricks(), itr.getYBricks(), itr.getZBricks());
  }


  /**
   * Create a new bitmask with an empty item grid.
   * 
   * @param id
   *          Internal unique identifier
   * @param label
   *          Human readable label
   * @param xBricks
   *          X size of the item grid
   * @param yBricks
   *          Y size of the item grid
   * @param zBricks
   *          Z size of the item grid
   */
  public IBitMask createBitMask(String id, String label, int xBricks, int yBricks, int zBricks) {
    return new BitMask(id, label, xBricks, yBricks, zBricks);
  }

}
