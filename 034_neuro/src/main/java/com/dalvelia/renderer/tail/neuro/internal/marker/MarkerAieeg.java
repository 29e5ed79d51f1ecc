/*
 * Converts amplitude-integrated EEG data between a report container and a list of markers, one
 * marker per sample. create reads a time step and four parallel value arrays from the container's
 * children and packs each sample into a JSON array. fillSR does the reverse, writing each column
 * of the markers' content back as one array child.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MarkerAieeg extends MarkerImplicitTime
{

    public static final Coding CodingContainer      = new Coding("VA", "100005", "Amplitude Integrated EEG");

    private static final MarkerField FieldLeftMin   = new MarkerField("VA", "100501", "Left minimum");
    private static final MarkerField FieldLeftMax   = new MarkerField("VA", "100502", "Left maximum");
    private static final MarkerField FieldRightMin  = new MarkerField("VA", "100503", "Right minimum");
    private static final MarkerField FieldRightMax  = new MarkerField("VA", "100504", "Right maximum");


    /**
     * Uses a 500 ms time step when none is given.
     */
    public MarkerAieeg(int id, JSONArray content)
    {
        super(500, createId(IdPrefixAeeg, id), content);
    }

    public MarkerAieeg(long timeStepMillis, int id, JSONArray content)
    {
        super(timeStepMillis, createId(IdPrefixAeeg, id), content);
    }

    /**
     * Every returned marker gets the same id, built from IdPrefixAeeg and the given number.
     * leftMin sets the sample count, so the other three arrays must be at least that long.
     */
    public static List<MarkerAieeg> create(int id, Container node)
    {
        long timeStepMillis = (long) ((Num) node.getChild(FieldTimeStep.getCodingValue().code)).getValue();
        double[] leftMin = ((Num) node.getChild(FieldLeftMin.getCodingValue().code)).getValues();
        double[] leftMax = ((Num) node.getChild(FieldLeftMax.getCodingValue().code)).getValues();
        double[] rightMin = ((Num) node.getChild(FieldRightMin.getCodingValue().code)).getValues();
        double[] rightMax = ((Num) node.getChild(FieldRightMax.getCodingValue().code)).getValues();

        List<MarkerAieeg> aeegs = new ArrayList<MarkerAieeg>(leftMin.length);
        for (int i = 0; i < leftMin.length; i++)
        {
            // Content layout is [sample index, left min, left max, right min, right max], and the
            // indices passed to fillSRArray in fillSR rely on these positions.
            JSONArray content = new JSONArray();
            content.put(i);
            content.put(leftMin[i]);
            content.put(leftMax[i]);
            content.put(rightMin[i]);
            content.put(rightMax[i]);
            aeegs.add(new MarkerAieeg(timeStepMillis, id, content));
        }
        return aeegs;
    }

    public static Container fillSR(List<MarkerAieeg> list, Root root, Container parent)
    {
        // The list must be non-empty, since the first marker's time step is taken for the whole
        // series.
        Container        container = MarkerImplicitTime.fillSR(root, parent, list.get(0).timeStepMillis);

        fillSRArray(container, root, list, 1, FieldLeftMin);
        fillSRArray(container, root, list, 2, FieldLeftMax);
        fillSRArray(container, root, list, 3, FieldRightMin);
        fillSRArray(container, root, list, 4, FieldRightMax);

        return container;
    }

}
