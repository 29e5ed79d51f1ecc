/*
 * Tail renderer that draws a given image at the origin of a rendering content's graphics and
 * attaches its transform stack to that content. Images come from a pooled container that is kept
 * in cont across calls. Cached renders copy an earlier rendition, or at the border only its
 * pixels.
 */
package com.dalvelia.renderer.tail.img.image;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.mem.bi.BIContainer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public class ImageRendererJSON extends ImageRenderer {
    public ImageRendererJSON(IInstance instance, Map<String, Object> params) {
        super(instance, params);
    }

    @Override
    public BufferedImage createBufferedImage(int width, int height) {
        // The previous container is passed back in, and the returned one is kept for the next
        // call.
        cont = BIContainer.accessContainer(before.getMemPool(), cont, width, height, 1);
        return cont.alloc();
    }

    @Override
    public void convert(BufferedImage img, RenderingContent renContent,
            Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
            int xDisplace, int yDisplace) {
        Graphics2D gc = renContent.gc;
        // trafoMap, params and the displacements are not read, so the image is always drawn
        // unshifted.
        gc.drawImage(img, 0, 0, null);
        renContent.tStack = tStack;
    }

    @Override
    protected void convertCached(BufferedImage img, RenderingContent renContent) {
        // Cached path copies the whole last rendition and draws img unchanged, so a fused layer that
        // did not change stays in the picture.
        lastRendition.copyTo(renContent);
        if (renContent.gc != null) renContent.gc.drawImage(img, 0, 0, null);
    }

    @Override
    protected void convertCachedBorder(RenderingContent cached,
            BufferedImage img, RenderingContent renContent) {
        cached.copyPixTo(renContent);
    }
}
