/*
 * Converts burst suppression measurements between a report container and a list of markers, one
 * per sample. Unlike the aEEG, heart-rate and frequency markers, content position 0 holds each
 * sample's own value from the Time child rather than the loop index. fillSR writes that column
 * back as a Time array alongside the six measurement columns. Voltages carry a micro volt unit and
 * the two durations a millisecond unit, while the continuity index and suppression flag have no
 * unit.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MarkerBurstSuppression extends MarkerImplicitTime
{

    public static final Coding CodingContainer = new Coding("MDC", "2:23952", "Burst Suppression");

    private static final Coding UnitMicroVolt = new Coding("UCUM", "uV", "Micro volt");
    private static final Coding UnitMilliSecond = new Coding("UCUM", "ms", "millisecond");

    private static final MarkerField FieldVoltageBurst      = new MarkerField(new Coding("VA", "100201", "Voltage Burst"),
                                                                              UnitMicroVolt);
    private static final MarkerField FieldVoltageIBI        = new MarkerField(new Coding("VA", "100202", "Voltage IBI"),
                                                                              UnitMicroVolt);
    private static final MarkerField FieldTimeIBI           = new MarkerField(new Coding("VA", "100203", "Time IBI"),
                                                                              UnitMilliSecond);
    private static final MarkerField FieldTimeBurst         = new MarkerField(new Coding("VA", "100204", "Time Burst"),
                                                                              UnitMilliSecond);
    private static final MarkerField FieldContinuityIndex   = new MarkerField(new Coding("VA", "100205", "Continuity Index"));
    private static final MarkerField FieldSuppressionFlag   = new MarkerField(new Coding("VA", "100206", "Suppression Flag"));


    /**
     * Uses a 15000 ms time step by default, thirty times the 500 ms default of the aEEG and
     * heart-rate markers.
     */
    public MarkerBurstSuppression(int id, JSONArray content)
    {
        super(15000, createId(IdPrefixBurstSuppression, id), content);
    }

    public MarkerBurstSuppression(long timeStepMillis, int id, JSONArray content)
    {
        super(timeStepMillis, createId(IdPrefixBurstSuppression, id), content);
    }

    /**
     * The sample count follows voltageBurst, so the time array and the other five measurement
     * arrays must be at least that long, or indexing past their end throws.
     */
    public static List<MarkerBurstSuppression> create(int id, Container node)
    {
        long timeStepMillis = (long) ((Num) node.getChild(FieldTimeStep.getCodingValue().code)).getValue();
        double[] timeInds = ((Num) node.getChild(FieldTime.getCodingValue().code)).getValues();
        double[] voltageBurst = ((Num) node.getChild(FieldVoltageBurst.getCodingValue().code)).getValues();
        double[] voltageIBI = ((Num) node.getChild(FieldVoltageIBI.getCodingValue().code)).getValues();
        double[] timeIBI = ((Num) node.getChild(FieldTimeIBI.getCodingValue().code)).getValues();
        double[] timeBurst = ((Num) node.getChild(FieldTimeBurst.getCodingValue().code)).getValues();
        double[] continuityIndex = ((Num) node.getChild(FieldContinuityIndex.getCodingValue().code)).getValues();
        double[] suppressionFlag = ((Num) node.getChild(FieldSuppressionFlag.getCodingValue().code)).getValues();

        // Every marker shares one id, built from IdPrefixBurstSuppression and the given number.
        List<MarkerBurstSuppression> list = new ArrayList<MarkerBurstSuppression>(voltageBurst.length);
        for (int i = 0; i < voltageBurst.length; i++)
        {
            // Positions are [time, voltage burst, voltage IBI, time IBI, time burst, continuity
            // index, suppression flag], which match indices 0 to 6 in fillSR.
            JSONArray content = new JSONArray();
            content.put(timeInds[i]);
            content.put(voltageBurst[i]);
            content.put(voltageIBI[i]);
            content.put(timeIBI[i]);
            content.put(timeBurst[i]);
            content.put(continuityIndex[i]);
            content.put(suppressionFlag[i]);
            list.add(new MarkerBurstSuppression(timeStepMillis, id, content));
        }
        return list;
    }

    public static Container fillSR(List<MarkerBurstSuppression> list, Root root, Container parent)
    {
        // The list must be non-empty, because its first marker supplies the time step written for
        // the whole series.
        Container        container = MarkerImplicitTime.fillSR(root, parent, list.get(0).timeStepMillis);

        // Index 0 is written here, unlike the aEEG, heart-rate and frequency markers, which skip
        // their index column.
        fillSRArray(container, root, list, 0, FieldTime);
        fillSRArray(container, root, list, 1, FieldVoltageBurst);
        fillSRArray(container, root, list, 2, FieldVoltageIBI);
        fillSRArray(container, root, list, 3, FieldTimeIBI);
        fillSRArray(container, root, list, 4, FieldTimeBurst);
        fillSRArray(container, root, list, 5, FieldContinuityIndex);
        fillSRArray(container, root, list, 6, FieldSuppressionFlag);

        return container;
    }

}
