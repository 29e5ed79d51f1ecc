/*
 * Draws a canvas chart of four gait events over recent cycles, with one x position per cycle. For
 * each event it shades a band between the smallest and largest of its sub-event values and draws a
 * line with dots through its main value. repaint reads the statistics from
 * PressurePlateStatistics.DEFAULT, using the cycle count set in TherapyManager and the time kept
 * in holder. Repaints come from paintContent when holder reports new data and from
 * TherapyManager's cyclesChanged callback, and setPixelSize keeps the canvas and CanvasHelper at
 * the widget's size.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.Context2d.TextAlign;
import com.google.gwt.canvas.dom.client.Context2d.TextBaseline;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.GaitEvent;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.IGaitCycleStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.IMultiGaitCycleStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.ISingleGaitCycleStatistics;
import com.dalvelia.web.app.host.client.gui.display.neuro.CanvasHelper;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class GaitCycleEventPanel extends AbsolutePanel implements INeuroTherapyPanel {

    private Canvas cv;
    private Context2d gc;
    private CanvasHelper cvh;

    /**
     * Holds the latest plate data; repaint reads only its time field, which chooses the statistics
     * window.
     */
    private PressureDataHolder holder = new PressureDataHolder(true);


    private HtmlColor colorBackground = ITherapyConstants.colorBackground;
    private HtmlColor color1 = new HtmlColor(0, 0, 0, 1);
    private HtmlColor color2 = new HtmlColor(150, 150, 150, 1);
    private HtmlColor color3 = new HtmlColor(50, 50, 50, 1);
    private HtmlColor colorLeft = ITherapyConstants.colorLeft;
    private HtmlColor colorRight = ITherapyConstants.colorRight;

    public GaitCycleEventPanel() {

        // On a dark background (luminance below 0.5) the neutral grid and text colours are
        // inverted so they stay visible, and the right-side colour is brightened by a factor of
        // 1.3.
        if (colorBackground.luminance() < 0.5) {
            color1 = color1.invert();
            color2 = color2.invert();
            color3 = color3.invert();
            colorRight = colorRight.multiply(1.3);
        }

        cv = Canvas.createIfSupported();
        gc = cv.getContext2d();
        cvh = new CanvasHelper(cv);
        // All drawing below passes data coordinates to CanvasHelper, which maps them to pixels
        // using the limits set in repaint.
        cvh.mathCoordSystem = true;
        cvh.switchXY = false;
        cvh.keepAspectRatio = false;
        cvh.setReferenceSize(387);
        this.add(cv);

        // Redraws whenever the number of cycles to show changes, even when no new plate data has
        // arrived.
        TherapyManager.INSTANCE.addListener(new TherapyManager.TherapyListener() {
            @Override
            public void cyclesChanged(int number) {
                GaitCycleEventPanel.this.repaint();
            }
        });

    }

    @Override
    public void setPixelSize(int w, int h) {
        super.setPixelSize(w, h);

        // The coordinate space is made equal to the CSS size so one canvas unit is one screen
        // pixel, and updateCoordinateSpace then lets the helper recompute its mapping for the new
        // size.
        this.setWidgetPosition(cv, 0, 0);
        cv.setPixelSize(w, h);
        cv.setCoordinateSpaceWidth(w);
        cv.setCoordinateSpaceHeight(h);
        cvh.updateCoordinateSpace();

    }

    @Override
    public void repaint() {
        // save and restore bracket the whole paint, so the fonts, alignments, dashes and styles
        // set here do not carry over to the next call.
        gc.save();
        cvh.reset();

        gc.setFillStyle(colorBackground.toString());
        gc.fillRect(0, 0, cv.getCoordinateSpaceWidth(), cv.getCoordinateSpaceHeight());

        int pastXcycles = TherapyManager.INSTANCE.getShowPastCycles();
        IMultiGaitCycleStatistics multi = PressurePlateStatistics.DEFAULT.getStatistics(pastXcycles, holder.time);
        IGaitCycleStatistics[] stats = multi.getCycleStatistics();

        int cycleCount = stats.length;
        // This is the x of the last cycle, held at 1 or more so the x range keeps a nonzero width
        // with zero or one cycles; for 5 cycles it is 4, and the x limits become -0.4 to 4.4.
        int ccm1 = Math.max(1, cycleCount - 1);
        double[] upperHSL = new double[cycleCount];
        double[] lowerHSL =  new double[cycleCount];
        double[] upperHSR = new double[cycleCount];
        double[] lowerHSR = new double[cycleCount];
        double[] upperTOL = new double[cycleCount];
        double[] lowerTOL = new double[cycleCount];
        double[] upperTOR = new double[cycleCount];
        double[] lowerTOR = new double[cycleCount];
        double[] hsl = new double[cycleCount];
        double[] hsr = new double[cycleCount];
        double[] tol = new double[cycleCount];
        double[] tor = new double[cycleCount];


        // Starting at -10 and 70 keeps the y range wide enough for the dashed reference lines at
        // 0, 10, 50 and 60, whatever the data holds.
        double minOcc = -10;
        double maxOcc = 70;

        // Results are stored at index cycleCount-1-i, so stats[0] lands at the right end; with 3
        // cycles, stats[0] is drawn at x=2. An entry that is not an ISingleGaitCycleStatistics
        // leaves zeros at its position.
        for (int i = 0; i < cycleCount; i++) {
            IGaitCycleStatistics s = stats[i];
            if (s instanceof ISingleGaitCycleStatistics) {
                ISingleGaitCycleStatistics ss = (ISingleGaitCycleStatistics) s;
                GaitEvent eHSL = ss.getEvent(true, true);
                GaitEvent eHSR = ss.getEvent(false, true);
                GaitEvent eTOL = ss.getEvent(true, false);
                GaitEvent eTOR = ss.getEvent(false, false);

                // Both bounds start at the main value and widen with each sub-event, so the band
                // always contains the main value and shrinks to a line when subEvents is empty.
                double hslU = eHSL.userEvent, hslL = eHSL.userEvent;
                for (GaitEvent e : eHSL.subEvents) {
                    hslL = Math.min(hslL, e.userEvent);
                    hslU = Math.max(hslU, e.userEvent);
                }
                upperHSL[cycleCount - 1 - i] = hslU;
                lowerHSL[cycleCount - 1 - i] = hslL;
                

                double hsrU = eHSR.userEvent, hsrL = eHSR.userEvent;
                for (GaitEvent e : eHSR.subEvents) {
                    hsrL = Math.min(hsrL, e.userEvent);
                    hsrU = Math.max(hsrU, e.userEvent);
                }
                upperHSR[cycleCount - 1 - i] = hsrU;
                lowerHSR[cycleCount - 1 - i] = hsrL;
                
                double tolU = eTOL.userEvent, tolL = eTOL.userEvent;
                for (GaitEvent e : eTOL.subEvents) {
                    tolL = Math.min(tolL, e.userEvent);
                    tolU = Math.max(tolU, e.userEvent);
                }
                upperTOL[cycleCount - 1 - i] = tolU;
                lowerTOL[cycleCount - 1 - i] = tolL;
                
                
                double torU = eTOR.userEvent, torL = eTOR.userEvent;
                for (GaitEvent e : eTOR.subEvents) {
                    torL = Math.min(torL, e.userEvent);
                    torU = Math.max(torU, e.userEvent);
                }
                upperTOR[cycleCount - 1 - i] = torU;
                lowerTOR[cycleCount - 1 - i] = torL;
                
                hsl[cycleCount - 1 - i] = eHSL.userEvent;
                hsr[cycleCount - 1 - i] = eHSR.userEvent;
                tol[cycleCount - 1 - i] = eTOL.userEvent;
                tor[cycleCount - 1 - i] = eTOR.userEvent;
                
                // Folds this cycle's main values and band bounds into the running y extremes.
                minOcc = MathUtils.min(new double[]{minOcc, eHSL.userEvent, eHSR.userEvent, eTOL.userEvent,
                        eTOR.userEvent, hslL, hsrL, tolL, torL});
                maxOcc = MathUtils.max(new double[]{maxOcc, eHSL.userEvent, eHSR.userEvent, eTOL.userEvent,
                        eTOR.userEvent, hslU, hsrU, tolU, torU});


            }
        }

        // The extremes are rounded outward to multiples of 10 for the grid; for example, a maxOcc
        // of 73.2 gives 80 and a minOcc of -12 gives -20.
        int limUpper = (int) (maxOcc < 0 ? Math.floor(maxOcc/10)*10 :  Math.ceil(maxOcc/10)*10);
        int limLower = (int) (minOcc < 0 ? Math.floor(minOcc/10)*10 :  Math.floor(minOcc/10)*10);
        double range = limUpper - limLower;

        // Each axis gets a 10% margin; with y limits -20 and 80 the span is 100, so the visible y
        // range is -30 to 90.
        cvh.setLimits(-ccm1 / 10.0, ccm1 + ccm1 / 10.0, limLower - range / 10, limUpper + range / 10);

        cvh.setLineWidth(0.5);
        gc.setStrokeStyle(color2.toString());
        // Horizontal grid lines are drawn every 10 units between the rounded limits, then one
        // vertical line per cycle.
        for (int i = limLower; i <= limUpper; i+=10) {
            cvh.lineCoord(0, i);
            cvh.lineCoord(ccm1, i);
            cvh.endLine();
        }
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, limLower);
            cvh.lineCoord(i, limUpper);
            cvh.endLine();
        }

        cvh.setLineWidth(1);
        gc.setStrokeStyle(color1.toString());
        cvh.setLineDash(10, 10);

        // The dashed lines at 0 and 60 use the left colour, and the lines at 50 and 10 use the
        // right colour.
        gc.setStrokeStyle(colorLeft.toString());
        cvh.lineCoord(0, 0);
        cvh.lineCoord(ccm1, 0);
        cvh.endLine();
        cvh.lineCoord(0, 60);
        cvh.lineCoord(ccm1, 60);
        cvh.endLine();

        gc.setStrokeStyle(colorRight.toString());
        cvh.lineCoord(0, 50);
        cvh.lineCoord(ccm1, 50);
        cvh.endLine();
        cvh.lineCoord(0, 10);
        cvh.lineCoord(ccm1, 10);
        cvh.endLine();

        cvh.setLineDash(0);

        // The bands are filled only: their outline is given a transparent stroke and zero width.
        gc.setStrokeStyle("rgba(0,0,0,0)");
        gc.setFillStyle(colorLeft.derive(0.2).toString());
        cvh.setLineWidth(0);

        // Each band is one polygon that runs forward along the upper bounds and back along the
        // lower bounds before it is closed and filled.
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, upperHSL[i]);
        }
        for (int i = cycleCount-1; i >= 0; i--) {
            cvh.lineCoord(i, lowerHSL[i]);
        }
        cvh.endLine(true);
        gc.fill();
        
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, upperTOL[i]);
        }
        for (int i = cycleCount-1; i >= 0; i--) {
            cvh.lineCoord(i, lowerTOL[i]);
        }
        cvh.endLine(true);
        gc.fill();
        
        gc.setFillStyle(colorRight.derive(0.2).toString());
        cvh.setLineWidth(0);
        
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, upperHSR[i]);
        }
        for (int i = cycleCount-1; i >= 0; i--) {
            cvh.lineCoord(i, lowerHSR[i]);
        }
        cvh.endLine(true);
        gc.fill();
        
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, upperTOR[i]);
        }
        for (int i = cycleCount-1; i >= 0; i--) {
            cvh.lineCoord(i, lowerTOR[i]);
        }
        cvh.endLine(true);
        gc.fill();
        
        // line + dots
        cvh.setLineWidth(2);
        
        // Each main value gets a connecting line and a dot per cycle; the first two series are
        // drawn with width 2 and the last two with width 1.
        gc.setStrokeStyle(colorLeft.toString());
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, hsl[i]);
        }
        cvh.endLine();
        for (int i = 0; i < cycleCount; i++) {
            cvh.circle(i, hsl[i], cvh.scaleUnit(2), true, true);
        }
        
        gc.setStrokeStyle(colorRight.toString());
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, hsr[i]);
        }
        cvh.endLine();
        for (int i = 0; i < cycleCount; i++) {
            cvh.circle(i, hsr[i], cvh.scaleUnit(2), true, true);
        }
        
        cvh.setLineWidth(1);
        
        gc.setStrokeStyle(colorLeft.toString());
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, tol[i]);
        }
        cvh.endLine();
        for (int i = 0; i < cycleCount; i++) {
            cvh.circle(i, tol[i], cvh.scaleUnit(2), true, true);
        }
        
        gc.setStrokeStyle(colorRight.toString());
        for (int i = 0; i < cycleCount; i++) {
            cvh.lineCoord(i, tor[i]);
        }
        cvh.endLine();
        for (int i = 0; i < cycleCount; i++) {
            cvh.circle(i, tor[i], cvh.scaleUnit(2), true, true);
        }
        
        // The font size is scaled from 15 reference units. Percent labels sit at the right end (x
        // = ccm1) of each reference line, and their leading spaces push the text clear of the
        // line.
        double fontSize = cvh.scaleUnit(15);
        gc.setFont(fontSize + "px serif");
        gc.setTextAlign(TextAlign.LEFT);
        gc.setTextBaseline(TextBaseline.MIDDLE);
        gc.setFillStyle(color1.toString());
        cvh.fillText("   0%", ccm1, 0);
        cvh.fillText("   10%", ccm1, 10);
        cvh.fillText("   50%", ccm1, 50);
        cvh.fillText("   60%", ccm1, 60);

        
        int maxLabelCount = 20;
        // Aims at no more than about 20 cycle labels. With 50 cycles the step is ceil(48/18) = 3;
        // with 20 or fewer it is 1, and a negative quotient for 0 or 1 cycles is also clamped to
        // 1.
        int labelEvery = (int) Math.max(1, Math.ceil((double)(cycleCount-2) / (double) (maxLabelCount-2)));
        
        gc.setTextAlign(TextAlign.CENTER);
        gc.setTextBaseline(TextBaseline.TOP);
        // Labels are placed 2% of the limit span below limLower with a top baseline. "1" and the
        // last cycle are always labelled, and the inner labels stop half a step early so they do
        // not crowd the last one; with 50 cycles, labels 4 to 46 step by 3, then "50".
        cvh.fillText("1", 0, limLower - (limUpper-limLower)*0.02);
        if (cycleCount > 1)
            cvh.fillText(cycleCount + "", cycleCount-1, limLower - (limUpper-limLower)*0.02);
        int start = labelEvery;
        for (int i = start; i <= cycleCount-2 - labelEvery/2; i+=labelEvery) {
            cvh.fillText(""+(i+1), i, limLower - (limUpper-limLower)*0.02);
        }
        
        // The event names are right-aligned beside the first cycle's values; the guard is needed
        // because those reads use index 0.
        if (cycleCount > 0) {
            gc.setFont("italic " + fontSize + "px serif");
            gc.setTextAlign(TextAlign.RIGHT);
            gc.setTextBaseline(TextBaseline.MIDDLE);
            gc.setFillStyle(colorLeft.toString());
            cvh.fillText("HSL   ", 0, hsl[0]);
            cvh.fillText("TOL   ", 0, tol[0]);
            gc.setFillStyle(colorRight.toString());
            cvh.fillText("HSR   ", 0, hsr[0]);
            cvh.fillText("TOR   ", 0, tor[0]);
        }

        gc.restore();
    }

    @Override
    public void paintContent(PressurePlateDataClient plateData, double dataTimeMillis) {
        // A null plateData is rejected here before holder.update is called.
        if (plateData == null) throw new NullPointerException();

        // Repaints only when holder accepts the data as changed.
        if (!holder.update(plateData, dataTimeMillis)) return;
        repaint();
    }


    /**
     * Prefixes each message with the runtime class's simple name.
     */
    protected void log(Level lvl, String message) {
        ConsoleLog.log(lvl, getClass().getSimpleName() + " - " + message);
    }

}
