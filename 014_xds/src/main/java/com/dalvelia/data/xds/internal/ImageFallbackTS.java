/*
 * Treats a document's payload as an image file that ImageIO can read, and handles it as a
 * compressed little-endian transfer syntax. getDimensions reads the image only for its width and
 * height, and returns null on an I/O error. decompress decodes the image and redraws it as three
 * bytes per pixel. It then copies the rows into one array, swaps the pixels to RGB order and cuts
 * the result into parts of the requested size.
 */
package com.dalvelia.data.xds.internal;

import com.dalvelia.dicom.transfersyntaxhandler.ITransferSyntaxHandler;
import com.dalvelia.dicom.transfersyntaxhandler.VRLittleEndianTS;
import com.dalvelia.utils.stream.FlexByteArrayInputStream;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomObject;

/**
 * Internal helper class to handle xds documents.
 * 
 */
public class ImageFallbackTS extends VRLittleEndianTS implements ITransferSyntaxHandler {

    public int[] getDimensions(List<byte[]> items, int frameSize, long maxLength, DicomObject checkExif) {
        try {
            BufferedImage img = ImageIO.read(new FlexByteArrayInputStream(items, maxLength));
            return new int[] { img.getWidth(), img.getHeight() };
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isCompressed() {
        return true;
    }

    public List<byte[]> decompress(List<byte[]> items, int partSize, long maxLength, DicomObject checkExif, int bits)
            throws IOException {
        // 1st step convert to byte buffer with bgr byte order.
        BufferedImage raw = ImageIO.read(new FlexByteArrayInputStream(items, maxLength));
        // Drawing into a TYPE_3BYTE_BGR image turns any source type into three interleaved bytes
        // per pixel in a single bank.
        BufferedImage img = new BufferedImage(raw.getWidth(), raw.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        img.getGraphics().drawImage(raw, 0, 0, null);
        Raster raster = img.getData();
        DataBuffer buffer = raster.getDataBuffer();
        ComponentSampleModel sm = (ComponentSampleModel) raster.getSampleModel();
        int stride = sm.getScanlineStride();
        int h = raster.getHeight();
        int w = raster.getWidth();
        int numBands = sm.getNumBands();
        int numBanks = buffer.getNumBanks();
        // For the BGR image this is 3 bytes times the width, so 100 pixels give 300 bytes per row.
        int rowBytes = numBands * w / numBanks; // TODO: this also has to work for 16 bit

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int bank = 0; bank < numBanks; bank++) {
            switch (buffer.getDataType()) {
            case DataBuffer.TYPE_BYTE:
                for (int i = 0; i < h; i++) {
                    // Only rowBytes are copied from each row start at i * stride, so any scanline
                    // padding past the pixels is dropped.
                    out.write(((DataBufferByte) buffer).getData(bank), i * stride, rowBytes);
                }
                break;
            default:
                break;
            }
        }
        // 1st step done.
        // 2nd step swap blue and red byte of each pixel
        byte[] conv = out.toByteArray();
        // Swaps bytes 0 and 2 of every 3-byte pixel, so B,G,R = 10,20,30 becomes 30,20,10 in R,G,B
        // order.
        for (int i = 0; i < conv.length; i += 3) {
            byte r = conv[i + 2];
            conv[i + 2] = conv[i];
            conv[i] = r;
        }
        // 2nd step done.

        List<byte[]> decompr = new ArrayList<byte[]>();

        // Cuts the buffer into chunks of partSize, so 10 bytes with partSize 4 give parts of 4, 4
        // and 2 bytes.
        for (int p = 0; p < conv.length; p += partSize) {
            int size = Math.min(partSize, conv.length - p);
            byte[] d = new byte[size];
            System.arraycopy(conv, p, d, 0, d.length);
            decompr.add(d);
        }
        return decompr;
    }
}
