/*
 * Renders a document through Batik's image transcoder into an in-memory ARGB image, optionally
 * pre-filled with a background colour, and holds that image for later retrieval.
 */
package com.dalvelia.thirdparty.svg.batik;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

public class BufferedImageTranscoder extends ImageTranscoder {

    private BufferedImage img = null;
    private Color bgnd;

    public BufferedImageTranscoder(Color bgnd) {
        this.bgnd = bgnd;
    }

    public BufferedImage createImage(int w, int h) {
        final BufferedImage bi = new BufferedImage(w, h,
                BufferedImage.TYPE_INT_ARGB);
        // With a null background the image stays fully transparent, since new TYPE_INT_ARGB pixels
        // have zero alpha.
        if (bgnd != null) {
            final Graphics2D g = (Graphics2D) bi.getGraphics();
            g.setBackground(bgnd);
            g.clearRect(0, 0, bi.getWidth(), bi.getHeight());
        }
        return bi;
    }

    // Keeps the rendered image in memory instead of writing it to the output.
    public void writeImage(BufferedImage img, TranscoderOutput output) {
        // Each call replaces the previous image; getBufferedImage returns null until this has run.
        this.img = img;
    }

    public BufferedImage getBufferedImage() {
        return img;
    }

}
