/*
 * Traces the outlines of regions whose unsigned byte values exceed a threshold in a row-major
 * width-by-height image, and collects each visited in-image position into marchs. doMarch stores
 * the image, then alternates between getFirstInsidePixel, which finds a start not yet on a traced
 * outline, and tracePerimeter, which walks one outline using the direction that Step picks. prev
 * and next carry the walk direction from one Step call to the next.
 */
package com.dalvelia.seg.smoothmask;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2i;

public class MarchingSquares {

    private byte[] dest;
    private int threshold;
    List<Point2i> marchs;
    
    private enum Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        STOP};  

    private Direction prev;
    private Direction next;

    int width;
    int height;

    /**
     * Positions outside the image count as outside, so the image border acts as background.
     */
    private boolean isInside(int x, int y) {  
        if(x >= 0 && x < width && y >= 0 && y < height && (dest[x + y*width]&0xff) > threshold)  
            return true;  
        else  
            return false;  
    } 
    
    /**
     * Returns the index just after a step from at-or-below to above the threshold in the flat
     * array, skipping starts already recorded in marchs, or -1 when none remains.
     */
    private int getFirstInsidePixel(int startPoint) {  
        for(int i = startPoint; i < dest.length-1; i++) {  
            if((dest[i]&0xff) <= threshold && (dest[i + 1]&0xff) > threshold) {
                boolean isA = false;
                for (int j = 0; marchs != null && j < marchs.size() && !isA; j++) {
                    int ind = marchs.get(j).x + marchs.get(j).y*width;
                    if(i + 1 == ind)
                        isA = true;
                }
                if(!isA)
                    return i + 1;  
            }
        }  
        return -1;  
    }
    
    /**
     * The four bits describe the 2x2 block whose lower-right pixel is (x, y): 1 upper-left, 2
     * upper-right, 4 lower-left, 8 lower-right. For example, only (x, y) inside gives 8 and a step
     * down. The diagonal cases 6 and 9 are resolved from the previous direction.
     */
    private void Step(int x, int y) {  

        prev = next;  
        int flag = 0;  
          
        if(isInside(x-1, y-1))  
            flag |= 1;  
        if(isInside(x, y-1))  
            flag |= 2;  
        if(isInside(x-1, y))  
            flag |= 4;  
        if(isInside(x, y))  
            flag |= 8;

        switch(flag) {
        case 1: next = Direction.UP; break;  
        case 2: next = Direction.RIGHT; break;
        case 3: next = Direction.RIGHT; break;  
        case 4: next = Direction.LEFT; break;  
        case 5: next = Direction.UP; break;  
        case 6: next = (prev == Direction.UP)?(Direction.LEFT):(Direction.RIGHT); break;  
        case 7: next = Direction.RIGHT; break;  
        case 8: next = Direction.DOWN; break;  
        case 9: next = (prev == Direction.RIGHT)?(Direction.UP):(Direction.DOWN); break;  
        case 10: next = Direction.DOWN; break;  
        case 11: next = Direction.DOWN; break;  
        case 12: next = Direction.LEFT; break;  
        case 13: next = Direction.UP; break;  
        case 14: next = Direction.LEFT; break;  
        default: next = Direction.STOP; break;  
        };

    }   

    public void tracePerimeter(int startPixel) {
        if(marchs == null)
            marchs = new ArrayList<Point2i>();

        // Converts an index to coordinates; for example, width 10 and index 23 give x 3, y 2.
        int x = startPixel % width;  
        int y = startPixel / width;  
        int startX = x;
        int startY = y;
        do {  
            Step(x, y);
            // The walk can step one past the right or bottom edge, so only in-image positions are
            // recorded.
            if(x >= 0 && x < width && y >= 0 && y < height)
                marchs.add(new Point2i(x, y));
            switch(next) {  
            case UP: y--; break;  
            case DOWN: y++; break;  
            case LEFT: x--; break;  
            case RIGHT: x++; break;  
            };  
        } while(x != startX || y != startY);  
    }
    
    public List<Point2i> getMarchs() {
        return marchs;
    }

    public void doMarch(final byte[] dest, int width, int height, int threshold) {
        this.dest = dest;
        this.threshold = threshold;
        this.width = width;
        this.height = height;
        
        int perimeterStart = getFirstInsidePixel(0);
        while(perimeterStart > 0) {
            tracePerimeter(perimeterStart);
            perimeterStart = getFirstInsidePixel(perimeterStart + 1);
        }
    }
}
