/*
 * Holds one brick's bits packed 32 to an int, with bit idx in word idx>>5 at position idx%32,
 * together with a type tag where 0 means empty, 1 regular and 2 full. set, clear and get address
 * single bits. or, and, sub, copy and invert change the whole word array in place, and the count
 * and compare methods scan it word by word. No method changes the type after construction, so
 * callers keep the tag and the bits in step.
 */
package com.dalvelia.seg.bitmask;

import com.dalvelia.seg.IBitMaskBrick;

public class BitMaskBrick implements IBitMaskBrick {

  // Brick type: 0 = empty, 1 = regular, 2 = full
  protected int type;
  protected int[] mask;


  public BitMaskBrick(int type, int[] mask) {
    this.type = type;
    // The array is stored as given rather than copied, so later writes by the caller show up in
    // this brick, and a length other than SlabSize is rejected.
    if (mask.length != SlabSize) {
      throw new IllegalArgumentException();
    }
    this.mask = mask;
  }


  public BitMaskBrick(int type, boolean filled) {
    this.type = type;

    // Allocate a mask of the fixed size
    this.mask = new int[SlabSize];

    // For the full brick set all to ones, for the regular one set accordingly to argument
    if (type == 2) {
      for (int i = 0; i < this.mask.length; i++) {
        this.mask[i] = 0xFFFFFFFF;
      }
      return;
    }

    if (filled) {
      for (int i = 0; i < this.mask.length; i++) {
        this.mask[i] = 0xFFFFFFFF;
      }
    } else {
      for (int i = 0; i < this.mask.length; i++) {
        this.mask[i] = 0;
      }
    }
  }


  @Override
  public int getType() {
    return this.type;
  }


  @Override
  public int[] getMask() {
    return this.mask;
  }


  @Override
  public void set(int idx) {
    // Example: idx 70 sets word 70>>5=2, bit 70%32=6.
    this.mask[idx >> 5] |= 1 << (idx % 32);
  }


  @Override
  public void clear(int idx) {
    this.mask[idx >> 5] &= ~(1 << (idx % 32));
  }


  @Override
  public boolean get(int idx) {
    if ((this.mask[idx >> 5] & (1 << (idx % 32))) != 0) {
      return true;
    }
    return false;
  }


  @Override
  public void or(int[] other) {
    // The loop runs over this brick's length, so other needs at least as many words, and the same
    // holds for and, sub, copy, equals and intersects.
    for (int i = 0; i < this.mask.length; i++) {
      this.mask[i] |= other[i];
    }
  }


  @Override
  public void and(int[] other) {
    for (int i = 0; i < this.mask.length; i++) {
      this.mask[i] &= other[i];
    }
  }


  @Override
  public void sub(int[] other) {
    for (int i = 0; i < this.mask.length; i++) {
      this.mask[i] &= ~other[i];
    }
  }


  @Override
  public void copy(int[] other) {
    for (int i = 0; i < this.mask.length; i++) {
      this.mask[i] = other[i];
    }
  }


  @Override
  public void invert() {
    for (int i = 0; i < this.mask.length; i++) {
      this.mask[i] = ~this.mask[i];
    }
  }


  @Override
  public int countOnes() {
    int ones = 0;
    for (int i = 0; i < this.mask.length; i++) {
      int val = this.mask[i];
      // Zero words are skipped, so an empty word costs a single test instead of 32.
      if (val == 0) {
        continue;
      }
      for (int j = 0; j < 32; j++) {
        if ((val & (1 << j)) != 0) {
          ones++;
        }
      }
    }
    return ones;
  }


  @Override
  public boolean countFull() {
    for (int i = 0; i < this.mask.length; i++) {
      if (this.mask[i] != 0xFFFFFFFF) {
        return false;
      }
    }
    return true;
  }


  @Override
  public boolean countEmpty() {
    for (int i = 0; i < this.mask.length; i++) {
      if (this.mask[i] != 0) {
        return false;
      }
    }
    return true;
  }


  @Override
  public boolean equals(int otherType, int[] other) {
    // Several potential shortcuts in case we are lucky
    if (this.type == 0 && otherType == 0) {
      return true;
    }
    if (this.type == 2 && otherType == 2) {
      return true;
    }
    // .. and if they are still not equal, check them bit by bit
    for (int i = 0; i < this.mask.length; i++) {
      if (this.mask[i] != other[i]) {
        return false;
      }
    }
    return true;
  }


  @Override
  public boolean intersects(int[] other) {
    for (int i = 0; i < this.mask.length; i++) {
      if ((this.mask[i] & other[i]) != 0) {
        return true;
      }
    }
    return false;
  }

}
