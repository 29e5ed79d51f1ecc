/*
 * Converts frequency band data between a report container and a list of markers, one per sample.
 * create reads relative frequency and absolute power arrays for four bands by code and packs each
 * sample as [index, four relative values, four absolute values]. fillSR writes those eight columns
 * back with the same codes, naming each band and attaching a percent or micro volt unit.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MarkerFrequency extends MarkerImplicitTime
{

    public static final Coding CodingContainer = new Coding("VA", "100006", "Frequency Bands");

    /**
     * Defaults to a 15000 ms time step.
     */
    public MarkerFrequency(int id, JSONArray content)
    {
        super(15000, createId(IdPrefixFrequency, id), content);
    }

    public MarkerFrequency(long timeStepMillis, int id, JSONArray content)
    {
        super(timeStepMillis, createId(IdPrefixFrequency, id), content);
    }

    public static List<MarkerFrequency> create(int id, Container node)
    {
        long     timeStepMillis = (long) ((Num) node.getChild(FieldTimeStep.getCodingValue().code)).getValue();

        // These child codes are the ones fillSR writes, so a container produced by fillSR can be
        // read back by create with the same column order.
        double[] deltaRel  = ((Num) node.getChild("2:23004")).getValues();
        double[] thetaRel  = ((Num) node.getChild("2:23008")).getValues();
        double[] alphaRel  = ((Num) node.getChild("2:22996")).getValues();
        double[] betaRel   = ((Num) node.getChild("2:23000")).getValues();
        double[] deltaAbs  = ((Num) node.getChild("2:22980")).getValues();
        double[] thetaAbs  = ((Num) node.getChild("2:22984")).getValues();
        double[] alphaAbs  = ((Num) node.getChild("2:22972")).getValues();
        double[] betaAbs   = ((Num) node.getChild("2:22976")).getValues();

        // deltaRel sets the sample count, so the other seven arrays must be at least that long.
        List<MarkerFrequency> freqs = new ArrayList<MarkerFrequency>(deltaRel.length);
        for (int i = 0; i < deltaRel.length; i++)
        {
            // Positions 1 to 8 match the indices passed to fillSRArray in fillSR.
            JSONArray content = new JSONArray();
            content.put(i);
            content.put(deltaRel[i]);
            content.put(thetaRel[i]);
            content.put(alphaRel[i]);
            content.put(betaRel[i]);
            content.put(deltaAbs[i]);
            content.put(thetaAbs[i]);
            content.put(alphaAbs[i]);
            content.put(betaAbs[i]);
            freqs.add(new MarkerFrequency(timeStepMillis, id, content));
        }
        return freqs;
    }

    public static Container fillSR(List<MarkerFrequency> list, Root root, Container parent)
    {
        // Needs a non-empty list, since the first marker's time step is used for all of them.
        Container container = MarkerImplicitTime.fillSR(root, parent, list.get(0).timeStepMillis);

        // Note: index 0 is time
        fillSRArray(container, root, list, 1, "MDC", "2:23004", "DeltaBand, RelativeFrequency", "UCUM", "%", "Percent");
        fillSRArray(container, root, list, 2, "MDC", "2:23008", "ThetaBand, RelativeFrequency", "UCUM", "%", "Percent");
        fillSRArray(container, root, list, 3, "MDC", "2:22996", "AlphaBand, RelativeFrequency", "UCUM", "%", "Percent");
        fillSRArray(container, root, list, 4, "MDC", "2:23000", "BetaBand, RelativeFrequency",  "UCUM", "%", "Percent");
        fillSRArray(container, root, list, 5, "MDC", "2:22980", "DeltaBand, AbsolutePower",     "UCUM", "uV", "Micro volt");
        fillSRArray(container, root, list, 6, "MDC", "2:22984", "ThetaBand, AbsolutePower",     "UCUM", "uV", "Micro volt");
        fillSRArray(container, root, list, 7, "MDC", "2:22972", "AlphaBand, AbsolutePower",     "UCUM", "uV", "Micro volt");
        fillSRArray(container, root, list, 8, "MDC", "2:22976", "BetaBand, AbsolutePower",      "UCUM", "uV", "Micro volt");

        return container;
    }

}
