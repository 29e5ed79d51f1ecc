/*
 * Base-2 logarithm computed as a ratio of natural logarithms.
 */
package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls;

public class MathUtils
{
  public static double log2(double value)
  {
    return(Math.log(value)/Math.log(2));
  }
}
