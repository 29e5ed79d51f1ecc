/*
 * Paints an ECG paper background: a white fill, then a fine grid, then a main grid over it.
 * Display corners are mapped into data space to find the visible range, and each grid line is
 * mapped back to display through the origin and axis vectors.
 */
package com.dalvelia.renderer.tail.waveform.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class WaveformBackground {
  /**
   * Times the sampling frequency these give spacing in samples, e.g. at 500 Hz the fine grid falls
   * every 20 samples and the main grid every 100.
   */
  protected static final double smallGrid = .04;
  protected static final double mainGrid = .2;

  public static void render(Graphics2D gc, int width, int height, WaveformData wav, Point3d ori, Vector3d col, Vector3d row,
      Matrix4d disp2data, Color mainC, Color smallC)
  {
    Point3d start = new Point3d(0d, 0d, 0d);
    Point3d end = new Point3d(width, height, 0d);

    disp2data.transform(start);
    disp2data.transform(end);

    gc.setColor(Color.white);
    gc.fillRect(0, 0, width, height);

    // Display pixels per data unit. The stroke is 1 up to 0.1, scale*4+0.4 above that (0.5 gives
    // 2.4), and 4 above 0.8.
    double scale = width / (end.x - start.x);
    float stroke = 1f;
    if (scale > 0.1) {
      stroke = (float) (scale * 4 + 0.4);
    }
    if (scale > 0.8) {
      stroke = 4f;
    }

    gc.setStroke(new BasicStroke(stroke));

    gc.setColor(smallC);
    drawGrid(gc, ori, col, row, start, end, width, height, wav.getSamplesFreq() * smallGrid);

    gc.setColor(mainC);
    drawGrid(gc, ori, col, row, start, end, width, height, wav.getSamplesFreq() * mainGrid);
  }

  protected static void drawGrid(Graphics2D gc, Point3d ori, Vector3d col, Vector3d row, Point3d start, Point3d end, int width,
      int height, double main)
  {
    // Bounds snap to multiples of the spacing: spacing 20 with start 35 and end 95 gives 20 and
    // 100, so lines fall at 20, 40, 60 and 80.
    double startX = ((int) (start.x / main)) * main;
    double endX = (((int) (end.x / main)) + 1) * main;
    // The loop counter is a double, so fractional spacings are kept exactly on each step.
    for (double i = startX; i < endX; i += main) {
      double xPos = i * row.x + i * col.x + ori.x;
      gc.drawLine((int) (xPos + 0.5), 0, (int) (xPos + 0.5), height);
    }

    double startY = ((int) (start.y / main)) * main;
    double endY = (((int) (end.y / main)) + 1) * main;
    for (double i = startY; i < endY; i += main) {
      double yPos = i * row.y + i * col.y + ori.y;
      gc.drawLine(0, (int) (yPos + 0.5), width, (int) (yPos + 0.5));
    }
  }
}
