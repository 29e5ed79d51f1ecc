package com.dalvelia.thirdparty.zxing;

import java.awt.image.BufferedImage;
import java.io.IOException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Barcodes as images (on ZXing).
 */
public class BarcodeUtil {

	/**
	 * A black on white QR code of the text in an image of width x height pixels.
	 */
	public static BufferedImage writeQRCode(String text, int width, int height) throws IOException {
		try {
			return MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height));
		} catch (WriterException e) {
			throw new IOException("QR code can not be created: " + e.getMessage(), e);
		}
	}
}
