package com.dalvelia.dicom.transfersyntax.jpeg.internal.jpglossless;

/**
 * Decoder for the lossless transfer syntax of any predictor (process 14); the lossless decoder
 * takes every predictor already.
 */
public class JpegLosslessPredDecoder extends JpegLosslessDecoder {
}
