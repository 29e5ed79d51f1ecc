/*
 * Converts heart-rate data between a report container and a list of markers, one per sample, with
 * content [sample index, rate]. fillSR writes column 1 back as a single heart-rate array in beats
 * per minute.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MarkerBpm extends MarkerImplicitTime
{

    public static final Coding CodingContainer = new Coding("LN", "8867-4", "Heart Rate");

    private static final Coding UnitBPM = new Coding("UCUM", "{beats}/min", "heart beats per minute");

    /**
     * The unit coding attaches beats per minute to the array that fillSR writes.
     */
    private static final MarkerField FieldHeartRate = new MarkerField(new Coding("LN", "8867-4", "Heart Rate"),
                                                                      UnitBPM);


    /**
     * Defaults to a 500 ms time step.
     */
    public MarkerBpm(int id, JSONArray content)
    {
        super(500, createId(IdPrefixBpm, id), content);
    }

    public MarkerBpm(long timeStepMillis, int id, JSONArray content)
    {
        super(timeStepMillis, createId(IdPrefixBpm, id), content);
    }


    /**
     * The sample count comes from the heart-rate array, and each marker shares the same id built
     * from IdPrefixBpm.
     */
    public static List<MarkerBpm> create(int id, Container node)
    {
        long timeStepMillis = (long) ((Num) node.getChild(FieldTimeStep.getCodingValue().code)).getValue();
        double[] heartRates = ((Num) node.getChild(FieldHeartRate.getCodingValue().code)).getValues();

        List<MarkerBpm> bpms = new ArrayList<MarkerBpm>(heartRates.length);
        for (int i = 0; i < heartRates.length; i++)
        {
            JSONArray content = new JSONArray();
            content.put(i);
            content.put(heartRates[i]);
            bpms.add(new MarkerBpm(timeStepMillis, id, content));
        }
        return bpms;
    }

    public static Container fillSR(List<MarkerBpm> list, Root root, Container parent)
    {
        // Reads the time step from the first marker, so the list must not be empty.
        Container        container = MarkerImplicitTime.fillSR(root, parent, list.get(0).timeStepMillis);

        fillSRArray(container, root, list, 1, FieldHeartRate);

        return container;
    }

}
