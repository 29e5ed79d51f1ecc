/*
 * Produces made-up processing results on a simulated clock, filling a JSON response with seven
 * result arrays per call to process. Each call advances the clock by the requested milliseconds,
 * capped at stepLimitMillis. Each producer turns the running total of elapsed time into one item
 * per whole period of its own length, so the output depends on the total time so far and not on
 * how it was split across calls. Producers given a rate below 1 drop periods at random. The handle
 * bodies draw their values from the class-level Random, so a given sequence of calls always yields
 * the same results.
 */
package com.dalvelia.renderer.tail.neuro.internal;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessingMockup
{
    /**
     * Counts elapsed time against a fixed period length. It emits through handle once for each
     * period boundary crossed.
     */
    private abstract class MockupProducer
    {
        /**
         * Period length in milliseconds; every producer built here passes a positive value.
         */
        private long step;
        /**
         * Total milliseconds fed in so far; only its quotient by step matters.
         */
        private long done;
        /**
         * Chance per period of emitting an item; 1 or more means every period emits.
         */
        private double rate;
        /**
         * Created only when rate is below 1, so a null value means no period is ever skipped.
         */
        private Random rand;
        /**
         * Next marker id; raised only for emitted items, so the ids of one producer run 0, 1, 2
         * without gaps.
         */
        private int id;
        
        public MockupProducer(long step)
        {
            this(step, 1);
        }
        
        public MockupProducer(long step, double rate)
        {
            this.step = step;
            this.rate = rate;
            if (rate < 1) rand = new Random(3456);
        }
        
        /**
         * Emits for every period index in [done/step, (done+millis)/step). With step 500, done 300
         * and millis 1000, lastInd is 0 and done becomes 1300, so currInd is 2 and indices 0 and 1
         * are handled with timeMillis 500 and 1000. A later call of 700 then takes done to 2000
         * and handles index 2.
         */
        public void append(JSONArray out, long millis)
        {
            long lastInd = done / step;
            done += millis;
            long currInd = done / step;
            for (long i = lastInd; i < currInd; i++)
            {
                // Emits when nextDouble() is below rate, so a rate of 0 never emits.
                if (rand == null || !(rand.nextDouble() >= rate))
                    handle(out, id++, i, (i + 1) * step);
            }
        }
        
        /**
         * timeMillis is the end of the period, (timeIndex + 1) * step.
         */
        public abstract void handle(JSONArray out, int id, long timeIndex, long timeMillis);
    }
    
    private MockupProducer producerSeizures;
    private MockupProducer producerPatterns;
    private MockupProducer producerAeeg;
    private MockupProducer producerFreq;
    private MockupProducer producerBursts;
    private MockupProducer producerBpms;
    private MockupProducer producerUser;

    /**
     * Milliseconds to sleep after each process call; 0 or less turns both the sleep and its
     * warning off.
     */
    private long delay = 500;
    /**
     * Cap on the milliseconds used per call; -1 removes the cap.
     */
    private long stepLimitMillis = 1000;
    private long doneMillis;
    /**
     * Fixed seed, shared by all handle bodies.
     */
    private Random rand = new Random(7654);
    private boolean didLog;

    public ProcessingMockup()
    {
        this(1);
    }

    /**
     * Scales the detection rates for seizures, patterns and bursts. The bursts producer gets rate
     * * 10, so with the default rate of 1 it emits every period.
     */
    public ProcessingMockup(final double rate)
    {
        producerSeizures = new MockupProducer(100, 0.05 * rate)
        {
            @Override
            public void handle(JSONArray out, int id, long timeIndex, long timeMillis)
            {
                JSONObject seizure = new JSONObject();
                out.put(seizure);
                seizure.put("MarkerID", id);
                seizure.put("Begin", timeMillis);
                seizure.put("End", timeMillis + 100);
                // Picks 1 to 3 types in 0..11 with no duplicates. The inner loop draws again
                // whenever a type already appears in types[0..j).
                int[] types = new int[1 + rand.nextInt(3)];
                for (int j = 0; j < types.length; j++)
                {
                    for(;;)
                    {
                        int type = rand.nextInt(12);
                        int k;
                        for (k = 0; k < j; k++)
                        {
                            if (types[k] == type) break;
                        }
                        if (k == j)
                        {
                            types[j] = type;
                            break;
                        }
                    }
                }
                seizure.put("Type", types);
                seizure.put("Comment", "Comment created by MockupResults.");

            }
        };

        producerPatterns = new MockupProducer(100, 0.05 * rate)
        {
            @Override
            public void handle(JSONArray out, int id, long timeIndex, long timeMillis)
            {
                // Each pattern takes one of these localisation codes, chosen uniformly.
                String[] locs =
                {
                        "l", "r", "f", "m", "o", "g"
                };

                JSONObject pattern = new JSONObject();
                out.put(pattern);
                pattern.put("MarkerID", id);
                pattern.put("Begin", timeMillis);
                pattern.put("End", timeMillis + 100);
                pattern.put("Type", rand.nextInt(5));
                pattern.put("Localisation", locs[rand.nextInt(locs.length)]);
                // Frequency falls in [0.25, 16) and Amplitude in [10, 400).
                pattern.put("Frequency", .25 + rand.nextDouble() * 15.75);
                pattern.put("Amplitude", 10. + rand.nextDouble() * 390);
            }
        };

        producerAeeg = new MockupProducer(500)
        {
            @Override
            public void handle(JSONArray out, int id, long timeIndex, long timeMillis)
            {
                JSONArray row = new JSONArray();
                out.put(row);
                row.put(timeIndex);
                // Each side's max is drawn in [min, 200), so max is never below min.
                double lmin = rand.nextDouble() * 200;
                double rmin = rand.nextDouble() * 200;
                row.put(lmin);          // left min
                row.put(lmin + rand.nextDouble() * (200 - lmin)); // left max
                row.put(rmin);          // right min
                row.put(rmin + rand.nextDouble() * (200 - rmin)); // right max
            }
        };
        
        producerFreq = new MockupProducer(15000)
        {
            @Override
            public void handle(JSONArray out, int id, long timeIndex, long timeMillis)
            {
                JSONArray row = new JSONArray();
                out.put(row);
                row.put(timeIndex);
                // four shares normalised to sum to 100
                double f1 = rand.nextDouble();
                double f2 = rand.nextDouble();
                double f3 = rand.nextDouble();
                double f4 = rand.nextDouble();
                double f = f1 + f2 + f3 + f4;
                double n = 100. / f;
                row.put(  f1 * n);
                row.put(  f2 * n);
                row.put(  f3 * n);
                row.put(  f4 * n);
                // Four further values in [0, 200), giving nine entries per row in all.
                row.put(  rand.nextDouble() * 200);
                row.put(  rand.nextDouble() * 200);
                row.put(  rand.nextDouble() * 200);
                row.put(  rand.nextDouble() * 200);
            }
        };
        
        producerBursts = new MockupProducer(15000, rate * 10)
        {
            @Override
            public void handle(JSONArray out, int id, long timeIndex, long timeMillis)
            {
                JSONArray row = new JSONArray();
                out.put(row);
                row.put(timeIndex);
                double vburst;
                double vibi;
                double tibi;
                double tburst;
                int contIdx;
                int suppFlag;
                // Redraws until the burst values meet both percentage ranges. vdropPercent of at
                // least 40 needs vibi <= 0.6 * vburst, and tsuppPercent of at least 40 needs tibi
                // >= (2/3) * tburst. For example, vburst 200 with vibi 100 gives 50, and tibi 100
                // with tburst 100 gives 50, so that draw is accepted.
                for(;;)
                {
                    vburst = rand.nextDouble() * 400;
                    vibi = rand.nextDouble() * 400;
                    tibi = rand.nextDouble() * 400;
                    tburst = rand.nextDouble() * 400;
                    contIdx = rand.nextInt(5);
                    suppFlag = rand.nextInt(2);
                    boolean valid = false;
                    // The zero cases skip the check to avoid dividing by zero and accept the draw
                    // as it is.
                    if (vburst != 0 && tburst + tibi != 0)
                    {
                        double vdropPercent = ((vburst - vibi) / vburst) * 100;
                        double tsuppPercent = (tibi / (tburst + tibi)) * 100;
                        if (vdropPercent >= 40 && vdropPercent <= 100 && tsuppPercent >= 40 && tsuppPercent <= 100)
                            valid = true;
                    }
                    else
                        valid = true;
                    if (valid) break;
                }
                row.put(vburst);
                row.put(vibi);
                row.put(tibi);
                row.put(tburst);
                row.put(contIdx);
                row.put(suppFlag);
            }
        };
        
        producerBpms = new MockupProducer(500)
        {
            @Override
            public void handle(JSONArray out, int id, long timeIndex, long timeMillis)
            {
                JSONArray row = new JSONArray();
                out.put(row);
                row.put(timeIndex);
                double bpm;
                // About one row in ten gets a bpm in [25, 180); the rest fall in [80, 90).
                if (rand.nextDouble() > 0.9)
                    bpm = 25. + rand.nextDouble() * 155;
                else
                    bpm = 80. + rand.nextDouble() * 10;
                row.put(bpm);
            }
        };
        
        // A rate of 0 with an empty handle, so "markers" is always an empty array.
        producerUser = new MockupProducer(100, 0.00)
        {
            @Override
            public void handle(JSONArray out, int id, long timeIndex, long timeMillis)
            {
            }
        };
    }

    public void setDelay(long delay)
    {
        this.delay = delay;
    }
    
    public void setStepLimitMillis(long stepLimitMillis)
    {
        this.stepLimitMillis = stepLimitMillis;
    }

    /**
     * Returns the milliseconds actually consumed, which is millis capped by stepLimitMillis. A
     * caller asking for 3000 with the default cap gets 1000 back, and progressMillis grows by that
     * amount.
     */
    public long process(JSONObject dataResp, long millis)
    {
        // Logs the warnings only on the first call.
        if (!didLog)
        {
            didLog = true;
            log("WARNING: CREATING MOCKUP PROCESSING RESULTS");
            if (delay > 0)
                log("WARNING: DELAYING PROCESSING BY " + delay + " MS");
        }
        JSONObject results = new JSONObject();
        dataResp.put("results", results);

        if (stepLimitMillis != -1 && millis > stepLimitMillis) millis = stepLimitMillis;
        
        doneMillis += millis;
        dataResp.put("progressMillis", doneMillis);

        JSONArray seizures = new JSONArray();
        results.put("seizures-detections", seizures);
        // Every producer receives the same capped millis, so all the arrays cover the same span of
        // time.
        producerSeizures.append(seizures, millis);

        JSONArray patterns = new JSONArray();
        results.put("pattern-detections", patterns);
        producerPatterns.append(patterns, millis);

        JSONArray aeegs = new JSONArray();
        results.put("aeeg-values", aeegs);
        producerAeeg.append(aeegs, millis);

        JSONArray freqs = new JSONArray();
        results.put("bgfrequency-values", freqs);
        producerFreq.append(freqs, millis);

        JSONArray bursts = new JSONArray();
        results.put("continuity-values", bursts);
        producerBursts.append(bursts, millis);

        JSONArray bpms = new JSONArray();
        results.put("bpm-values", bpms);
        producerBpms.append(bpms, millis);

        JSONArray markers = new JSONArray();
        results.put("markers", markers);
        producerUser.append(markers, millis);

        // Any exception from the sleep, interruption included, is caught and ignored.
        if (delay > 0)
        {
            try 
            {
                Thread.sleep(delay);
            }
            catch(Exception e)
            {
            }
        }
        
        return millis;
    }

    private void log(Object o)
    {
        System.out.println(getClass().getSimpleName() + ": " + o);
    }
}
