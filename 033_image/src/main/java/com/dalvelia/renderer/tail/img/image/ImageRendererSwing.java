/*
 * Tail renderer that draws a given image unshifted onto the content's graphics and hands over its
 * transform stack. Both cached paths redraw through convert and do not reuse an earlier rendition.
 * It also holds lazily created views of three named transforms for a debug painter. That painter
 * marks the view centre, image origin, rotation centre and zoom centre in a raw pixel array.
 */
package com.dalvelia.renderer.tail.img.image;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.trafo.rot.ImageSpaceRotation;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.mem.bi.BIContainer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

public class ImageRendererSwing extends ImageRenderer {
    // debug
    private ImageSpaceTranslation dbgTrafoImgTrans;
    private ImageSpaceRotation dbgTrafoImgRot;
    private ImageSpaceZoom dbgTrafoImgZoom;

    public ImageRendererSwing(IInstance instance,
            Map<String, Object> params) {
        super(instance, params);
    }

    @Override
    public BufferedImage createBufferedImage(int width, int height) {
        // Same pooled container scheme as the JSON renderer, but with 2 as the last argument.
        cont = BIContainer.accessContainer(before.getMemPool(), cont, width, height,
                2);
        return cont.alloc();
    }

    @Override
    public void convert(BufferedImage img, RenderingContent renContent,
            Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,
            int xDisplace, int yDisplace) {
        Graphics2D gc = renContent.gc;
        gc.drawImage(img, 0, 0, null);
        renContent.tStack = tStack;
   }

    @Override
    protected void convertCached(BufferedImage img, RenderingContent renContent) {
        convert(img, renContent, null, null, 0, 0);
    }

    @Override
    protected void convertCachedBorder(RenderingContent cached, BufferedImage img,
            RenderingContent renContent) {
        // The cached content is not read; the border case redraws the whole image.
        convert(img, renContent, null, null, 0, 0);
    }

    /**
     * Writes markers straight into pixels: two blue dots beside the centre given by wi and hi,
     * then red, green and yellow crosses. Each view is fetched from tStack by name the first time
     * and kept in its field.
     */
    private void dbgOut(int[] pixels, int width, int height) {
        // mark center with dots, image origin, rotation center and zoom center with crosses
        debugPaintDot(pixels, width, height, wi / 2 - 1, hi / 2, 0xff0000ff);
        debugPaintDot(pixels, width, height, wi / 2 + 1, hi / 2, 0xff0000ff);
        if (dbgTrafoImgTrans == null) {
            dbgTrafoImgTrans = (ImageSpaceTranslation) tStack.createTrafoView("img.trans");
        }
        Vector2d imgOri = dbgTrafoImgTrans.getDisplaySpaceOffset();
        debugPaintCross(pixels, width, height, imgOri, 0xffff0000);
        if (dbgTrafoImgRot == null) {
            dbgTrafoImgRot = (ImageSpaceRotation) tStack.createTrafoView("img.rot");
        }
        Point2d imgRot = dbgTrafoImgRot.getRotationCenter();
        Point3d rotCenter3d = new Point3d(imgRot.x, imgRot.y, 0d);
        // The rotation centre is a 2D point; it is lifted to z = 0 so the data-to-display matrix
        // can map it, then dropped back to 2D.
        tStack.getDataToDisplay().transform(rotCenter3d);
        Point2d rotCenter2d = new Point2d(rotCenter3d.x, rotCenter3d.y);
        debugPaintCross(pixels, width, height, rotCenter2d, 0xff00ff00);
        if (dbgTrafoImgZoom == null) {
            dbgTrafoImgZoom = (ImageSpaceZoom) tStack.createTrafoView("img.zoom");
        }
        Point3d zoomRot = dbgTrafoImgZoom.getZoomCenter();
        // The zoom centre's own z is discarded before the same mapping.
        Point3d zoomCenter3d = new Point3d(zoomRot.x, zoomRot.y, 0d);
        tStack.getDataToDisplay().transform(zoomCenter3d);
        Point2d zoomCenter2d = new Point2d(zoomCenter3d.x, zoomCenter3d.y);
        debugPaintCross(pixels, width, height, zoomCenter2d, 0xffffff00);
    }
}
