package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpgls;

/**
 * The JPEG-LS frame header (SOF55) has the layout of the JPEG one.
 */
public class FrameHeader extends com.dalvelia.dicom.transfersyntax.jpeg.internal.jpglossless.FrameHeader {
}
