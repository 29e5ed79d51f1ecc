/*
 * Derives per-gait-cycle walking statistics from pressure-plate channel data and serves them back
 * by time. update() takes each consecutive pair of cycle times not yet seen and locates that
 * cycle's bin range. It detects heel-strike and toe-off events for both feet through
 * calculateEventPair and findEventIndex, and for every pair except the first in the list it
 * computes the full GaitCycleStatId set in create(). Results are cached in gaitCycleMap under the
 * cycle's end time, and getStatistics() walks that cache backwards from a timestamp using the
 * cycle times of the latest update, so it returns nothing before update() has run. Scratch arrays
 * come from memoryMap, a per-instance pool that release() fills and aquire() drains, with MemTrack
 * recording what each computation borrowed.
 */
package com.dalvelia.shared.neuro.therapy;

import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.vec.Point2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds mutable state (cycle cache, last data, array pool), so each instance accumulates results
 * across update calls and the results depend on that call history.
 */
public class PressurePlateStatistics {
	
	/**
	 * One shared instance; its cycle cache and array pool are shared by every caller that goes
	 * through it.
	 */
	@Deprecated
	public static final PressurePlateStatistics DEFAULT = new PressurePlateStatistics();
    
    /**
     * Expected event positions in percent of the gait cycle, on the same 0..100 scale as
     * GaitEvent.userEvent; the order within a cycle is left heel strike 0, right toe off 10, right
     * heel strike 50, left toe off 60.
     */
    public static final int eventHSL = 0;
    public static final int eventTOL = 60;
    public static final int eventHSR = 50;
    public static final int eventTOR = 10;
    public static final int eventRange = 75;
    	
    /**
     * Keyed by a cycle's end time, so a later update recognises a cycle only if its end time is
     * exactly the same Double; entries are only ever added, never removed.
     */
    private Map<Double, SingleGaitCycleStatistics> gaitCycleMap = new HashMap<Double, SingleGaitCycleStatistics>();
    /**
     * Most recent data passed to update; getStatistics reads its cycle time list to decide which
     * cached cycles to return.
     */
    private PressurePlateData lastData;
    
    /**
     * Returns the newest known cycle ending at or before the given time, or null when
     * getStatistics finds none.
     */
    public ISingleGaitCycleStatistics getSingleStatistics(double dataTimeMillis) {
        IMultiGaitCycleStatistics stats = getStatistics(1, dataTimeMillis);
        IGaitCycleStatistics[] cycles = stats.getCycleStatistics();
        if(cycles.length > 0) {
        	return (ISingleGaitCycleStatistics) cycles[0];
        }
        return null;
    }
    
    // This method will return the most recent statistics with 
    // respect to the data time.
    public IMultiGaitCycleStatistics getStatistics(int pastCycles, double dataTimeMillis) {
    	// Determine the latest gait cycle the timestamp falls into, but give priority to 
    	// cycles that are already known.
    	ArrayList<IGaitCycleStatistics> statsList = new ArrayList<IGaitCycleStatistics>();
        if(lastData != null) {
            // Find the first known cycle at or before the data time, then return
            // up to pastCycles cycles in a past direction, including the cycle found.
        	List<Double> times = lastData.getCycleTimes();
            boolean foundCycle = false;
            int count = 0; 
            // Stops at index 1 because index 0 is only ever a cycle start time and never a key in
            // gaitCycleMap. Example: times [0,1000,2000,3000], all three cycles known, dataTime
            // 2500, pastCycles 2: index 3 fails the time test, index 2 is found and added, index 1
            // is added, count reaches 2, giving the cycles ending 2000 and 1000, newest first.
            for(int i = times.size() - 1; i >= 1 && count < pastCycles; i--) {
            	SingleGaitCycleStatistics gcs = gaitCycleMap.get(times.get(i));
            	// Before a match, unknown cycles and cycles ending after the data time are skipped
            	// without counting.
            	if(dataTimeMillis >= times.get(i) && gcs != null && foundCycle == false) {
            		foundCycle = true;
            	}
            	if(foundCycle) {
                	if(gcs != null) {
            			statsList.add(gcs);
            			count++;
                	}
                	else {
                		// Once collection has started, the first gap in the cache ends the run, so
                		// only an unbroken sequence of cycles is returned.
                		break;
                	}
            	}
            }
        }
        
        IGaitCycleStatistics[] stats = statsList.toArray(new IGaitCycleStatistics[0]);
        return new MultiGaitCycleStatistics(stats);
    }
    
    /**
     * Must receive data whose cycle time list extends the previous one for cached cycles to line
     * up, since lookups go by exact end time.
     */
    public void update(PressurePlateData pp) {
        lastData = pp;
        
        int binCount = pp.getBinsPerCycle();
        List<Double> times = pp.getCycleTimes();
        // Visits each consecutive pair (times[i], times[i+1]); a list with fewer than two times
        // yields no cycles.
        for(int i = 0; i <= times.size() - 2; i++) {
            double timeFrom = times.get(i);
            double timeTo = times.get(i + 1);
            // Cycles already computed are skipped, so repeated calls with a growing time list only
            // process the new cycles.
            if(gaitCycleMap.containsKey(timeTo) == false) {
                
            	// The time halfway through the cycle is used to ask for the cycle's bin index,
            	// keeping the lookup away from both boundaries; the cycle then spans binCount bins
            	// from startCycleIdx.
            	PPGaitCycleDataIndex ci = pp.getCycleDataIndex(timeFrom + (timeTo - timeFrom) / 2.0);
                int startIdx = ci.startCycleIdx;
                int endIdx = startIdx + binCount;
                
                
                SingleGaitCycleStatistics stat;
                // The first pair has no predecessor in the map, and create needs one for left
                // swing and right stance, so this cycle only gets its events; its stats map stays
                // empty and contains() reports false for every id.
                if(i == 0) {
                	stat = new SingleGaitCycleStatistics(0, timeFrom, timeTo);
                	collectEvents(stat, startIdx, endIdx, pp);
                }
                else {
                	// Present whenever the previous pair was processed, because that iteration
                	// stored its result under this cycle's start time.
                	SingleGaitCycleStatistics prevStat = gaitCycleMap.get(timeFrom);
                	stat = create(i, startIdx, endIdx, pp, timeFrom, timeTo, prevStat);
                }
                
                // Stored even for the first cycle so that the next cycle can use its events as
                // prevStat.
                gaitCycleMap.put(timeTo, stat);
            }
        }
    }
    
    /**
     * Builds one cycle's statistics: the trajectory crossing point, the events from collectEvents,
     * then each GaitCycleStatId in turn, and finally the left/right asymmetry measures from the
     * values gathered in the loop. cycleIdx indexes the cycle time list and is at least 1 here.
     */
    private SingleGaitCycleStatistics create(int cycleIdx, int startIdx, int endIdx, PressurePlateData pp, double timeFrom, double timeTo, SingleGaitCycleStatistics prevStat) {
        SingleGaitCycleStatistics coll = new SingleGaitCycleStatistics(cycleIdx, timeFrom, timeTo);
        
        PPGaitCycleData bX = pp.getCycleData(PPChannelId.BODY_X_PLUS_PLATE);
        PPGaitCycleData bY = pp.getCycleData(PPChannelId.BODY_Y);
        
        // shifted back by a quarter of a cycle
        int startIdxForIntersect = startIdx - Math.round(pp.getBinsPerCycle() / 4);
        int endIdxForIntersect = endIdx - Math.round(pp.getBinsPerCycle() / 4);
        
        ArrayList<Point2> intersections = new ArrayList<Point2>();
        // Treats the BODY_X_PLUS_PLATE and BODY_Y samples as an x/y trajectory over one cycle and
        // collects the points where it crosses itself.
        findIntersections(bX.getData(), bY.getData(), startIdxForIntersect, endIdxForIntersect, intersections);
        double minYGait = MathUtils.min(bY.getData(), startIdxForIntersect, endIdxForIntersect);
        double maxYGait = MathUtils.max(bY.getData(), startIdxForIntersect, endIdxForIntersect);
        // Keeps only the self-crossing whose y lies closest to the middle of the cycle's BODY_Y
        // range; null when the trajectory never crosses itself.
        Point2 crossing = filterCentralIntersection(minYGait, maxYGait, intersections);
        double cross2CenterRatio = 0.0;
        if(crossing != null) {
        	double halfWidth = (maxYGait - minYGait) / 2.0;
        	double center = minYGait + halfWidth;
        	// Signed position of the crossing relative to the y centre, in half-widths, positive
        	// when below centre. Example: y range -50..50 gives centre 0 and half-width 50, so a
        	// crossing at y 10 gives -0.2.
        	cross2CenterRatio = -(crossing.y - center) / halfWidth;
        }
        
        collectEvents(coll, startIdx, endIdx, pp);

        double stepLengthL = Double.NaN;
        double stepLengthR = Double.NaN;
        double swingTimeL = Double.NaN;
        double swingTimeR = Double.NaN;
        double stanceTimeL = Double.NaN;
        double stanceTimeR = Double.NaN;
        
        // Every constant needs a case here, because the default throws; ids listed as handled at
        // bottom are written after the loop from the side values captured inside it.
        for (GaitCycleStatId id : GaitCycleStatId.values()) {
            switch(id) {
            case SUPPORT: {
                double supp = calculateSupport(startIdx, endIdx, pp);
                coll.stats.put(id, supp);
                break;
            }
            case STEP_LENGTH_LEFT: {
                stepLengthL = calculateStepLength(startIdx, endIdx, coll, pp, true);
                coll.stats.put(id, stepLengthL);
                break;
            }
            case STEP_LENGTH_RIGHT: {
                stepLengthR = calculateStepLength(startIdx, endIdx, coll, pp, false);
                coll.stats.put(id, stepLengthR);
                break;
            }
            case STRIDE_LENGTH: {
                // handled at bottom
                break;
            }
            case STEP_LENGTH_SI: 
            case STEP_LENGTH_SA: 
            case STEP_LENGTH_GA: 
            case STEP_LENGTH_SR: {
            	// handled at bottom
            	break;
            }
            // Left swing and right stance read events from prevStat, which is why the first cycle
            // in the list has no statistics.
            case SWING_TIME_LEFT: {
                swingTimeL = calculateDuration(cycleIdx, startIdx, endIdx, coll, pp, false, true, prevStat);
                coll.stats.put(id, swingTimeL);
                break;
            }
            case STANCE_TIME_LEFT: {
                stanceTimeL = calculateDuration(cycleIdx, startIdx, endIdx, coll, pp, true, true, prevStat);
                coll.stats.put(id, stanceTimeL);
                break;
            }
            case SWING_TIME_RIGHT: {
                swingTimeR = calculateDuration(cycleIdx, startIdx, endIdx, coll, pp, false, false, prevStat);
                coll.stats.put(id, swingTimeR);
                break;
            }
            case STANCE_TIME_RIGHT: {
                stanceTimeR = calculateDuration(cycleIdx, startIdx, endIdx, coll, pp, true, false, prevStat);
                coll.stats.put(id, stanceTimeR);
                break;
            }
            case SWING_TIME_SI: 
            case SWING_TIME_SA: 
            case SWING_TIME_GA: 
            case SWING_TIME_SR: {
            	// handled at bottom
            	break;
            }
            case STANCE_TIME_SI: 
            case STANCE_TIME_SA: 
            case STANCE_TIME_GA: 
            case STANCE_TIME_SR: {
            	// handled at bottom
            	break;
            }
            case DOUBLE_SUPPORT_TIME: {
                double dsTime = calculateDoubleSupportDuration(cycleIdx, startIdx, endIdx, coll, pp);
                coll.stats.put(id, dsTime);
                break;
            }
            case AP_VAR: {
            	// AP_VAR, LAT_VAR and SYMMETRY are left absent when no central crossing was found,
            	// so contains() reports false for them.
            	if(crossing != null)
            		coll.stats.put(id, crossing.x);
                break;
            }
            case LAT_VAR: {
            	if(crossing != null)
            		coll.stats.put(id, crossing.y);
                break;
            }
            // Each timing value is the event's offset, its detected cycle percentage minus the
            // expected percentage from the event constants.
            case TIMING_TO_LEFT:{
            	double lTO = coll.toeOffLeft.offset;
            	coll.stats.put(id, lTO); 
            	break;
            }
            case TIMING_TO_RIGHT: {
            	double rTO = coll.toeOffRight.offset;
            	coll.stats.put(id, rTO); 
            	break;
            }
            case TIMING_HS_LEFT:{
            	double lHS = coll.heelStrikeLeft.offset;
            	coll.stats.put(id, lHS); 
            	break;
            }
            case TIMING_HS_RIGHT:{
            	double rHS = coll.heelStrikeRight.offset;
            	coll.stats.put(id, rHS); 
            	break;
            }
            case SWING_FACTOR_LEFT:{
            	// Left uses the interval from left toe off (60) to the end of the cycle; right
            	// uses right toe off (10) to right heel strike (50).
            	double lS = calculateIntervalForceFraction(startIdx, endIdx, pp, 60, 100, true);
            	coll.stats.put(id, lS); 
            	break;
            }
            case SWING_FACTOR_RIGHT:{
            	double rS = calculateIntervalForceFraction(startIdx, endIdx, pp, 10, 50, false);
            	coll.stats.put(id, rS); 
            	break;
            }
            case SYMMETRY:{
            	if(crossing != null)
            		coll.stats.put(id, cross2CenterRatio); 
            	break;
            }
            case STANCE_DIFF:{
				// Stance uses 0..60 and swing 60..100 of the left cycle;
				// calculateIntervalDifference shifts the right foot's window by 50.
				double stance = calculateIntervalDifference(startIdx, endIdx, pp, 0, 60);
            	coll.stats.put(id, stance); 
            	break;
            }
            case SWING_DIFF:{
				double swing = calculateIntervalDifference(startIdx, endIdx, pp, 60, 100);
            	coll.stats.put(id, swing); 
            	break;
            }
            case TOTAL_DIFF:{
				double total = calculateIntervalDifference(startIdx, endIdx, pp, 0, 100);
            	coll.stats.put(id, total); 
            	break;
            }
            // Spread of the detected cycle percentage across the candidate detections of one
            // event; zero when only one candidate exists.
            case STANDARD_GAIT_DISCREPANCY_HS_LEFT: {
				coll.stats.put(id, calculateGaitDiscrepancy(coll, true, true)); 
				break;
			}
            case STANDARD_GAIT_DISCREPANCY_TO_LEFT: {
				coll.stats.put(id, calculateGaitDiscrepancy(coll, true, false));
				break;
			}
            case STANDARD_GAIT_DISCREPANCY_HS_RIGHT: {
				coll.stats.put(id, calculateGaitDiscrepancy(coll, false, true)); 
				break;
			}
            case STANDARD_GAIT_DISCREPANCY_TO_RIGHT: {
				coll.stats.put(id, calculateGaitDiscrepancy(coll, false, false)); 
				break;
			}
            // Reached only when a GaitCycleStatId constant has no case above.
            default:
                throw new IllegalStateException("Programming error. Missing case.");
            }
        }

        // Calculate asymmetry measures
        coll.stats.put(GaitCycleStatId.STRIDE_LENGTH, stepLengthL + stepLengthR);
        
    	// A NaN or mixed-sign side value makes the derived measure NaN, and
    	// SingleGaitCycleStatistics.contains then reports it as absent.
    	coll.stats.put(GaitCycleStatId.STEP_LENGTH_GA, calcGaitAsymmetry(stepLengthL, stepLengthR));
    	coll.stats.put(GaitCycleStatId.STEP_LENGTH_SA, calcSymmetryAngle(stepLengthL, stepLengthR));
    	coll.stats.put(GaitCycleStatId.STEP_LENGTH_SI, calcSymmetryIndex(stepLengthL, stepLengthR));
    	coll.stats.put(GaitCycleStatId.STEP_LENGTH_SR, calcSymmetryRatio(stepLengthL, stepLengthR));

    	coll.stats.put(GaitCycleStatId.SWING_TIME_GA, calcGaitAsymmetry(swingTimeL, swingTimeR));
    	coll.stats.put(GaitCycleStatId.SWING_TIME_SA, calcSymmetryAngle(swingTimeL, swingTimeR));
    	coll.stats.put(GaitCycleStatId.SWING_TIME_SI, calcSymmetryIndex(swingTimeL, swingTimeR));
    	coll.stats.put(GaitCycleStatId.SWING_TIME_SR, calcSymmetryRatio(swingTimeL, swingTimeR));
    	
        coll.stats.put(GaitCycleStatId.STANCE_TIME_GA, calcGaitAsymmetry(stanceTimeL, stanceTimeR));
    	coll.stats.put(GaitCycleStatId.STANCE_TIME_SA, calcSymmetryAngle(stanceTimeL, stanceTimeR));
    	coll.stats.put(GaitCycleStatId.STANCE_TIME_SI, calcSymmetryIndex(stanceTimeL, stanceTimeR));
    	coll.stats.put(GaitCycleStatId.STANCE_TIME_SR, calcSymmetryRatio(stanceTimeL, stanceTimeR));
    	
    	return coll;
    }
    
    /**
     * Symmetry index in percent: the difference divided by the mean of both values. Example: 0.5
     * and 0.6 give 0.1 / 1.1 * 2 * 100 = 18.18.
     */
    private double calcSymmetryIndex(double first, double second) {
    	if(Double.isNaN(first) || Double.isNaN(second)) {
    		return Double.NaN;
    	}
    	// Values of opposite sign give NaN; a zero paired with a non-zero value passes, e.g. 0 and
    	// 0.5 give 200.
    	if(first < 0 && second > 0 || first > 0 && second < 0) {
    		return Double.NaN;
    	}
		if(Math.abs(first) < 0.001 && Math.abs(second) < 0.001) {
			return 0;
		}
    	// Both negative: the values are negated and swapped, so -0.5 and -0.6 become 0.6 and 0.5
    	// and give -18.18.
    	if(first < 0 && second < 0) {
    		double tmp = first;
    		first = -second;
    		second = -tmp;
    	}
    	return (second - first) / (first + second) * 2.0 * 100;
    }

    /**
     * Symmetry angle in percent, from the angle of the (second, first) pair against the 45 degree
     * diagonal; same-sign input stays within -50..50.
     */
    private double calcSymmetryAngle(double first, double second) {
    	if(Double.isNaN(first) || Double.isNaN(second)) {
    		return Double.NaN;
    	}
    	if(first < 0 && second > 0 || first > 0 && second < 0) {
    		return Double.NaN;
    	}
		if(Math.abs(first) < 0.001 && Math.abs(second) < 0.001) {
			return 0;
		}
    	if(first < 0 && second < 0) {
    		double tmp = first;
    		first = -second;
    		second = -tmp;
    	}
    	// Example: 0.5 and 0.6 give atan(0.8333) = 0.6947, and (0.7854 - 0.6947) / 1.5708 * 100 =
    	// 5.77. A zero second value makes the ratio infinite and the result -50.
    	return  (Math.PI / 4.0 - Math.atan(first / second)) / (Math.PI / 2.0) * 100;
    }

    /**
     * Gait asymmetry as 100 times the natural log of the ratio, with the same NaN, mixed-sign and
     * near-zero rules as the other three measures.
     */
    private double calcGaitAsymmetry(double first, double second) {
    	if(Double.isNaN(first) || Double.isNaN(second)) {
    		return Double.NaN;
    	}
    	if(first < 0 && second > 0 || first > 0 && second < 0) {
    		return Double.NaN;
    	}
		if(Math.abs(first) < 0.001 && Math.abs(second) < 0.001) {
			return 0;
		}
		// Magnitudes under 0.001 are raised to +/-0.001 (zero counts as positive) so the logarithm
		// below never sees a zero ratio or a division by zero.
		if(Math.abs(first) < 0.001) {
			if(first < 0) {
				first = -0.001;
			}
			else {
				first = 0.001;
			}
		}

		if(Math.abs(second) < 0.001) {
			if(second < 0) {
				second = -0.001;
			}
			else {
				second = 0.001;
			}
		}

    	if(first < 0 && second < 0) {
    		double tmp = first;
    		first = -second;
    		second = -tmp;
    	}

    	// Example: 0.5 and 0.6 give ln(1.2) * 100 = 18.23; 0.6 and 0.5 give -18.23.
    	return Math.log(second / first) * 100;
    }
    
    /**
     * Symmetry ratio in percent: how much smaller the smaller value is than the larger, signed by
     * which side is larger.
     */
    private double calcSymmetryRatio(double first, double second) {
    	if(Double.isNaN(first) || Double.isNaN(second)) {
    		return Double.NaN;
    	}
    	if(first < 0 && second > 0 || first > 0 && second < 0) {
    		return Double.NaN;
    	}
		if(Math.abs(first) < 0.001 && Math.abs(second) < 0.001) {
			return 0;
		}
    	if(first < 0 && second < 0) {
    		double tmp = first;
    		first = -second;
    		second = -tmp;
    	}
    	// Example: 0.5 and 0.6 give +1 * (1 - 0.8333) * 100 = 16.67; 0 and 0.5 give 100.
    	return Math.signum(second - first) * Math.abs(1.0 - Math.min(first, second) / Math.max(first, second)) * 100;
    }
    
    
    /**
     * Mean over the cycle's bins of the positive part of the DELOAD channel divided by the body
     * weight estimate. Example: 700 body weight and 70 in every bin give 0.1.
     */
    private double calculateSupport(int startIdx, int endIdx, PressurePlateData pp) {
        PPGaitCycleData deload = pp.getCycleData(PPChannelId.DELOAD);
        double bodyWeight = pp.getBodyWeightEstimate();
        
        // A body weight under 0.01 yields 0 instead of dividing by an almost-zero value.
        if (bodyWeight < 0.01)
            return 0.0;
        
        double support = 0.0;
        for (int i = startIdx; i < endIdx; i++) {
            double d = Math.max(0.0, deload.get(i) - 0.0);
            support += d / bodyWeight;
        }
        support /= (endIdx - startIdx);
        
        return support;
    }

    /**
     * Uses the event's userEvent and those of its sub-events. Example: main 12 and sub-events 10
     * and 15 give 15 - 10 = 5.
     */
    private double calculateGaitDiscrepancy(ISingleGaitCycleStatistics stats, boolean left, boolean heelStrike) {
    	GaitEvent event = stats.getEvent(left, heelStrike);
    	double upper = event.userEvent;
    	double lower = event.userEvent;
    	for(GaitEvent e : event.subEvents) {
    		lower = Math.min(lower, e.userEvent);
    		upper = Math.max(upper, e.userEvent);
    	}
    	return Math.abs(upper - lower);
    }
    
    /**
     * Difference between the two footplate x positions at the heel strike of the requested side,
     * each interpolated at that event's fractional index; positive when that side's plate is
     * further along x.
     */
    private double calculateStepLength(int startIdx, int endIdx, ISingleGaitCycleStatistics stats, PressurePlateData pp, boolean left) {
    	PPGaitCycleData fpdataL = pp.getCycleData(PPChannelId.FOOTPLATE_L_X);
        PPGaitCycleData fpdataR = pp.getCycleData(PPChannelId.FOOTPLATE_R_X);
        
        boolean heelStrike = true;
        
        if(heelStrike) {
        	// Heel strike
        	GaitEvent event = stats.getEvent(left, true);
		    // Left gives left minus right, right gives right minus left, both at that side's own
		    // heel strike.
		    double stepLength = left ? 
		    		event.interpol(fpdataL) - event.interpol(fpdataR) :
				    		event.interpol(fpdataR) - event.interpol(fpdataL);
		    
		    return stepLength;
        }
        else {
        	// Toe off
        	GaitEvent event = stats.getEvent(!left, false);
		    double stepLength = left ? 
		    		event.interpol(fpdataL) - event.interpol(fpdataR) :
				    		event.interpol(fpdataR) - event.interpol(fpdataL);
		    return stepLength;
        }
    }

    /**
     * Adds the two double-support phases in the event order HSL, TOR, HSR, TOL, with each event
     * mapped to a time by calculateEventTime.
     */
    private double calculateDoubleSupportDuration(int cycleIdx, int startIdx, int endIdx, 
            ISingleGaitCycleStatistics stats, PressurePlateData pp) {
        // Calculate double support
        // HS Left, TO Right, HS Right, TO Left
        GaitEvent hsl = stats.getEvent(true,true);
        GaitEvent hsr = stats.getEvent(false,true);
        GaitEvent tol = stats.getEvent(true,false);
        GaitEvent tor = stats.getEvent(false,false);

        double timeHsl = calculateEventTime(cycleIdx, hsl, startIdx, endIdx, pp);
        double timeTor = calculateEventTime(cycleIdx, tor, startIdx, endIdx, pp);
        double timeHsr = calculateEventTime(cycleIdx, hsr, startIdx, endIdx, pp);
        double timeTol = calculateEventTime(cycleIdx, tol, startIdx, endIdx, pp);
        
        // Negative phases from events detected out of order count as zero. Example: HSL 1000, TOR
        // 1120, HSR 1500, TOL 1610 give (120 + 110) / 1000 = 0.23.
        double d1 = Math.max(0.0, timeTor - timeHsl);
        double d2 = Math.max(0.0, timeTol - timeHsr);
        
        return (d1 + d2) / 1000.0;
    }

    /**
     * Returns one phase duration between two events, scaled by 1/1000. prevStat must be non-null
     * when left swing or right stance is requested.
     */
    private double calculateDuration(int cycleIdx, int startIdx, int endIdx, 
            ISingleGaitCycleStatistics stats, PressurePlateData pp, 
            boolean stance, boolean left, ISingleGaitCycleStatistics prevStat) {
        GaitEvent event1;
        GaitEvent event2;
        // Left stance: this HSL to this TOL. Left swing: previous TOL to this HSL. Right stance:
        // previous HSR to this TOR. Right swing: this TOR to this HSR. This follows the event
        // order 0, 10, 50, 60 within a cycle.
        if (left) {
            if (stance) {
            	event1 = stats.getEvent(true,true);
            	event2 = stats.getEvent(true,false);
            }
            else {
            	event1 = prevStat.getEvent(true,false);
            	event2 = stats.getEvent(true,true);
            }
        }
        else {
            if (stance) {
            	event1 = prevStat.getEvent(false,true);
                event2 = stats.getEvent(false,false);
            }
            else {
            	event1 = stats.getEvent(false,false);
                event2 = stats.getEvent(false,true);
            }
        }

        double time1 = calculateEventTime(cycleIdx, event1, startIdx, endIdx, pp);
        double time2 = calculateEventTime(cycleIdx, event2, startIdx, endIdx, pp);
        
        // Negative durations are clamped to zero.
        return Math.max(0.0, (time2 - time1) / 1000.0);
    }

    /**
     * Maps an event's fractional data index to a time by linear interpolation between the start
     * and end times of the cycle that contains it.
     */
    private double calculateEventTime(int cycleIdx, GaitEvent event, int startIdx, int endIdx, PressurePlateData pp) {
    	double eventIdx = event.lowerIndex + event.ratio;
    	
    	int binCount = endIdx - startIdx;
    	
        // Use overflowing events
        if(eventIdx < startIdx) {
        	// An event before the cycle's first bin is timed against the previous cycle, with
        	// startIdx moved back one cycle width; create only passes cycleIdx of 1 or more, so
        	// cycleIdx - 1 is valid. Events at or after endIdx are not moved and extrapolate with
        	// this cycle's duration.
        	cycleIdx -= 1;
        	startIdx -= binCount;
        }
        
        List<Double> cycleTimes = pp.getCycleTimes();
        double cycleStartTime = cycleTimes.get(cycleIdx);
        double cycleEndTime = cycleTimes.get(cycleIdx + 1);

        // Example: startIdx 200, endIdx 300, event index 230.5 and cycle times 1000..2000 give
        // ratio 0.305 and time 1305.
        double cycleRatio = (eventIdx - startIdx) / binCount;
        
        return cycleStartTime + (cycleEndTime - cycleStartTime) * cycleRatio;
    }
    
    /**
     * Finds alternating minima and maxima with hysteresis: after smoothing, a sample at or below
     * lowerlim starts a minimum search and a sample at or above upperlim starts a maximum search.
     * Each switch records the extreme tracked in the raw data during the phase that ended.
     */
    private int[] findMinMax(double[] copY, 
            int filter, double ratio, double[] center_out, 
            ArrayList<Integer> idxMinMaxList, ArrayList<Boolean> isMinimumList) {
        
    	MemTrack mt = new MemTrack(1);
    	
    	int dataCount = copY.length;
        double[] copY_smooth = smoothUniform(copY, filter, mt);
        double minCopY = MathUtils.min(copY_smooth);
        double maxCopY = MathUtils.max(copY_smooth);
        
        center_out[0] = (minCopY + maxCopY) / 2.0;
        
        // ratio 0.5 puts both limits at the midpoint of the smoothed range; ratio 1/3 puts them at
        // one and two thirds, so small wiggles in the middle band cannot switch phases.
        double upperlim = minCopY + (maxCopY - minCopY) * (1 - ratio);
        double lowerlim = minCopY + (maxCopY - minCopY) * ratio;

        ArrayList<Integer> idxMinmax = new ArrayList<Integer>();
        int idxMin = 0;
        int idxMax = 0;
        int searchMin = -1;

        // Example with limits at 1/3 and 2/3 of 0..9: raw values 5, 1, 2, 8, 3, 0 record the
        // minimum at index 1 when 8 is reached, the maximum at index 3 when 0 is reached, and the
        // trailing minimum at index 5 after the loop.
        for (int i = 0; i < dataCount; i++) {

            // Fill minmax detection data
            if (copY_smooth[i] <= lowerlim) {
                if (searchMin != 1) {
                    if (i > 0) {
                        idxMinmax.add(idxMax);
                    }
                    idxMin = i;
                    searchMin = 1;
                }
            }
            if (copY_smooth[i] >= upperlim) {
                if (searchMin != 0) {
                    if (i > 0) {
                        idxMinmax.add(idxMin);
                    }
                    idxMax = i;
                    searchMin = 0;
                }
            }

            // Keep track of the local minimum/maximum
            if (copY[i] < copY[idxMin]) {
                idxMin = i;
            }
            if (copY[i] > copY[idxMax]) {
                idxMax = i;
            }
        }

        // The extreme of the phase still open at the end of the data is appended, so the result is
        // never empty for non-empty data.
        if (searchMin == 0) {
            idxMinmax.add(idxMax);
        }
        else {
            idxMinmax.add(idxMin);
        }

        // The lists are appended to and never cleared, so a caller reusing them receives earlier
        // entries first; each entry is marked a minimum when its raw value is at or below the
        // centre.
        if (idxMinMaxList != null && isMinimumList!= null) {
            for (int i = 0; i < idxMinmax.size(); i++) {
                idxMinMaxList.add(idxMinmax.get(i));
                isMinimumList.add(copY[idxMinmax.get(i)] <= center_out[0]);
            }
        }
        
        // Returns the smoothed array and the kernel to the pool; only the int array built below
        // leaves this method.
        release(mt);
        
        int[] result = new int[idxMinmax.size()];
        for(int i = 0; i < result.length; i++) {
        	result[i] = idxMinmax.get(i);
        }
        
        return result;
    }

    // Find appropriate midpoint, favourizing indices within lower and upper limit
    // This is a large heuristic that will try different ways of finding midpoints, 
    // If multiple midpoints are found, it will select the midpoint closest to expected.
    private int findMidpoint(double[] copY, double[] grfDiff, double idxWS_machine, double idxShiftLowerLimit, double idxShiftUpperLimit) {
    	// Picks the weight-shift index: maxima of grfDiff, the first foot's GRF minus the other's,
    	// mark phases to search; the copY midpoints found near them are candidates, and the one
    	// nearest idxWS_machine is chosen, preferring those inside the limits. Returns -1 when
    	// there is no candidate.
    	double[] tmp = new double[1];
    	ArrayList<Integer> idxMinMaxList = new ArrayList<Integer>();
    	ArrayList<Boolean> isMinList = new ArrayList<Boolean>(); // for each min/max, true if min.

    	boolean hasMaxima = false;
    	
    	// try 1
		findMinMax(grfDiff, 31, 0.5, tmp, idxMinMaxList, isMinList);
		// A maximum is any extreme whose raw value lies above the centre of the smoothed range.
		for(int i = 0; i < isMinList.size(); i++) {
			if(isMinList.get(i) == false) {
				hasMaxima = true;
				break;
			}
		}

		// if there are no maxima
		if(hasMaxima == false) {
			// try 2
			findMinMax(grfDiff, 0, 0.5, tmp, idxMinMaxList, isMinList);
			// The retry appends to the same lists, so the entries of the first attempt, all
			// minima, stay in front of the new ones.
			hasMaxima = false;
			for(int i = 0; i < isMinList.size(); i++) {
				if(isMinList.get(i) == false) {
					hasMaxima = true;
					break;
				}
			}
		}

		// if there are no maxima
		ArrayList<Integer> potentialMidpoints = new ArrayList<Integer>();
		// Without any maximum, candidates come from halfway crossings of copY over the whole
		// window.
		if(hasMaxima == false) {
			int[] mps = findMidpoints(copY, 0, 0.5, idxShiftLowerLimit, idxShiftUpperLimit, false);
			for(int i = 0; i < mps.length; i++) {
				potentialMidpoints.add(mps[i]);
			}
		}
		else {
			// Entry 0 is skipped and idxLast starts at 0, so the first searched segment runs from
			// index 0 to the first maximum after entry 0.
			int idxLast = 0;
			for(int i = 1; i < idxMinMaxList.size(); i++) {
				if(isMinList.get(i) == false) {
					int idxPrev = idxLast;
					int idxCur = idxMinMaxList.get(i);
					
					idxLast = idxCur;

					// The copY minimum between the previous and current maximum starts the slice
					// passed to findMidpoints, so the slice runs from that minimum up to the
					// maximum.
					int idxMin = idxPrev;
					for(int j = idxPrev; j <= idxCur; j++) {
						if(copY[j] < copY[idxMin]) idxMin = j;
					}
					
					double[] part = new double[(idxCur - idxMin) + 1];
					for(int j = 0; j < part.length; j++) {
						part[j] = copY[idxMin + j];
					}
					
					// Limits and results are shifted by idxMin, because findMidpoints indexes the
					// slice from zero; the smoothed 1/3 attempt is retried unsmoothed at 1/2 when
					// it yields nothing.
					int[] mps = findMidpoints(part, 31, 1.0 / 3.0, idxShiftLowerLimit - idxMin, idxShiftUpperLimit - idxMin, false);
					if(mps.length == 0) {
						mps = findMidpoints(part, 0, 0.5, idxShiftLowerLimit - idxMin, idxShiftUpperLimit - idxMin, false);
					}
					for(int j = 0; j < mps.length; j++) {
						potentialMidpoints.add(mps[j] + idxMin);
					}
				}
			}
		}

		if(potentialMidpoints.size() == 0) {
			return -1;
		}

		// The closest candidate overall is kept as a fallback for when no candidate lies inside
		// [idxShiftLowerLimit, idxShiftUpperLimit]; ties keep the earlier candidate.
		int closestIdx = potentialMidpoints.get(0);
		int closestFittingIdx = -1; // closest midpoint within the lower and upper limit
		for(int i = 0; i < potentialMidpoints.size(); i++) {
			int idxToTest = potentialMidpoints.get(i);
			if(Math.abs(idxWS_machine - idxToTest) < Math.abs(idxWS_machine - closestIdx)) {
				closestIdx = idxToTest;
			}
			
			if(idxToTest >= idxShiftLowerLimit && idxToTest <= idxShiftUpperLimit) {
				if(closestFittingIdx == -1) {
					closestFittingIdx = idxToTest;
				}
				else {
					// Weigh between closestFittingIdx and idxToTest
					if(Math.abs(idxWS_machine - idxToTest) < Math.abs(idxWS_machine - closestFittingIdx)) {
						closestFittingIdx = idxToTest;
					}
				}
			}
		}
		
		if(closestFittingIdx != -1) {
			return closestFittingIdx;
		}
		else {
			return closestIdx;
		}
    }
    
    /**
     * Returns the last rising crossing of toCross between iMin and iMax, or -1. Example: data[5] =
     * 2, data[6] = 5, toCross 3: 5 is nearer (1 against 2), so 5 is returned.
     */
    private int findCrossing(double[] data, double toCross, int iMin, int iMax) {
        
        // Find where the data crosses the given value
        int idxCrossing = -1;

        // Run backwards
        for (int j = iMax - 1; j >= iMin; j--) {
            // Equality on both sides also counts, so a flat run equal to toCross is reported at
            // the latest such pair.
            if (data[j] <= toCross && data[j + 1] >= toCross) {
                if (Math.abs(data[j] - toCross) < Math.abs(data[j + 1] - toCross)) {
                    idxCrossing = j;
                }
                else {
                    idxCrossing = j + 1;
                }
                break;
            }
        }
        return idxCrossing;
    }
    
    /**
     * Returns one crossing per minimum-to-next-extreme pair from findMinMax, at the halfway value
     * between them or at zero when preferZeroCrossing is set.
     */
    private int[] findMidpoints(double[] data, int filter, double ratio, double idxShiftLowerLimit, double idxShiftUpperLimit, boolean preferZeroCrossing) {
        // 1. use min and max to find true zero crossing
        // 2. use 0 as baseline and find positive zero crossing
        
        double[] center = new double[1];
        int[] idxMinMax = findMinMax(data, filter, ratio, center, null, null);
        
        // Go over min max behaviour
        ArrayList<Integer> idxSwitchesAll = new ArrayList<Integer>();
        ArrayList<Integer> idxSwitches = new ArrayList<Integer>();
        // Pairs starting at a maximum are skipped, so only rising segments are searched.
        for(int i = 0; i <= idxMinMax.length - 2; i++) {
        	int iMin = idxMinMax[i];
        	int iMax = idxMinMax[i + 1];
        	if(data[iMin] > center[0]) continue; // skip maxima
        	int idxSwitch = -1;
        	if(preferZeroCrossing) {
        		idxSwitch = findCrossing(data, 0, iMin, iMax);
        	}
        	else {
        		double halfway = (data[iMin] + data[iMax]) / 2.0;
        		idxSwitch = findCrossing(data, halfway, iMin, iMax);
        	}
        	if(idxSwitch != -1) {
        		idxSwitchesAll.add(idxSwitch);

        		if(idxSwitch >= idxShiftLowerLimit && idxSwitch <= idxShiftUpperLimit) {
	        		idxSwitches.add(idxSwitch);
        		}
        	}
        }
        
        // When no crossing falls inside the limits, every crossing found is returned rather than
        // none.
        if(idxSwitches.size() == 0) {
        	idxSwitches = idxSwitchesAll;
        }
        
        int[] result = new int[idxSwitches.size()];
        for(int i = 0; i < result.length; i++) {
        	result[i] = idxSwitches.get(i);
        }
        
        return result;
    }
    
    /**
     * Backward differences: velocity is the change from the previous sample, acceleration the
     * change of velocity, and index 0 compares with itself, so both are zero there. accXY is the
     * change of speed (magnitude), not a vector magnitude.
     */
    private void calculateForces(double[] copX, double[] copY, double[] velX, double[] velY, double[] velXY, double[] accY, double[] accXY) {
    	int dataCount = copX.length;
    	// Calculate velocities
    	for(int i = 0; i < dataCount; i++) {
    		// Clamping to 0 avoids reading before the array start.
    		int ip = Math.max(0, i - 1);
    		double velYi = copY[i] - copY[ip];
    		double velXi = copX[i] - copX[ip];
    		double velXYi = Math.sqrt(velXi * velXi + velYi * velYi);
    		velX[i] = velXi;
    		velY[i] = velYi;
    		velXY[i] = velXYi;
    	}
    	
		// Velocity derivative is acceleration
    	for(int i = 0; i < dataCount; i++) {
    		int ip = Math.max(0, i - 1);
    		double accXYi = velXY[i] - velXY[ip];
    		accXY[i] = accXYi;
    		double accYi = velY[i] - velY[ip];
    		accY[i] = accYi;
    	}
    }
    
    /**
     * Builds a centre of pressure from the two foot weights alone: x is the weight-averaged plate
     * x position and y sits at +100 for foot 1 and -100 for foot 2.
     */
    private void calculateCoPNoFoot(double[] weight1_in, double[] plateX1_in, double[] weight2_in, double[] plateX2_in, double[] copX_out, double[] copY_out) {
    	int dataCount = weight1_in.length;
    	for(int i = 0; i < dataCount; i++) {
    		// CoP based on weight difference
            double w1 = weight1_in[i];
            double w2 = weight2_in[i];
            double p1 = plateX1_in[i];
            double p2 = plateX2_in[i];
            
            // Negative weights count as zero in the usual case.
            double w1p = w1 < 0 ? 0 : w1;
            double w2p = w2 < 0 ? 0 : w2;
            
            double wt = w1p + w2p;
            
            // zero / NaN prevention
            
            double x;
            double y;
            
            // When neither clamped weight is positive, raw weights are used instead, and a raw
            // total of exactly zero yields the fixed point (-75, 0) to avoid dividing by zero.
            if(wt <= 0) {
            	wt = w1 + w2;
            	if(wt == 0) {
            		x = -75;
            		y = 0;
            	}
            	else {
                	x = (p1 * w2 + p2 * w1) / wt;
                    y = (100 * w2 + -100 * w1) / wt;
            	}
            }
            else {
                // Example: w1 30, w2 10, p1 0, p2 40 give x = 400 / 40 = 10 and y = (3000 - 1000)
                // / 40 = 50.
                x = (p1 * w1p + p2 * w2p) / wt;
                y = (100 * w1p + -100 * w2p) / wt;
            }
            
            copX_out[i] = x;
            copY_out[i] = y;
    	}
		
    }
    
    /**
     * Reverses in place by swapping mirrored pairs; the middle element of an odd-length array
     * stays put.
     */
    private void reverseArray(double[] a) {
    	int l = a.length;
    	double tmp;
    	for(int i = 0; i < l / 2; i++) {
    		tmp = a[i];
    		a[i] = a[l - 1 - i];
    		a[l - 1 - i] = tmp;
    	}
    }
    
    /**
     * Detects one heel strike and the opposite foot's toe off around a weight shift. The cycle is
     * resampled on a percent grid from 100 before to 60 after the expected shift, the shift index
     * is located, and the search range is narrowed from GRF and CoP y. Events come from
     * findEventIndex, with extra candidates stored as sub-events. The left call sets
     * heelStrikeLeft and toeOffRight, the right call sets heelStrikeRight and toeOffLeft.
     */
    private void calculateEventPair(SingleGaitCycleStatistics coll, int startIdx, int endIdx, PressurePlateData pp, boolean left) {
    	// Single gait cycle
    	MemTrack mt = new MemTrack(30);
        
        // Left pairs HSL (0) with TOR (10), right pairs HSR (50) with TOL (60); the expected shift
        // lies halfway, at 5 or 55.
        double timeEventHS_machine = left ? eventHSL : eventHSR;
        double timeEventTO_machine = left ? eventTOR : eventTOL;
        double timeEventWS_machine = (timeEventHS_machine + timeEventTO_machine) / 2.0;
        
        double res = 1;
        
        int gcDataCount = pp.getGaitCycleDataCount();
        
        PPGaitCycleData sync = pp.getCycleData(PPChannelId.SYNC_DEG);
        // With res 1 this window has 161 samples, and keepWithinCycle false lets it read into the
        // neighbouring cycles' bins.
        double from = timeEventWS_machine - 100;
        double to = timeEventWS_machine + 60;
        // ci holds a fractional data index for each grid sample; every channel below is resampled
        // onto it so all arrays share one index space.
        double[] ci = extractCycleInterpolation(startIdx, endIdx, from, to, res, sync.getData(), false, gcDataCount, mt);
        double[] si = extractInterpolated(startIdx, endIdx, ci, sync, gcDataCount, mt);
        double[] copX = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.BODY_X), gcDataCount, mt);
        double[] copXplate = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.BODY_X_PLUS_PLATE), gcDataCount, mt);
        double[] copY = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.BODY_Y), gcDataCount, mt);
        double[] grfL = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.GRF_L), gcDataCount, mt);
        double[] grfR = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.GRF_R), gcDataCount, mt);
        double[] grf = left ? grfL : grfR;
        double[] grf2 = left ? grfR : grfL;
        double[] footXL = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.FOOT_L_X), gcDataCount, mt);
        double[] footXR = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.FOOT_R_X), gcDataCount, mt);
        double[] footX2 = left ? footXR : footXL; // other side
        
        int dataCount = ci.length;
        
        // Maps the expected shift onto the grid: (5 - (-95)) / 160 * 160 = 100 for 161 samples.
        double idxWS_machine = (timeEventWS_machine - from) / (to - from) * (dataCount - 1);
        
        // Mirrors CoP y for the right side so the same shape search below works for both feet.
        if (!left) {
        	for (int i = 0; i < dataCount; i++) {
        		copY[i] = -copY[i];
        	}
		}
        
        int filter = 5;
        // 5-sample box smoothing for the edge and velocity searches; raw copY is still used to
        // pick exact extremes.
        double[] copX_stat_smooth = smoothUniform(copX, filter, mt);
        double[] copY_stat_smooth = smoothUniform(copY, filter, mt);
        double[] footX2_smooth = smoothUniform(footX2, filter, mt);
        
        double[] velX_stat_smooth = aquire(dataCount, mt);
        double[] velY_stat_smooth = aquire(dataCount, mt);
        double[] velXY_stat_smooth = aquire(dataCount, mt);
        double[] accY_stat_smooth = aquire(dataCount, mt);
        double[] accXY_stat_smooth = aquire(dataCount, mt);
        
        calculateForces(copX_stat_smooth, copY_stat_smooth, 
        		velX_stat_smooth, velY_stat_smooth, 
        		velXY_stat_smooth, accY_stat_smooth, accXY_stat_smooth);
        
        double[] velX_dyn = aquire(dataCount, mt);
        double[] velY_dyn = aquire(dataCount, mt);
        double[] velXY_dyn = aquire(dataCount, mt);
        double[] accY_dyn = aquire(dataCount, mt);
        double[] accXY_dyn = aquire(dataCount, mt);
        
        // The dynamic velocities use the unsmoothed plate-inclusive x and the (possibly mirrored)
        // raw y.
        calculateForces(copXplate, copY, 
        		velX_dyn, velY_dyn, 
        		velXY_dyn, accY_dyn, accXY_dyn);
        
        double[] accXY_dyn_smooth = smoothUniform(accXY_dyn, 5, mt);
        
        if(coll.gaitCycleId == 2) {}
        
        // With idxWS_machine 100 this accepts indices 28 through 127.
        double idxShiftLowerLimit = idxWS_machine - 72;
        double idxShiftUpperLimit = idxWS_machine + 28 - 1;

        double[] grfDiff = aquire(grf.length, mt); // difference curve of both feet
        grfDiff = MathUtils.subArrays(grfDiff, grf, grf2);

        // grfDiff is this foot's GRF minus the other foot's GRF.
        int idxWS = findMidpoint(copY, grfDiff, idxWS_machine, idxShiftLowerLimit, idxShiftUpperLimit);
        
        // Fallback
        if(idxWS == -1) {
        	// Falls back to the expected index, truncated; 100 for a 161-sample window.
        	idxWS = (int) idxWS_machine;
        }
        
        // Search for extremes of curve
        int idxSearchFrom = Math.max(0, idxWS - 50);
        // The extreme searches are bounded to 50 samples on each side of the shift and to the
        // array.
        int idxSearchTo   = Math.min(dataCount - 1, idxWS + 50);
        
        // idxMaxCopY is the highest raw CoP y from the shift forward; it bounds the later search.
        int idxMaxCopY = idxWS;
        for(int i = idxWS; i <= idxSearchTo; i++) {
        	if(copY[i] > copY[idxMaxCopY]) {
        		idxMaxCopY = i;
        	}
        }
        
        // Moves back to this foot's lowest GRF, stopping once this foot is unloaded while the
        // other carries weight.
        int idxFromGRF = idxWS;
        for(int i = idxWS; i >= idxSearchFrom; i--) {
        	if(grf[i] < grf[idxFromGRF]) {
        		idxFromGRF = i;
        	}
        	if(grf[i] <= 0 && grf2[i] > 0) break;
        }
        
        idxSearchFrom = idxFromGRF;
        idxSearchTo = idxMaxCopY;
        
        int idxToGRF = idxSearchTo;
        // The first sample after the shift where the other foot is unloaded and this one loaded
        // caps the search end; otherwise idxMaxCopY does.
        for(int i = idxWS; i <= idxSearchTo; i++) {
        	if(grf2[i] <= 0 && grf[i] > 0) {
        		idxToGRF = i;
        		break;
        	}
        }
        
        idxSearchTo = Math.min(idxSearchTo, idxToGRF);
        
        // correct start edge using copY
        int idxStart = idxSearchFrom;
        // Walking back from the shift, once the smoothed CoP y has started falling backwards, the
        // first rise marks a valley; the raw minimum near it becomes idxStart.
        boolean down = false;
        for(int i = idxWS - 1; i >= idxSearchFrom; i--) {
        	if(copY_stat_smooth[i] < copY_stat_smooth[i + 1]) {
        		down = true;
        	}
        	if(down && copY_stat_smooth[i] > copY_stat_smooth[i + 1]) {
        		int ifrom = Math.max(idxSearchFrom, i - 1);
        		int ito = Math.min(idxWS, i + 3);
        		int imin = ifrom;
        		for(int j = ifrom; j <= ito; j++) {
        			if(copY[j] < copY[imin]) imin = j;
        		}
        		idxStart = imin;
        		break;
        	}
        }
       
        // correct end edge using copY
        int idxEnd = idxSearchTo;
        // Mirror image for the end: after a rise, the first fall marks a peak, and the raw maximum
        // near it becomes idxEnd.
        boolean up = false;
        for(int i = idxWS + 1; i <= idxSearchTo; i++) {
        	if(copY_stat_smooth[i] > copY_stat_smooth[i - 1]) {
        		up = true;
        	}
        	if(up && copY_stat_smooth[i] < copY_stat_smooth[i - 1]) {
        		int ifrom = Math.max(idxWS, i - 3);
        		int ito = Math.min(idxSearchTo, i + 1);
        		int imax = ifrom;
        		for(int j = ifrom; j <= ito; j++) {
        			if(copY[j] > copY[imax]) imax = j;
        		}
        		idxEnd = imax;
        		break;
        	}
        }
        
        	// The heel strike is searched backwards from the shift and may not precede idxStart.
        	int idxHS = findEventIndex(idxWS, idxSearchFrom, idxSearchTo, left, true, ci, pp, startIdx, endIdx);
        	idxHS = Math.max(idxStart, idxHS);
        	
        	// toe off is searched on the reversed interpolation
        	reverseArray(ci);
        	// Toe off is found by the same backward search on the reversed grid, so indices are
        	// mirrored: with 161 samples, shift 100 becomes 60, and the result is mirrored back
        	// and capped at idxEnd.
        	int idxTO = findEventIndex(dataCount - 1 - idxWS, dataCount - 1 - idxSearchTo, dataCount - 1 - idxSearchFrom, !left, false, ci, pp, startIdx, endIdx);
        	idxTO = dataCount - 1 - idxTO;
        	idxTO = Math.min(idxEnd, idxTO);
        	// Restores ci, which createEventObject reads below with forward indices.
        	reverseArray(ci);
        	
			// Keeps heel strike at or before toe off when the two searches cross.
			if(idxTO < idxHS) { // swap
				int idxTmp = idxHS;
				idxHS = idxTO;
				idxTO = idxTmp;
			}
			
			// Coinciding events are pulled one sample apart within [idxStart, idxEnd].
			if(idxTO == idxHS) { // widen from both sides, HS left, TO right
				idxTO = Math.min(idxEnd, idxTO + 1);
				idxHS = Math.max(idxStart, idxHS - 1);
			}
			
			// Widen range by one
			idxStart = Math.max(idxStart - 1, 0);
			// The candidate searches below may use one extra sample on each side.
			idxEnd = Math.min(idxEnd + 1, dataCount - 1);
			
			int minDistance = 3;
			
			// Candidate TO1: the first sign change of smoothed CoP x velocity at least three
			// samples after the shift, refined to the raw x minimum or maximum nearby depending on
			// the direction of the change.
			int idxTO1 = -1; // TO from the CoP x velocity sign change
			for(int i = idxWS + minDistance; i <= idxEnd; i++) {
				if(velX_stat_smooth[i - 1] < 0 && velX_stat_smooth[i] >= 0) {
					int ifrom = Math.max(idxWS, i - 3);
					int ito = Math.min(idxEnd, i + 1);
					int imin = ifrom;
					for(int j = ifrom; j <= ito; j++) {
						if(copX[j] < copX[imin]) imin = j;
					}
					idxTO1 = imin;
					break;
				}
				else if(velX_stat_smooth[i - 1] >= 0 && velX_stat_smooth[i] < 0) {
					int ifrom = Math.max(idxWS, i - 2);
					int ito = Math.min(idxEnd, i + 2);
					int imax = ifrom;
					for(int j = ifrom; j <= ito; j++) {
						if(copX[j] > copX[imax]) imax = j;
					}
					idxTO1 = imax;
					break;
				}
			}
			
			// Candidate TO2: the sample before the first sign change of the plate-inclusive x
			// velocity.
			int idxTO2 = -1; // TO from the CoP-with-plate x velocity sign change
			for(int i = idxWS + minDistance; i <= idxEnd; i++) {
				if(velX_dyn[i - 1] < 0 && velX_dyn[i] >= 0) {
					idxTO2 = i - 1;
					break;
				}
				else if(velX_dyn[i - 1] >= 0 && velX_dyn[i] < 0) {
					idxTO2 = i - 1;
					break;
				}
			}			
			
			// Candidate TO3: the largest plate-inclusive CoP x after the shift; always set, so it
			// is always added.
			int idxTO3 = idxWS;
			for(int i = idxWS + 1; i <= idxEnd; i++) {
				if(copXplate[i] > copXplate[idxTO3]) {
					idxTO3 = i;
				}
			}
			
			// Candidate TO4: after the other foot's smoothed x first rises, every later non-rising
			// step overwrites the result, so the last such step within idxEnd decides.
			int idxTO4 = -1; // TO from the turning point of the other foot's x position
			up = false;
			for(int i = idxWS + minDistance; i <= idxEnd; i++) {
				if(up) {
					if(footX2_smooth[i] <= footX2_smooth[i - 1]) {
						int ifrom = Math.max(idxWS, i - 3);
						int ito = Math.min(idxEnd, i + 1);
						int imax = ifrom;
						for(int j = ifrom; j <= ito; j++) {
							if(footX2[j] > footX2[imax]) imax = j;
						}
						idxTO4 = imax;
					}
				}
				else {
					if(footX2_smooth[i] > footX2_smooth[i - 1]) {
						up = true;
					}
				}
			}
			
			// Candidate HS1: the mirror of TO1, searching backwards from the shift to idxStart.
			int idxHS1 = -1; // HS from the CoP x velocity sign change
			for(int i = idxWS - 1; i >= idxStart; i--) {
				if(velX_stat_smooth[i + 1] < 0 && velX_stat_smooth[i] >= 0) {
					int ifrom = Math.max(idxStart, i - 2);
					int ito = Math.min(idxWS, i + 2);
					int imax = ifrom;
					for(int j = ifrom; j <= ito; j++) {
						if(copX[j] > copX[imax]) imax = j;
					}
					idxHS1 = imax;
					break;
				}
				else if(velX_stat_smooth[i + 1] >= 0 && velX_stat_smooth[i] < 0) {
					int ifrom = Math.max(idxStart, i - 1);
					int ito = Math.min(idxWS, i + 3);
					int imin = ifrom;
					for(int j = ifrom; j <= ito; j++) {
						if(copX[j] < copX[imin]) imin = j;
					}
					idxHS1 = imin;
					break;
				}
			}
				
			// Candidate HS2: the first velocity sign change of plate-inclusive x going backwards
			// from the shift.
			int idxHS2 = -1; // HS from the CoP-with-plate x velocity sign change
			for(int i = idxWS - 1; i >= idxStart; i--) {
				if(velX_dyn[i + 1] < 0 && velX_dyn[i] >= 0) {
					idxHS2 = i;
					break;
				}
				else if(velX_dyn[i + 1] >= 0 && velX_dyn[i] < 0) {
					idxHS2 = i;
					break;
				}
			}

			// Candidate HS3: the smallest plate-inclusive CoP x before the shift; always set.
			int idxHS3 = idxWS;
			for(int i = idxWS - 1; i >= idxStart; i--) {
				if(copXplate[i] < copXplate[idxHS3]) {
					idxHS3 = i;
				}
			}
			
			// HS4 and HS5 only look at the 25 samples before the shift.
			int idxWindowStart = Math.max(idxStart, idxWS - 25);
			int idxMaxAcc = idxWindowStart;
			for(int i = idxWindowStart; i <= idxWS; i++) {
				if(accXY_dyn_smooth[i] > accXY_dyn_smooth[idxMaxAcc]) {
					idxMaxAcc = i;
				}
			}
			
			int idxHS4 = -1; // HS from the acceleration
			
			// find the last point right before the acceleration
			for(int i = idxMaxAcc; i >= idxWindowStart; i--) {
				if(accXY_dyn_smooth[i] <= 0) {
					idxHS4 = i;
					break;
				}
			}
			// Candidate HS4: starting from the last non-positive smoothed acceleration before its
			// peak, the raw acceleration is followed forward to the sample just before it turns
			// positive.
			if(idxHS4 != -1) {
				for(int i = idxHS4 + 1; i <= idxWS; i++) {
					if(accXY_dyn[i] > 0) {
						idxHS4 = i - 1;
						break;
					}
				}
			}
			
			// Backward difference of this foot's GRF, zero at index 0.
			double[] dgrf = aquire(dataCount, mt);
			for(int i = 0; i < dataCount; i++) {
				int ip = Math.max(0, i - 1);
				dgrf[i] = grf[i] - grf[ip];
			}
			double[] dgrf_smooth = smoothUniform(dgrf, 3, mt);
			int idxMaxDgrf = idxWindowStart;
			for(int i = idxWindowStart; i <= idxWS; i++) {
				if(dgrf_smooth[i] > dgrf_smooth[idxMaxDgrf]){
					idxMaxDgrf = i;
				}
			}
			
			// Candidate HS5: from the steepest GRF rise, walks back tracking the lowest smoothed
			// slope (steps under 0.01 ignored) until the slope is non-positive or climbs 0.1 above
			// that low.
			int idxHS5 = -1;
			int idxLastMin = idxMaxDgrf;
			for(int i = idxMaxDgrf - 1; i >= idxWindowStart; i--) {
				
				if(dgrf_smooth[i] < dgrf_smooth[idxLastMin] - 0.01) {
					idxLastMin = i;
				}
				if(dgrf_smooth[i] <= 0 || dgrf_smooth[i] > dgrf_smooth[idxLastMin] + 0.1) {
					int ifrom = Math.max(idxStart, idxLastMin - 2);
					int ito = Math.min(idxEnd, idxLastMin + 2);
					int imin = ifrom;
					for(int j = ifrom; j <= ito; j++) {
						if(dgrf[j] < dgrf[imin]) imin = j;
					}
					// Refines to the raw minimum within two samples, then moves to just before the
					// first raw slope that is positive and 0.1 above it.
					for(int k = imin + 1; k <= idxMaxDgrf; k++) {
						if(dgrf[k] > 0 && dgrf[k] > dgrf[imin] + 0.1) {
							imin = k - 1;
							break;
						}
					}
					idxHS5 = imin;
					break;
				}
			}
        	
			// Only candidates that were found become sub-events; calculateGaitDiscrepancy measures
			// their spread.
			ArrayList<GaitEvent> addListHS = new ArrayList<GaitEvent>();
			ArrayList<GaitEvent> addListTO = new ArrayList<GaitEvent>();
			if(idxTO1 >= 0) addListTO.add(createEventObject(ci, si, startIdx, endIdx, !left, false, idxTO1, timeEventTO_machine));
			if(idxTO2 >= 0) addListTO.add(createEventObject(ci, si, startIdx, endIdx, !left, false, idxTO2, timeEventTO_machine));
			if(idxTO3 >= 0) addListTO.add(createEventObject(ci, si, startIdx, endIdx, !left, false, idxTO3, timeEventTO_machine));
			if(idxTO4 >= 0) addListTO.add(createEventObject(ci, si, startIdx, endIdx, !left, false, idxTO4, timeEventTO_machine));
			if(idxHS1 >= 0) addListHS.add(createEventObject(ci, si, startIdx, endIdx,  left, true , idxHS1, timeEventHS_machine));
			if(idxHS2 >= 0) addListHS.add(createEventObject(ci, si, startIdx, endIdx,  left, true , idxHS2, timeEventHS_machine));
			if(idxHS3 >= 0) addListHS.add(createEventObject(ci, si, startIdx, endIdx,  left, true , idxHS3, timeEventHS_machine));
			if(idxHS4 >= 0) addListHS.add(createEventObject(ci, si, startIdx, endIdx,  left, true , idxHS4, timeEventHS_machine));
			if(idxHS5 >= 0) addListHS.add(createEventObject(ci, si, startIdx, endIdx,  left, true , idxHS5, timeEventHS_machine));

			// The main events use the findEventIndex results; the candidates are attached to them.
			GaitEvent eventHS = createEventObject(ci, si, startIdx, endIdx, left, true, idxHS, timeEventHS_machine, addListHS.toArray(new GaitEvent[0]));
        	GaitEvent eventTO = createEventObject(ci, si, startIdx, endIdx, !left, false, idxTO, timeEventTO_machine, addListTO.toArray(new GaitEvent[0]));
        	
			// Each call fills one heel strike and the opposite toe off, so both calls in
			// collectEvents are needed for all four events.
			if(left) {
				coll.heelStrikeLeft = eventHS;
				coll.toeOffRight = eventTO;
			}
			else {
				coll.heelStrikeRight = eventHS;
				coll.toeOffLeft = eventTO;
			}
		
    	// Returns every array borrowed above, including ci, to the pool; the GaitEvent objects
    	// keep only numbers.
    	release(mt);
    }

	/**
	 * Turns a grid index into a GaitEvent: the fractional data index from ci gives lower and upper
	 * bins and the interpolation ratio, and the sync channel gives the cycle percentage.
	 */
	private GaitEvent createEventObject(double[] ci, double[] si, int startIdx, int endIdx, boolean left, 
			boolean heelStrike, int idxEvent, double machineEvent, GaitEvent[] subEvents) {
        double indexInData = ci[idxEvent];
        int lowerIndex = (int)Math.floor(indexInData);
        int upperIndex = (int)Math.ceil(indexInData);
        // Heel strikes use the bin at or before the fractional index, toe offs the bin at or after
        // it.
        int eventIndex = heelStrike ? lowerIndex : upperIndex;
        
        // Sync is in degrees, so dividing by 3.6 gives percent: 180 degrees is 50.
        double userEvent = si[idxEvent] / 3.6;
        
        // Shift events lying outside the cycle by a full cycle
        if(userEvent < 98 && indexInData >= endIdx) {
        	// An event in the next cycle's bins whose percentage has wrapped is moved past 100,
        	// and one in the previous cycle's bins below 0. Example: endIdx 300, index 305, sync
        	// 18 degrees gives 5, stored as 105; values within 2 of the wrap stay as they are.
        	userEvent += 100;
        }
        else if(userEvent > 2.0 && indexInData < startIdx) {
        	userEvent -= 100;
        }

        GaitEvent gaitEvent = new GaitEvent(heelStrike, left, eventIndex, 
        		lowerIndex, upperIndex, indexInData - lowerIndex, machineEvent, userEvent, subEvents);
		return gaitEvent;
	}
	
	/**
	 * Same as above with no sub-events.
	 */
	private GaitEvent createEventObject(double[] ci, double[] si, int startIdx, int endIdx, boolean left, 
			boolean heelStrike, int idxEvent, double machineEvent) {
		return createEventObject(ci, si, startIdx, endIdx, left, heelStrike, idxEvent, machineEvent, new GaitEvent[0]);
	}
	
    /**
     * Searches backwards from idxWS towards idxFrom for the event index on the given grid. It
     * finds the latest rise of the other foot's distance-weighted share of GRF, narrows to the
     * weighted GRF difference, and settles on the slowest point of a CoP built from foot weights
     * alone. Arrays borrowed here are released before returning.
     */
    private int findEventIndex(int idxWS, int idxFrom, int idxTo, 
    		boolean left, boolean heelStrike, double[] ci, PressurePlateData pp, int startIdx, int endIdx
    		) {
    	MemTrack mt = new MemTrack(25);
    	    	
    	int dataCount = ci.length;
    	int gcDataCount = pp.getGaitCycleDataCount();
    	
    	// Load calculation data and possibly mirror the channels
        double[] grfL = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.GRF_L), gcDataCount, mt);
        double[] grfR = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.GRF_R), gcDataCount, mt);
        double[] grf1 = left ? grfL : grfR;
        double[] grf2 = left ? grfR : grfL;
        double[] plateL = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.FOOTPLATE_L_X), gcDataCount, mt);
        double[] plateR = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.FOOTPLATE_R_X), gcDataCount, mt);
        double[] plate1 = left ? plateL : plateR;
        double[] plate2 = left ? plateR : plateL;
        double[] weightL = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.FOOT_L_W), gcDataCount, mt);
        double[] weightR = extractInterpolated(startIdx, endIdx, ci, pp.getCycleData(PPChannelId.FOOT_R_W), gcDataCount, mt);
        double[] weight1 = left ? weightL : weightR;
        double[] weight2 = left ? weightR : weightL;
        
        // For toe off both plate x channels are negated in place; plate1 and plate2 are these same
        // arrays, so the CoP below sees the negated values, while the distance is unchanged
        // because only the sign of dx flips.
        if(!heelStrike) {
        	for (int i = 0; i < dataCount; i++) {
        		plateL[i] = -plateL[i];
        		plateR[i] = -plateR[i];
        	}
        }
        
        int filtersize = 5;
        
        // Calculate simulated CoP without feet
        double[] copXnew = aquire(dataCount, mt);
        double[] copYnew = aquire(dataCount, mt);
        // CoP from the foot weights and plate positions, then the speed of that CoP smoothed with
        // a 5-sample box filter.
        calculateCoPNoFoot(weight1, plate1, weight2, plate2, copXnew, copYnew);

        // Calculate the forces for the new CoP
        double[] velXnew = aquire(dataCount, mt);
        double[] velYnew = aquire(dataCount, mt);
        double[] velXYnew = aquire(dataCount, mt);
        double[] accYnew = aquire(dataCount, mt);
        double[] accXYnew = aquire(dataCount, mt);
        calculateForces(copXnew, copYnew, velXnew, velYnew, velXYnew, accYnew, accXYnew);
        double[] velXYnew_smooth = smoothUniform(velXYnew, filtersize, mt);
        
        // Calculate distance between both feet
        double[] distance = aquire(dataCount, mt);
        // Combines the plates' x separation with a fixed 200 in y, so the distance is never below
        // 200.
        for(int i = 0; i < dataCount; i++) {
            double dx = plate1[i] - plate2[i];
            double dy = 200;
            distance[i] = Math.sqrt(dx * dx + dy * dy);
        }
        
        // Relative grf
        double[] grf2Rel = aquire(dataCount, mt);
        double[] grf2RelWeighted = aquire(dataCount, mt);
        for(int i = 0; i < dataCount; i++) {
        	// Share of the other foot in the total GRF in percent, with the total floored at 0.1.
        	// Example: 300 and 100 give 25.
        	grf2Rel[i] = 100 * grf2[i] / Math.max(0.1, grf1[i] + grf2[i]);
        	
        	grf2RelWeighted[i] = grf2Rel[i] * distance[i];
        }
        
        // Create deltas
        double[] deltaGrf2Rel = aquire(dataCount, mt);
        // Index 0 is not written, so it keeps whatever the array from the pool held.
        for(int i = 1; i < dataCount; i++) {
        	deltaGrf2Rel[i] = grf2RelWeighted[i] - grf2RelWeighted[i - 1];
        }
        
        double[] deltaGrf2Rel_smooth = smoothUniform(deltaGrf2Rel, filtersize, mt);
        
        // Weighted grf difference of both feet
        double[] diffGRF = aquire(dataCount, mt);
        for(int i = 1; i < dataCount; i++) {
        	diffGRF[i] = (grf2[i] - grf1[i]) * distance[i];
        }
        
        double[] deltaDiffGRF = aquire(dataCount, mt);
        for(int i = 1; i < dataCount; i++) {
        	deltaDiffGRF[i] = diffGRF[i] - diffGRF[i - 1];
        }
        
        // Work
        double[] work = aquire(dataCount, mt);
        for(int i = 1; i < dataCount; i++) {
        	double d1 = grf1[i - 1] - grf2[i - 1];
        	double d2 = grf1[i] - grf2[i];
        	work[i] = (d2 - d1) * distance[i];
        }
        
        int idxUpper_smooth = idxFrom;
        // Latest index at or before idxWS where the smoothed share is not falling; idxFrom if
        // none.
        for(int i = idxWS; i >= idxFrom; i--) {
        	if(deltaGrf2Rel_smooth[i] >= 0) {
        		idxUpper_smooth = i;
        		break;
        	}
        }
        int idxLower_smooth = idxFrom;
        // Further back, the first index where it is not rising; idxFrom if none.
        for(int i = idxUpper_smooth - 1; i >= idxFrom; i--) {
        	if(deltaGrf2Rel_smooth[i] <= 0) {
        		idxLower_smooth = i;
        		break;
        	}
        }
        
        int idxUpper = idxUpper_smooth;
        // Both smoothed indices are moved to the raw extreme within (filtersize - 1) / 2 = 2
        // samples, because smoothing shifts extremes.
        for(int i = Math.max(idxFrom, idxUpper_smooth - (filtersize - 1) / 2); 
        		i <= Math.min(idxWS, idxUpper_smooth + (filtersize - 1) / 2); i++) {
        	if(grf2RelWeighted[i] > grf2RelWeighted[idxUpper]) {
        		idxUpper = i;
        	}
        }
        int idxLower = idxLower_smooth;
        for(int i = Math.max(idxFrom, idxLower_smooth - (filtersize - 1) / 2); 
        		i <= idxUpper; i++) {
        	if(grf2RelWeighted[i] < grf2RelWeighted[idxLower]) {
        		idxLower = i;
        	}
        }
        
        
        // Latest index from idxUpper back to idxLower where the weighted GRF difference is not
        // falling, or idxLower.
        int idxMaxDiff = idxLower;
        for(int i = idxUpper; i >= idxLower; i--) {
        	if(deltaDiffGRF[i] >= 0) {
        		idxMaxDiff = i;
        		break;
        	}
        }

        int idxMinVel1_smooth = idxMaxDiff;
        // Moves forward to the sample before the smoothed speed first rises, stopping at idxWS.
        for(int i = idxMinVel1_smooth + 1; i <= idxWS; i++) {
        	if(velXYnew_smooth[i] > velXYnew_smooth[i - 1]) {
        		idxMinVel1_smooth = i - 1;
        		break;
        	}
        }
        // Then moves back while the speed keeps falling towards earlier samples, ending at the
        // bottom of that valley.
        for(int i = idxMinVel1_smooth - 1; i >= idxLower; i--) {
        	if(velXYnew_smooth[i] >= velXYnew_smooth[i + 1]) {
        		idxMinVel1_smooth = i + 1;
        		break;
        	}
        }
        
        int idxMinVel1 = idxMinVel1_smooth;
        // Final refinement to the raw speed minimum within 2 samples, kept inside [idxLower,
        // idxWS].
        for(int i = Math.max(idxLower, idxMinVel1_smooth - (filtersize - 1) / 2); 
        		i <= Math.min(idxWS, idxMinVel1_smooth + (filtersize - 1) / 2); i++) {
        	if(velXYnew[i] < velXYnew[idxMinVel1]) {
        		idxMinVel1 = i;
        	}
        }
        
        int idxEvent = idxMinVel1;

        release(mt);
    	
    	return idxEvent;
    }
    
    /**
     * Runs the left pair, then the right pair; each writes different event fields, so the order
     * does not change the result.
     */
    private void collectEvents(SingleGaitCycleStatistics coll, int startIdx, int endIdx, PressurePlateData pp) {

    	calculateEventPair(coll, startIdx, endIdx, pp, true);
    	calculateEventPair(coll, startIdx, endIdx, pp, false);
    }
    
    /**
     * Compares left foot weight over [from, to] percent with right foot weight over the same
     * window moved by half a cycle. The mean of right minus left is divided by the largest
     * possible gap between the feet over the cycle.
     */
    private double calculateIntervalDifference(int startIdx, int endIdx, PressurePlateData pp, double from, double to) {
    	// Interpolate synchronized interval of both feet and compare them
    	MemTrack mt = new MemTrack(5);
    	
        double resolution = 1;
        
        PPGaitCycleData sync = pp.getCycleData(PPChannelId.SYNC_DEG);
        PPGaitCycleData l = pp.getCycleData(PPChannelId.FOOT_L_W);
        PPGaitCycleData r = pp.getCycleData(PPChannelId.FOOT_R_W);
        int gcDataCount = pp.getGaitCycleDataCount();
        
        // The right interval is shifted by half a cycle.
        
        double[] lci = extractCycleInterpolation(startIdx, endIdx, from, to, resolution, sync.getData(), true, gcDataCount, mt);
        // keepWithinCycle is true, so windows past 100 wrap onto this cycle's own bins.
        double[] li = extractInterpolated(startIdx, endIdx, lci, l, gcDataCount, mt);
        // Both windows have the same width, so li and ri have the same length.
        double[] rci = extractCycleInterpolation(startIdx, endIdx, from + 50, to + 50, resolution, sync.getData(), true, gcDataCount, mt);
        double[] ri = extractInterpolated(startIdx, endIdx, rci, r, gcDataCount, mt);
        
        // Negative weights count as zero in the mean.
        for(int i = 0; i < li.length; i++) {
        	li[i] = Math.max(0, li[i]);
        	ri[i] = Math.max(0, ri[i]);
        }
        
        double[] diff = aquire(ri.length, mt);
        diff = MathUtils.subArrays(diff, ri, li);
        
        double meanDiff = MathUtils.mean(diff);
        
        // The denominator uses minima clamped to zero; a near-zero denominator returns 0.
        double minL = Math.max(0, MathUtils.min(l.getData(), startIdx, endIdx));
        double maxL = MathUtils.max(l.getData(), startIdx, endIdx);
        double minR = Math.max(0, MathUtils.min(r.getData(), startIdx, endIdx));
        double maxR = MathUtils.max(r.getData(), startIdx, endIdx);
        double maxDiff = Math.max(maxL - minR, maxR - minL);
        
        release(mt);
        
        if(Math.abs(maxDiff) < 0.001) {
        	return 0;
        }

        return meanDiff / maxDiff;
    }

    /**
     * Positive weight summed over [from, to] percent divided by positive weight summed over the
     * whole cycle, both sampled once per percent.
     */
    private double calculateIntervalForceFraction(int startIdx, int endIdx, PressurePlateData pp, double from, double to, boolean left) {
    	// Fraction of the weight within the interval relative to the full gait cycle
    	MemTrack mt = new MemTrack(5);
    	
        int gcDataCount = pp.getGaitCycleDataCount();
        
        double resolution = 1;
        
        PPChannelId channelId = left ? PPChannelId.FOOT_L_W : PPChannelId.FOOT_R_W;
        PPGaitCycleData w = pp.getCycleData(channelId);
        PPGaitCycleData sync = pp.getCycleData(PPChannelId.SYNC_DEG);
        
        double[] ci = extractCycleInterpolation(startIdx, endIdx, from, to, resolution, sync.getData(), true, gcDataCount, mt);
        double[] wi = extractInterpolated(startIdx, endIdx, ci, w, gcDataCount, mt);
        
        // The total uses 0..99, 100 samples; the part 60..100 has 41, its last sample wrapping to
        // 0. Constant weight therefore gives 41 / 100 = 0.41.
        double[] ciTotal = extractCycleInterpolation(startIdx, endIdx, 0, 99, resolution, sync.getData(), true, gcDataCount, mt);
        double[] wiTotal = extractInterpolated(startIdx, endIdx, ciTotal, w, gcDataCount, mt);

        double wTotal = 0;
        for(int i = 0; i < wiTotal.length; i++) {
        	wTotal += Math.max(wiTotal[i], 0);
        }
        
        double wPart = 0;
        for(int i = 0; i < wi.length; i++) {
        	wPart += Math.max(wi[i], 0);
        }

        release(mt);
        
        if(Math.abs(wTotal) < 0.001) {
        	return 0;
        }
        
        return wPart / wTotal;
    }
    
    /**
     * Resamples a channel at fractional data indices, interpolating between floor(c) and the next
     * bin with the channel's own interpolation rule.
     */
    private double[] extractInterpolated(int startIdx, int endIdx, double[] ci, PPGaitCycleData data, int dataCount, MemTrack mt) {
        double[] result = aquire(ci.length, mt);
        for (int i = 0; i < result.length; i++) {
            double c = ci[i];
            int i1 = (int) Math.floor(c);
            int i2 = i1 + 1;
            // Past the data end the upper bin wraps into this cycle. Example: startIdx 200, endIdx
            // 300, dataCount 300, c 299.4: i2 300 wraps to 200.
            if (i2 >= dataCount) {
	            // wrap around within the cycle
            	i2 = (i2 - startIdx) % (endIdx - startIdx) + startIdx; 
            	i2 = Math.min(i2, dataCount - 1);
            }
            
            double r = c - i1;
            result[i] = data.id.getInterpolation().interpol(data.get(i1), data.get(i2), r);
        }
        return result;
    }

    /**
     * Centred convolution; positions beyond either end read the nearest edge sample, so the output
     * has the input's length.
     */
    private double[] smoothWithKernel(double[] data, double[] kernel, MemTrack mt) {
        int kernelSize = kernel.length;
        int kSize2 = kernelSize / 2;
        
        double[] result = aquire(data.length, mt);

        for (int index = 0; index < data.length; index++) {
            double avg = 0;
            if (kernelSize != 0) {
                for (int i = 0; i < kernelSize; i++) {
                    // kSize2 is kernelSize / 2, so a 5-sample kernel covers offsets -2..+2 and an
                    // even kernel leans one sample forward.
                    int p = Math.min(data.length - 1, Math.max(index - kSize2 + i, 0));
                    avg += data[p] * kernel[i];
                }
            }
            else {
                // A zero-length kernel returns a copy, which findMidpoint relies on when it passes
                // filter 0.
                avg = data[index];
            }
            result[index] = avg;
        }

        return result;
    }
    
    /**
     * Box filter of the given width; the kernel array is also borrowed under mt and released with
     * it.
     */
    private double[] smoothUniform(double[] data, int kernelSize, MemTrack mt) {
        double[] kernel = aquire(kernelSize, mt);
        for (int i = 0; i < kernelSize; i++) {
            kernel[i] = 1.0 / (double) (kernelSize);
        }

        return smoothWithKernel(data, kernel, mt);
    }
	
    // Create interpolation layer for events.
    public double[] extractCycleInterpolation(int startIdx, int endIdx, double from, double to, double res, double[] sync, 
    		boolean keepWithinCycle, int gcDataCount, MemTrack mt) {
        // For each percentage from 'from' to 'to' in steps of res, finds the fractional data index
        // where the SYNC_DEG channel reaches that percentage. It starts from the bins that sit at
        // that percentage by position and interpolates between them by their sync values.
        int bins = endIdx - startIdx;
        int size = (int) Math.round((to - from) / res) + 1;
        double[] inter = aquire(size, mt);

        for (int j = 0; j < inter.length; j++) {
            double syncPerc = from + j * res; // range in 'percentage'
            // Wraps percentages into 0..100 for inputs from -200 upwards: -95 becomes 5 and 65
            // stays 65.
            double syncPercInside = (syncPerc + 200) % 100.0;

            int i1 = (int) Math.floor((syncPerc / 100.0) * bins + startIdx);
            int i2 = (int) Math.ceil((syncPerc / 100.0) * bins + startIdx);
        	// With keepWithinCycle false, positions are used as is and may fall in neighbouring
        	// cycles; the wrapped position is used only when they fall outside the data.
        	if(i1 < 0 || i1 >= gcDataCount || keepWithinCycle) {
        		i1 = (int) Math.floor((syncPercInside / 100.0) * bins + startIdx);
        	}
        	if(i2 < 0 || i2 >= gcDataCount || keepWithinCycle) {
        		i2 = (int) Math.ceil((syncPercInside / 100.0) * bins + startIdx);
        	}
        	
            // Sync degrees become cycle percent: 18 degrees is 5.
            double s1 = ((sync[i1] / 360.0) * 100.0) % 100.0;
            double s2 = ((sync[i2] / 360.0) * 100.0) % 100.0;
            
            // s1 should always be lower than s2
            if (s1 > s2) {
                // s1 above s2 means the pair straddles the wrap, e.g. 99.5 and 0.5; s1 becomes
                // -0.5 so the pair is increasing.
                s1 -= 100.0;
            }
            
            // if inside range
            if (syncPercInside - 100.0 >= s1 && syncPercInside - 100.0 <= s2) {
               // A target near 100, e.g. 99.8, is moved to -0.2 when that falls between the pair,
               // giving r = (-0.2 + 0.5) / 1 = 0.3.
               syncPercInside -= 100.0;
            }
            
            // Equal sync values would divide by zero, so the lower bin is used.
            if (Math.abs(s2 - s1) < 0.01) {
                inter[j] = i1;
            }
            else {
                // Example: bins 105 and 106 with sync 18 and 21.6 degrees (5 and 6 percent) and
                // target 5.5 give 105.5.
                double r = (syncPercInside - s1) / (s2 - s1);
                inter[j] = r + i1;
            }
        }
        
        return inter;
    }

    /**
     * Mutable segment; findIntersections reuses two instances and overwrites their points for
     * every pair tested.
     */
    private static class Edge2 {

        public Point2 from;
        public Point2 to;

        public Edge2(Point2 from, Point2 to) {
            this.from = from;
            this.to = to;
        }

        public Edge2() {
            this(new Point2(), new Point2());
        }
    }
	
    
    /**
     * Returns the intersection whose y is nearest the middle of [minYGait, maxYGait]; ties keep
     * the earlier one, and an empty list gives null.
     */
    private Point2 filterCentralIntersection(double minYGait, double maxYGait, List<Point2> intersections) {
        Point2 closest = null;
        double halfWidthGait = (maxYGait - minYGait) / 2.0;
        double middleYGait = minYGait + halfWidthGait;
        double assumedYIntersection = middleYGait;

        double smallestDistance = Double.MAX_VALUE;
        for (Point2 i : intersections) {
            double distance = Math.abs(i.y - assumedYIntersection);
            if (distance < smallestDistance) {
                // Prioritize intersections near the assumed Y intersection.
                closest = i;
                smallestDistance = distance;
            }
        }
        return closest;
    }

	/**
	 * Compares each segment between consecutive samples with every later segment that shares no
	 * point with it, closing the curve from the window's last sample back to its first. This takes
	 * time quadratic in the cycle length.
	 */
	private void findIntersections(double[] x, double[] y, int startIdx, int endIdx, List<Point2> intersections) {
        Edge2 e1 = new Edge2();
        Edge2 e2 = new Edge2();
        
        int length = endIdx - startIdx;
        for (int i = 1; i < length; i++) {
            e1.from.x = x[startIdx + i - 1];
            e1.from.y = y[startIdx + i - 1];
            e1.to.x = x[startIdx + i];
            e1.to.y = y[startIdx + i];

            int next = i + 1;
            for (int j = next; j < length; j++) {
                // The curve is treated as cyclic
                int k = (j + 1) % length;
                // Stops before the closing segment reaches the current segment's start point,
                // which it would share.
                if (k == i - 1) {
                    break;
                }
                e2.from.x = x[startIdx + j];
                e2.from.y = y[startIdx + j];
                e2.to.x = x[startIdx + k];
                e2.to.y = y[startIdx + k];

                Point2 intersection = findIntersection(e1, e2);
                if (intersection != null) {
                    intersections.add(intersection);
                }
            }
        }
    }

    /**
     * Parametric segment intersection: s and t are positions along each segment, both must lie in
     * [0, 1], and the point is taken on the first segment.
     */
    private Point2 findIntersection(Edge2 e1, Edge2 e2) {
        Point2 start1 = e1.from;
        Point2 end1 = e1.to;
        Point2 start2 = e2.from;
        Point2 end2 = e2.to;

        double s1x = end1.x - start1.x;
        double s1y = end1.y - start1.y;
        double s2x = end2.x - start2.x;
        double s2y = end2.y - start2.y;

        // d is the 2D cross product of the directions; under 0.0001 the segments count as parallel
        // and no point is returned.
        double d = (-s2x * s1y + s1x * s2y);
        if (Math.abs(d) < 0.0001) {
            return null; // no intersect / parallel
        }
        double s = (-s1y * (start1.x - start2.x) + s1x * (start1.y - start2.y)) / d;
        double t = (s2x * (start1.y - start2.y) - s2y * (start1.x - start2.x)) / d;

        // Example: (0,0)-(2,2) against (0,2)-(2,0) gives d = -8, s = t = 0.5 and the point (1,1).
        if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
            return new Point2(start1.x + t * (s1x), start1.y + t * (s1y));
        }

        return null; // no intersect
    }
    

    
    // MEMORY PROTECTION

    protected static final class MemTrack {
    	/**
    	 * Arrays borrowed by one computation; release hands all of them back to the pool and
    	 * empties the list.
    	 */
    	public ArrayList<double[]> list;
    	public MemTrack()
    	{
    		this(10);
    	}
    	
    	public MemTrack(int capacity) {
			list = new ArrayList<double[]>(capacity);
		}
    }
    
	/**
	 * Pool of released arrays keyed by length; it belongs to this instance and only grows, since
	 * arrays leave it only when aquire hands them out again.
	 */
	private Map<Integer, List<double[]>> memoryMap = new HashMap<Integer, List<double[]>>();

	/**
	 * Returns a pooled array of exactly this length or a new zeroed one, and records it in mt so
	 * release can return it.
	 */
	private double[] aquire(int size, MemTrack mt) {
    	
    	// try to reuse a released array
    	List<double[]> s = memoryMap.get(size);
    	double[] data;
    	if(s == null || s.isEmpty()) {
    		data = new double[size];
    	}
    	else {
    		// A reused array keeps the values of its previous use, so callers must write every
    		// element they read.
    		data = s.remove(0);
    	}
    	mt.list.add(data); // for release

    	return data;
	}
	
	/**
	 * Any reference to a released array stays live and may be handed to the next aquire of the
	 * same length, so results must not be read after release.
	 */
	private void release(MemTrack mt) {
		// release all tracked arrays
		for(double[] data : mt.list) {
	    	List<double[]> s = memoryMap.get(data.length);
	    	if(s == null) {
	    		s = new ArrayList<double[]>();
	    		memoryMap.put(data.length, s);
	    	}
	    	s.add(data);
		}
		mt.list.clear();
	}

	
	/**
	 * Aggregates the cycles returned by getStatistics: means and deviations use only the cycles
	 * that hold a non-NaN value for the id.
	 */
	private static class MultiGaitCycleStatistics implements IMultiGaitCycleStatistics {
		public MultiGaitCycleStatistics(IGaitCycleStatistics[] stats) {
			this.stats = stats;
		}

		@Override
		public IGaitCycleStatistics[] getCycleStatistics() {
			return stats;
		}

		private IGaitCycleStatistics[] stats;

		/**
		 * Every type other than MEAN is answered with the deviation.
		 */
		@Override
		public double get(GaitCycleStatId id, StatType type) {
			if(StatType.MEAN.equals(type)) {
				return getMean(id);
			}
			else { // StatType.STD
				return getStd(id);
			}
		}

		@Override
		public boolean contains(GaitCycleStatId id) {
            if (getAvailableCount(id) != 0)
                return true;
            return false;
		}

		/**
		 * Sums the per-cycle counts, so for single cycles this is the number of cycles holding the
		 * id.
		 */
		@Override
		public int getAvailableCount(GaitCycleStatId id) {
            int count = 0;
            for (IGaitCycleStatistics stat: stats)
            	count += stat.getAvailableCount(id);
            return count;
		}

		@Override
		public int getCycleCount() {
			return stats.length;
		}
		
		/**
		 * Each cycle contributes its own value for the id.
		 */
		private double getMean(GaitCycleStatId id)
		{
			double v = 0;
			int count = 0;
			for(int i = 0; i < stats.length; i++) {
				if(stats[i].contains(id)) {
					count++;
					v += stats[i].get(id, StatType.MEAN);
				}
			}
			// With one contributing cycle the sum is already the value, and with none the result
			// is 0 rather than NaN.
			if(count > 1) {
				v /= count;
			}

			return v;
		}
		
		/**
		 * Square root of the squared deviations from getMean; one contributing cycle or none gives
		 * 0.
		 */
		private double getStd(GaitCycleStatId id)
		{
			double mean = getMean(id);
			
			double v = 0;
			int count = 0;
			for(int i = 0; i < stats.length; i++) {
				if(stats[i].contains(id)) {
					double s = stats[i].get(id, StatType.MEAN);
					count++;
					v += (s - mean) * (s - mean);
				}
			}
			if(count > 2) {
				v /= count - 1;
			}

			v = Math.sqrt(v);
			
			return v;
		}
	}
	
    /**
     * One cycle's values, its four events and its time span; create fills the map and
     * calculateEventPair fills the events.
     */
    private static class SingleGaitCycleStatistics implements ISingleGaitCycleStatistics
    {
    	public SingleGaitCycleStatistics(int cycleIdx, double timeFrom, double timeTo) {
    		this.gaitCycleId = cycleIdx;
    		this.timeStart = timeFrom;
    		this.timeEnd = timeTo;
		}

		/**
		 * Ids missing from this map, and ids stored as NaN, both count as absent.
		 */
		public Map<GaitCycleStatId, Double> stats = new HashMap<GaitCycleStatId, Double>();
		public final int gaitCycleId;
		public final double timeStart;
		public final double timeEnd;
		public GaitEvent heelStrikeLeft;
		public GaitEvent heelStrikeRight;
		public GaitEvent toeOffLeft;
		public GaitEvent toeOffRight;

		/**
		 * Returns null for events not yet set by calculateEventPair.
		 */
		@Override
		public GaitEvent getEvent(boolean left, boolean heelStrike) {
			return left ? (
					heelStrike ? heelStrikeLeft : toeOffLeft) : 
					(heelStrike ? heelStrikeRight : toeOffRight);
		}

		/**
		 * Absent ids give 0; a single cycle has no spread, so STD is always 0.
		 */
		@Override
    	public double get(GaitCycleStatId id, StatType type) {
    		if(contains(id) == false) {
    			return 0;
    		}
    		if(StatType.MEAN.equals(type)) {
    			return stats.get(id); // mean
    		}
    		return 0; // std
    	}
    	
		@Override
    	public boolean contains(GaitCycleStatId id) {
    		if(stats.containsKey(id) && !Double.isNaN(stats.get(id))) {
    			return true;
    		}
    		return false;
    	}
    	
		@Override
    	public int getAvailableCount(GaitCycleStatId id) {
    		return contains(id) ? 1 : 0;
    	}

		@Override
		public int getCycleCount() {
			return 1;
		}

		@Override
		public int getCycleId() {
			return gaitCycleId;
		}

		@Override
		public double getStartTime() {
			return timeStart;
		}

		@Override
		public double getEndTime() {
			return timeEnd;
		}
	}
    
    /**
     * One detected gait event: its bin, its fractional position between two bins, and its position
     * in the cycle as detected and as expected.
     */
    public static final class GaitEvent {
    	// Source properties
    	public final boolean heelStrike;
    	public final boolean left;
		public final int eventIndex;
    	
    	// Original interpolation properties
    	public final int lowerIndex;
    	public final int upperIndex;
    	/**
    	 * Fraction between lowerIndex and the next bin, in [0, 1).
    	 */
    	public final double ratio;
    	
    	// High-level event description
		public final double machineEvent;
		/**
		 * Detected minus expected cycle percentage; e.g. detected 8 and expected 10 give -2.
		 */
		public final double offset;
		public final double userEvent;
		
		// Other events related to the above event
		public final GaitEvent[] subEvents;
		
		public GaitEvent(boolean heelStrike, boolean left, int eventIndex, int lowerIndex,
				int upperIndex, double ratio, double machineEvent, double userEvent) 
		{
			this(heelStrike, left, eventIndex, lowerIndex, upperIndex, ratio, machineEvent, userEvent, new GaitEvent[0]);
		}
		
		public GaitEvent(boolean heelStrike, boolean left, int eventIndex, int lowerIndex,
				int upperIndex, double ratio, double machineEvent, double userEvent, GaitEvent[] subEvents) {
			this.heelStrike = heelStrike;
			this.left = left;
			this.eventIndex = eventIndex;
			this.lowerIndex = lowerIndex;
			this.upperIndex = upperIndex;
			this.ratio = ratio;
			this.machineEvent = machineEvent;
			this.userEvent = userEvent;
			this.offset = userEvent - machineEvent;
			this.subEvents = subEvents;
		}
    	
    	/**
    	 * Reads the value at eventIndex, which is the floor for heel strikes and the ceiling for
    	 * toe offs.
    	 */
    	public double eventValue(PPGaitCycleData data) {
    		return data.get(eventIndex);
    	}

    	public double eventValue(double[] data) {
    		return data[eventIndex];
    	}
    	
    	/**
    	 * Interpolates between lowerIndex and the next bin; for a whole-number index the ratio is
    	 * 0 and the result is the value at lowerIndex.
    	 */
    	public double interpol(PPGaitCycleData data) {
    		return data.id.getInterpolation().
    				interpol(data.get(lowerIndex), data.get(lowerIndex + 1), ratio);
    	}
    }
    
    /**
     * create's switch has a case for every constant and throws on unknown ones, so adding a
     * constant requires a matching case there.
     */
    public enum GaitCycleStatId {
        SUPPORT,
        STEP_LENGTH_LEFT,
        STEP_LENGTH_RIGHT,
        STRIDE_LENGTH,
        SWING_TIME_LEFT,
        STANCE_TIME_LEFT,
        SWING_TIME_RIGHT,
        STANCE_TIME_RIGHT,
        DOUBLE_SUPPORT_TIME,
        AP_VAR,
        LAT_VAR,
        TIMING_TO_LEFT,
        TIMING_TO_RIGHT,
        TIMING_HS_LEFT,
        TIMING_HS_RIGHT,
        SWING_FACTOR_LEFT,
        SWING_FACTOR_RIGHT,
        SYMMETRY,
        STANCE_DIFF,
        SWING_DIFF,
        TOTAL_DIFF,
        STEP_LENGTH_SI,
        STEP_LENGTH_SA,
        STEP_LENGTH_GA,
        STEP_LENGTH_SR,
        SWING_TIME_SI,
        SWING_TIME_SA,
        SWING_TIME_GA,
        SWING_TIME_SR,
        STANCE_TIME_SI,
        STANCE_TIME_SA,
        STANCE_TIME_GA,
        STANCE_TIME_SR,
        STANDARD_GAIT_DISCREPANCY_HS_LEFT,
        STANDARD_GAIT_DISCREPANCY_TO_LEFT,
        STANDARD_GAIT_DISCREPANCY_HS_RIGHT,
        STANDARD_GAIT_DISCREPANCY_TO_RIGHT
    }
    
    /**
     * Shared view over one cycle or several; get returns 0 for ids that contains() rejects.
     */
    public interface IGaitCycleStatistics {
        double get(GaitCycleStatId id, StatType type);

        boolean contains(GaitCycleStatId id);

        int getAvailableCount(GaitCycleStatId id);

        int getCycleCount();
    }

    /**
     * getCycleStatistics lists the cycles newest first, as getStatistics collected them.
     */
    public interface IMultiGaitCycleStatistics extends IGaitCycleStatistics {
        IGaitCycleStatistics[] getCycleStatistics();
    }

    /**
     * Adds one cycle's events, its index into the cycle time list and its start and end time.
     */
    public interface ISingleGaitCycleStatistics extends IGaitCycleStatistics {
        GaitEvent getEvent(boolean left, boolean heelStrike);

        int getCycleId();

        double getStartTime();

        double getEndTime();
    }
    
    /**
     * MEAN selects the value or average; any other type is treated as STD by the implementations
     * here.
     */
    public enum StatType {
        MEAN,
        STD
    }
    
}
