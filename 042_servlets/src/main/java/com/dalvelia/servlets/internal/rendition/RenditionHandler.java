package com.dalvelia.servlets.internal.rendition;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.utils.file.FileUtils;

import java.io.InputStream;

/**
 * This class handles access to the images (renditions). Renditions are
 * announced to this handler, kept in a ring cache and handed out on request
 * by their id.
 */

public class RenditionHandler implements IEventHandler {
 
    /**
     * Adds a new rendition to the cache.
     */
    protected static final int eventAnnounceRendition = EventManager
            .getEventId("anounceRendition");

    /**
     * Request the rendition with the in the payload specified id. Returns a
     * bytearray, that holds the raw data of the image.
     */
    protected static final int eventAccessRendition = EventManager
            .getEventId("accessRendition");

    protected static byte[] errorPage;

    /**
     * Number of slots actually held; ids cycle through rangeSize, which is four times this, so one
     * slot is reused by four different ids.
     */
    protected static final int cacheSize = 512;

    protected static final int rangeSize = 2048;

    protected byte[][] renditions;

    protected String[] contentTypes;

    /**
     * currRendition is the next id to hand out, in 0..rangeSize-1; currPage is which block of
     * cacheSize ids it lies in.
     */
    protected int currRendition, currPage;


    public RenditionHandler() {
        renditions = new byte[cacheSize][];
        contentTypes = new String[cacheSize];
        currRendition = 0;
        currPage = 0;

        if (errorPage == null) {
            InputStream err = RenditionHandler.class
                    .getResourceAsStream("err.jpg");
            errorPage = FileUtils.readFile(err);
        }
    }


    /**
     * The only commands it handles are accessRendition and anounceRendition. In
     * error case it will return with an error page.
     */
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        if (event.getEventId() == eventAnnounceRendition) {
            synchronized (this) {
                Object[] rendition = (Object[]) event.getPayload();
                // The payload must be an Object[] of image bytes and content type; the oldest slot
                // is overwritten.
                renditions[currRendition % cacheSize] = (byte[]) rendition[0];
                contentTypes[currRendition % cacheSize] = (String) rendition[1];

                if (result != null) {
                    result.put("rId", currRendition);
                }

                // Ids wrap at rangeSize, e.g. after 2047 the next id is 0 and currPage becomes 0.
                currRendition = (currRendition + 1) % rangeSize;
                currPage = currRendition / cacheSize;
            }
        } else if (event.getEventId() == eventAccessRendition) {
            try {
                int rId = (Integer) event.getPayload();
                int pId = rId / cacheSize;

                // Served if the id is in the current block, or if it lies in the previous block at
                // a slot not yet overwritten, e.g. rId 600 with currRendition 1000:
                // (512-88)+(1000%512)=912 > 512, so it is a miss.
                if ((currPage == pId)
                        || ((pId == (currPage + rangeSize / cacheSize - 1) % (rangeSize / cacheSize))
                                && (((cacheSize - (rId % cacheSize)) + (currRendition % cacheSize)) <= cacheSize))) {
                    result.put("rendition", renditions[rId % cacheSize]);
                    result.put("contentType", contentTypes[rId % cacheSize]);

                } else {
                    System.out.println("{"
                            + EventManager.getInstance().getSessionId()
                            + "} Warn: cache miss: " + rId + " ("
                            + (rId % cacheSize) + "/" + pId + ")");
                    result.put("rendition", errorPage);
                }
            } catch (Throwable t) {
                System.out.println("{"
                        + EventManager.getInstance().getSessionId()
                        + "} Warn: Trying to access invalid rendition ("
                        + (Integer) event.getPayload() + ")");
                result.put("rendition", errorPage);
            }
        }
    }


    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    }


    public IDiscardControl provideAccessControl() {
        return null;
    }

}
