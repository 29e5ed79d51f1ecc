/*
 * Turns pressure-plate gait data into a DICOM structured report and keeps that report current as
 * new data arrives. A forcedata.progr event delivers a ForceDataContainer. The first such event
 * builds the report tree through assureRoot and initReport and announces this source to the
 * channel's SR handler; every such event then calls markModified. The tree's Num and Container
 * nodes are kept in fields, so getSR can refresh their values in place through updateReport, which
 * reads statistics, machine settings and per-cycle averages while holding a lock on the current
 * container. The nested NC builder creates every report node, and private helpers compute per-bin
 * mean and standard deviation, stance-line segments and two-decimal rounding for plotted
 * coordinates.
 */
package com.dalvelia.renderer.tail.neuro.sr;

import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.neuro.internal.force.ForceDataContainer;
import com.dalvelia.renderer.tail.neuro.internal.therapy.DataRange;
import com.dalvelia.renderer.tail.neuro.internal.therapy.GaitCycleCacheManager;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PPChannelInternalId;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PPChannelServerId;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PressurePlateDataServer;
import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;
import com.dalvelia.shared.vec.Point2;
import com.dalvelia.sr.Codes;
import com.dalvelia.sr.DcmConstrSR;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.source.SRDocumentSource;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Scoord;
import com.dalvelia.utils.math.DRndDouble;

import java.util.ArrayList;
import java.util.Collections;

import org.dcm4che2.data.DicomObject;

/**
 * This class listens to force data updates and renders the data to a DICOM SR.
 */
public class GaitTherapyReportSource extends SRDocumentSource implements IEventHandler  {

    // Server channel the report source is announced to.
    protected String chan = "0";

    // Event IDs
    protected static final int eventForceDataProgr = EventManager.getEventId("forcedata.progr");
    /**
     * Sent by setReportSource with this object as payload; like the progress event, its id is
     * looked up by name through EventManager.
     */
    protected static final int eventSetSRSrc = EventManager.getEventId("setSRSrc");

    // PP data access.
    protected volatile ForceDataContainer forceData;

    // Report
    protected Root root;

    // SR, settings
    protected Num fMachineStepLenL;
    /**
     * The machine settings (step lengths, cadence, speed, cycle duration) are read or derived from
     * plate channels at the recording's midpoint, not from the gait-cycle statistics.
     */
    protected Num fMachineStepLenR;
    protected Num fCadence;
    /**
     * Speed and gait-cycle duration are not read from any channel; updateReportInternal derives
     * both from the step lengths and the cadence.
     */
    protected Num fSpeed;
    protected Num fGcDuration;

    // SR, general
    protected Num fBodyWeight;
    /**
     * Number of cycles taken from the statistics object, stored with no unit.
     */
    protected Num fGaitCycles;
    /**
     * The support statistic is multiplied by 100 before it is set here, because the node's unit is
     * percent.
     */
    protected Num fSupportMea;
    protected Num fSupportStd;
    /**
     * Moving and break times are summed in milliseconds from the MOV channel's changes between
     * zero and non-zero, then stored here in minutes.
     */
    protected Num fTimeWalk;
    protected Num fTimeBreak;

    // SR, gait parameters
    protected Num fStepLenLMea;
    /**
     * Each mean and std pair shares one concept and differs only in its Mean or StandardDeviation
     * modifier, and left and right differ only in a Left or Right modifier; the SI nodes carry a
     * SymmetryIndex modifier and take only the MEAN of the matching SI statistic.
     */
    protected Num fStepLenLStd;
    protected Num fStepLenRMea;
    protected Num fStepLenRStd;
    protected Num fStepLenSI;
    protected Num fStanceTimeLMea;
    protected Num fStanceTimeLStd;
    protected Num fStanceTimeRMea;
    protected Num fStanceTimeRStd;
    protected Num fStanceTimeSI;
    protected Num fSwingTimeLMea;
    protected Num fSwingTimeLStd;
    protected Num fSwingTimeRMea;
    protected Num fSwingTimeRStd;
    protected Num fSwingTimeSI;
    protected Num fDSTimeMea;
    protected Num fDSTimeStd;
    protected Num fStrideLengthMea;
    protected Num fStrideLengthStd;
    /**
     * Balance values come from the TOTAL_DIFF statistic, scaled by 100 into percent.
     */
    protected Num fBalanceMea;
    protected Num fBalanceStd;

    // SR, Timing
    protected Num fHeelStrikeLMea;
    /**
     * Heel-strike and toe-off positions in percent, one mean and std pair per side, filled from
     * the TIMING_HS and TIMING_TO statistics.
     */
    protected Num fHeelStrikeLStd;
    protected Num fHeelStrikeRMea;
    protected Num fHeelStrikeRStd;
    protected Num fToeOffLMea;
    protected Num fToeOffLStd;
    protected Num fToeOffRMea;
    protected Num fToeOffRStd;

    // SR, visualization
    protected Container fGaitogram;
    /**
     * Unlike the Num fields, which are overwritten in place, the two plot containers have all
     * children deleted and rebuilt on every update.
     */
    protected Container fGRF;


    /**
     * Only forcedata.progr events are acted on. Their payload is cast to ForceDataContainer, so
     * any other payload type throws ClassCastException. The new container replaces the previous
     * one, so later reports read the latest data.
     */
    @Override
    public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        // Force data update?
        if (event.getEventId() == eventForceDataProgr) {
            // forceData is volatile, so a thread calling getSR sees the container written here.
            forceData = (ForceDataContainer)event.getPayload();
            // Must follow the assignment above, because initReport reads the source instance from
            // forceData.
            assureRoot();
            markModified();
        }
    }

    /**
     * Undo events leave the report unchanged.
     */
    @Override
    public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
        // Do nothing.
    }

    @Override
    public IDiscardControl provideAccessControl() {
        return null;
    }

    /**
     * Synchronized on this, like root creation in assureRoot, so a refresh never overlaps the
     * first build of the tree. A forcedata.progr event must have set forceData first;
     * synchronizing on a null reference in updateReport throws NullPointerException.
     */
    public synchronized IInstance getSR() {
        // Update and return report.
        updateReport();
        return sr;
    }

    /**
     * The unsynchronized test skips the lock once the tree exists. The second test inside the lock
     * stops two threads that both passed the first test from building two trees. Only the thread
     * that actually creates root goes on to setReportSource, so the announcement is sent once per
     * instance.
     */
    protected void assureRoot() {
        // Have a root node already?
        if (root != null) return;

        // Create root (needs to be synchronised).
        synchronized (this) {
            // Double check
            if (root != null) return;
            // Create root.
            root = initReport(forceData.getInstance());
            // sr is the first instance built from the report's DICOM object and is the value getSR
            // returns.
            sr = DataBuilder.createIInstance(root.getDcm()).get(0);
        }
        // Set report source (outside of sync region)
        setReportSource();
    }

    /**
     * Posts an asynchronous setSRSrc event carrying this object, addressed to the SR handler of
     * the channel named in chan; with the default "0" the destination is "ch.0.sr.handler".
     */
    protected void setReportSource() {
        // Create event
        IEvent update = EventManager.getInstance().createEvent(eventSetSRSrc);
        update.setPayload(this);
        update.setDestination(null, "ch." + chan + ".sr.handler");
        // Send.
        update.sendAsync();
    }

    /**
     * Builds the whole report skeleton once: a default SR header that references the given
     * instance, titled "Gait report" with the flags "COMPLETE" and "VERIFIED", a language
     * modifier, and one measurement group with five sub-containers. Every Num starts at 0.0
     * through NC.newNum and is kept in a field, so later updates change values without rebuilding
     * the tree; the visualization containers start empty.
     */
    protected Root initReport(IInstance inst) {
        // Create and initialise SR.
        MeaningFactory fac = MeaningFactory.getInstance();

        // Create SR DICOM object
        DicomObject sr = DcmConstrSR.createDefaultHeader(Collections.singletonList(inst), "Gait report", "COMPLETE", "VERIFIED");

        // Create root of report
        Root srRoot = new Root(sr, true);

        // Set report root title
        srRoot.setConceptName(fac.getCoding(Codes.VA.GaitReport.F));

        // Add language of content
        Code language = new Code(srRoot);
        // The language entry is a concept modifier on the root whose concept covers the item and
        // its descendants, coded in ISO 639-2 as "eng".
        language.setRelationshipType("HAS CONCEPT MOD");
        language.setConceptName(fac.getCoding(Codes.DCM.LanguageOfContentItemAndDescendants.F));
        language.setCode("ISO639_2", "eng", "English");
        srRoot.addChild(language);

        // Create root measurement group
        Container content = new NC().newContainer(srRoot, Codes.DCM.MeasurementGroup.F).getContainer();

        // Create basic sub groups and parameters
        Container machineSettings = new NC().newContainer(content, Codes.VA.MachineSettings.F).getContainer();
        // Left and right machine step lengths share one concept and are told apart only by the
        // Left or Right modifier that addCode attaches.
        fMachineStepLenL = new NC().newNum(machineSettings, Codes.VA.StepLength.F, Codes.UCUM.Millimeter.F).addCode(Codes.SRT.Left.F).getNum();
        fMachineStepLenR = new NC().newNum(machineSettings, Codes.VA.StepLength.F, Codes.UCUM.Millimeter.F).addCode(Codes.SRT.Right.F).getNum();
        fCadence = new NC().newNum(machineSettings, Codes.VA.Cadence.F, Codes.UCUM.StepsPerMinute.F).getNum();
        fSpeed = new NC().newNum(machineSettings, Codes.VA.Speed.F, Codes.UCUM.KilometersPerHour.F).getNum();
        fGcDuration = new NC().newNum(machineSettings, Codes.VA.GaitCycleDuration.F, Codes.UCUM.Second.F).getNum();

        // General data
        Container general = new NC().newContainer(content, Codes.VA.General.F).getContainer();
        fBodyWeight = new NC().newNum(general, Codes.VA.BodyWeight.F, Codes.UCUM.Kilogram.F).getNum();
        fGaitCycles = new NC().newNum(general, Codes.VA.RecordedGaitCycles.F, Codes.UCUM.NoUnit.F).getNum();
        fSupportMea = new NC().newNum(general, Codes.VA.SupportRatio.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.Mean.F).getNum();
        fSupportStd = new NC().newNum(general, Codes.VA.SupportRatio.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.StandardDeviation.F).getNum();
        fTimeWalk = new NC().newNum(general, Codes.VA.MovingTime.F, Codes.UCUM.Minute.F).getNum();
        fTimeBreak = new NC().newNum(general, Codes.VA.BreakTime.F, Codes.UCUM.Minute.F).getNum();

        // Gait parameters
        Container gait = new NC().newContainer(content, Codes.VA.GaitParameters.F).getContainer();
        // Mean and standard deviation entries share concept and unit and differ only in their
        // modifiers; the symmetry-index entry uses the same concept with a percent unit.
        fStepLenLMea = new NC().newNum(gait, Codes.VA.StepLength.F, Codes.UCUM.Millimeter.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Left.F).getNum();
        fStepLenLStd = new NC().newNum(gait, Codes.VA.StepLength.F, Codes.UCUM.Millimeter.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Left.F).getNum();
        fStepLenRMea = new NC().newNum(gait, Codes.VA.StepLength.F, Codes.UCUM.Millimeter.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Right.F).getNum();
        fStepLenRStd = new NC().newNum(gait, Codes.VA.StepLength.F, Codes.UCUM.Millimeter.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Right.F).getNum();
        fStepLenSI = new NC().newNum(gait, Codes.VA.StepLength.F, Codes.UCUM.Percent.F).addCode(Codes.VA.SymmetryIndex.F).getNum();
        fStanceTimeLMea = new NC().newNum(gait, Codes.VA.StanceTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Left.F).getNum();
        fStanceTimeLStd = new NC().newNum(gait, Codes.VA.StanceTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Left.F).getNum();
        fStanceTimeRMea = new NC().newNum(gait, Codes.VA.StanceTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Right.F).getNum();
        fStanceTimeRStd = new NC().newNum(gait, Codes.VA.StanceTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Right.F).getNum();
        fStanceTimeSI = new NC().newNum(gait, Codes.VA.StanceTime.F, Codes.UCUM.Percent.F).addCode(Codes.VA.SymmetryIndex.F).getNum();
        fSwingTimeLMea = new NC().newNum(gait, Codes.VA.SwingTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Left.F).getNum();
        fSwingTimeLStd = new NC().newNum(gait, Codes.VA.SwingTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Left.F).getNum();
        fSwingTimeRMea = new NC().newNum(gait, Codes.VA.SwingTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Right.F).getNum();
        fSwingTimeRStd = new NC().newNum(gait, Codes.VA.SwingTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Right.F).getNum();
        fSwingTimeSI = new NC().newNum(gait, Codes.VA.SwingTime.F, Codes.UCUM.Percent.F).addCode(Codes.VA.SymmetryIndex.F).getNum();
        fDSTimeMea = new NC().newNum(gait, Codes.VA.DoubleSupportTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.Mean.F).getNum();
        fDSTimeStd = new NC().newNum(gait, Codes.VA.DoubleSupportTime.F, Codes.UCUM.Second.F).addCode(Codes.SRT.StandardDeviation.F).getNum();
        fStrideLengthMea = new NC().newNum(gait, Codes.VA.StrideLength.F, Codes.UCUM.Millimeter.F).addCode(Codes.SRT.Mean.F).getNum();
        fStrideLengthStd = new NC().newNum(gait, Codes.VA.StrideLength.F, Codes.UCUM.Millimeter.F).addCode(Codes.SRT.StandardDeviation.F).getNum();
        fBalanceMea = new NC().newNum(gait, Codes.VA.Balance.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.Mean.F).getNum();
        fBalanceStd = new NC().newNum(gait, Codes.VA.Balance.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.StandardDeviation.F).getNum();

        // Timing
        Container timing = new NC().newContainer(content, Codes.VA.Timing.F).getContainer();
        fHeelStrikeLMea = new NC().newNum(timing, Codes.VA.HeelStrike.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Left.F).getNum();
        fHeelStrikeLStd = new NC().newNum(timing, Codes.VA.HeelStrike.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Left.F).getNum();
        fHeelStrikeRMea = new NC().newNum(timing, Codes.VA.HeelStrike.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Right.F).getNum();
        fHeelStrikeRStd = new NC().newNum(timing, Codes.VA.HeelStrike.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Right.F).getNum();
        fToeOffLMea = new NC().newNum(timing, Codes.VA.ToeOff.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Left.F).getNum();
        fToeOffLStd = new NC().newNum(timing, Codes.VA.ToeOff.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Left.F).getNum();
        fToeOffRMea = new NC().newNum(timing, Codes.VA.ToeOff.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Right.F).getNum();
        fToeOffRStd = new NC().newNum(timing, Codes.VA.ToeOff.F, Codes.UCUM.Percent.F).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Right.F).getNum();


        // Visualization
        Container visualization = new NC().newContainer(content, Codes.VA.Visualization.F).getContainer();
        // Both containers stay empty here and are filled by updateGaitogram and updateGRF on each
        // refresh.
        fGaitogram = new NC().newContainer(visualization, Codes.VA.DynamicGaitogram.F).getContainer();
        fGRF = new NC().newContainer(visualization, Codes.VA.GroundReactionForce.F).getContainer();

        // Return report root.
        return srRoot;
    }

    /**
     * Locks on the current container, so other code that synchronizes on the same container is
     * held off while values and plots are read.
     */
    protected void updateReport() {
        synchronized (forceData) {
            updateReportInternal(forceData);
        }
    }

    /**
     * Refreshes all Num fields from one statistics object and from the raw plate channels, passing
     * each value through DRndDouble.rnd1, then rebuilds both plot containers.
     */
    private void updateReportInternal(ForceDataContainer forceData) {
        // access commonly used data
        PressurePlateStatistics ppStats = forceData.getPPStats();
        PressurePlateDataServer ppData = forceData.getPPData();

        // Get statistics.
        PressurePlateStatistics.IMultiGaitCycleStatistics s = ppStats.getStatistics(Integer.MAX_VALUE, Double.MAX_VALUE);

        // Calculate moving and break time
        long movMillis = 0;
        // The loop below splits the recording into moving and resting spans by watching the MOV
        // channel. Times come from the TIME channel, rounded to whole milliseconds. With no
        // samples both totals stay 0.
        long breakMillis = 0;
        int dataCount = ppData.getDataCount();
        if (dataCount > 0) {
            PPChannel cTime = ppData.getChannel(PPChannelInternalId.TIME);
            PPChannel cMov = ppData.getChannel(PPChannelServerId.MOV);
            long start = Math.round(cTime.get(0));
            // end starts equal to start, so that a first switch from rest to movement counts the
            // rest span since the first sample.
            long end = start;
            boolean movement = (cMov.get(0) != 0);
            // Example: times 0, 1000, 2000, 3000, 4000 with MOV 1, 1, 0, 0, 1 give a movement span
            // from 0 to 2000 and a break from 2000 to 4000, so movMillis and breakMillis are each
            // 2000.
            for (int i = 0; i < dataCount; i++) {
                double mov = cMov.get(i);
                if ((mov == 0) && movement) {
                    end = Math.round(cTime.get(i));
                    movMillis += end - start;
                    movement = false;
                } else if ((mov != 0) && !movement) {
                    start = Math.round(cTime.get(i));
                    breakMillis += start - end;
                    movement = true;
                }
            }
            // The span still open at the last sample is closed here, so the two totals together
            // cover the whole time from first to last sample.
            long last = Math.round(cTime.get(dataCount - 1));
            if (movement) {
                movMillis += last - start;
            } else {
                breakMillis += last - end;
            }
        }
        // Milliseconds become minutes: 2000 ms gives 0.0333 before rounding.
        fTimeWalk.setValue(DRndDouble.rnd1((movMillis/1000.0)/60.0));
        fTimeBreak.setValue(DRndDouble.rnd1((breakMillis/1000.0)/60.0));
        
        // Get settings (from middle of PP data)
        double midTime = ppData.getFirstSampleMillis() + ((ppData.getLastSampleMillis()-ppData.getFirstSampleMillis())/2.0);
        // Settings are interpolated at the midpoint between first and last sample time; samples at
        // 10000 and 70000 ms give 40000.
        double stepLengthLeft = ppData.getDataInterpolated(PPChannelId.STEP_LENGTH_L, midTime);
        double stepLengthRight = ppData.getDataInterpolated(PPChannelId.STEP_LENGTH_R, midTime);
        double cadence = ppData.getDataInterpolated(PPChannelId.THERAPY_SPEED, midTime);
        // Speed in km/h: cadence/2 is cycles per minute, and each cycle covers one left and one
        // right step in millimetres. Multiplying by 60 gives millimetres per hour, and dividing by
        // 1e6 gives kilometres. Example: 500 and 500 mm at cadence 100 give 1000 × 50 × 60 / 1e6 =
        // 3.0.
        double speed = (stepLengthLeft+stepLengthRight)*(cadence/2.0) * 60.0 / 1e6;
        // Cycle duration in seconds is 60 divided by cycles per minute, so cadence 100 gives 1.2
        // s. A cadence below 0.001 yields 0, which avoids dividing by zero or near-zero values.
        double gcDuration = cadence < 0.001 ? 0 : 60.0 / (cadence / 2.0);

        // Set machine settings
        fMachineStepLenL.setValue(DRndDouble.rnd1(stepLengthLeft));
        fMachineStepLenR.setValue(DRndDouble.rnd1(stepLengthRight));
        fCadence.setValue(DRndDouble.rnd1(cadence));
        fSpeed.setValue(DRndDouble.rnd1(speed));
        fGcDuration.setValue(DRndDouble.rnd1(gcDuration));

        // General
        fBodyWeight.setValue(DRndDouble.rnd1(ppData.getBodyWeightEstimate()));
        fGaitCycles.setValue(DRndDouble.rnd1(s.getCycleCount()));
        // Support is multiplied by 100 to match the percent unit set in initReport, so a statistic
        // of 0.62 is reported as 62.0.
        fSupportMea.setValue(DRndDouble.rnd1(100 * s.get(PressurePlateStatistics.GaitCycleStatId.SUPPORT, PressurePlateStatistics.StatType.MEAN)));
        fSupportStd.setValue(DRndDouble.rnd1(100 * s.get(PressurePlateStatistics.GaitCycleStatId.SUPPORT, PressurePlateStatistics.StatType.STD)));

        // Gait parameters
        fStepLenLMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STEP_LENGTH_LEFT, PressurePlateStatistics.StatType.MEAN)));
        fStepLenLStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STEP_LENGTH_LEFT, PressurePlateStatistics.StatType.STD)));
        fStepLenRMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STEP_LENGTH_RIGHT, PressurePlateStatistics.StatType.MEAN)));
        fStepLenRStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STEP_LENGTH_RIGHT, PressurePlateStatistics.StatType.STD)));
        // Symmetry indices take only the MEAN of their statistic; no standard deviation is
        // reported for them.
        fStepLenSI.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STEP_LENGTH_SI, PressurePlateStatistics.StatType.MEAN)));
        fStanceTimeLMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STANCE_TIME_LEFT, PressurePlateStatistics.StatType.MEAN)));
        fStanceTimeLStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STANCE_TIME_LEFT, PressurePlateStatistics.StatType.STD)));
        fStanceTimeRMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STANCE_TIME_RIGHT, PressurePlateStatistics.StatType.MEAN)));
        fStanceTimeRStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STANCE_TIME_RIGHT, PressurePlateStatistics.StatType.STD)));
        fStanceTimeSI.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STANCE_TIME_SI, PressurePlateStatistics.StatType.MEAN)));
        fSwingTimeLMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.SWING_TIME_LEFT, PressurePlateStatistics.StatType.MEAN)));
        fSwingTimeLStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.SWING_TIME_LEFT, PressurePlateStatistics.StatType.STD)));
        fSwingTimeRMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.SWING_TIME_RIGHT, PressurePlateStatistics.StatType.MEAN)));
        fSwingTimeRStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.SWING_TIME_RIGHT, PressurePlateStatistics.StatType.STD)));
        fSwingTimeSI.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.SWING_TIME_SI, PressurePlateStatistics.StatType.MEAN)));
        fDSTimeMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.DOUBLE_SUPPORT_TIME, PressurePlateStatistics.StatType.MEAN)));
        fDSTimeStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.DOUBLE_SUPPORT_TIME, PressurePlateStatistics.StatType.STD)));
        fStrideLengthMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STRIDE_LENGTH, PressurePlateStatistics.StatType.MEAN)));
        fStrideLengthStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.STRIDE_LENGTH, PressurePlateStatistics.StatType.STD)));
        // Balance uses TOTAL_DIFF scaled by 100, the same way as support.
        fBalanceMea.setValue(DRndDouble.rnd1(100 * s.get(PressurePlateStatistics.GaitCycleStatId.TOTAL_DIFF, PressurePlateStatistics.StatType.MEAN)));
        fBalanceStd.setValue(DRndDouble.rnd1(100 * s.get(PressurePlateStatistics.GaitCycleStatId.TOTAL_DIFF, PressurePlateStatistics.StatType.STD)));

        // Timing
        fHeelStrikeLMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.TIMING_HS_LEFT, PressurePlateStatistics.StatType.MEAN)));
        fHeelStrikeLStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.TIMING_HS_LEFT, PressurePlateStatistics.StatType.STD)));
        fHeelStrikeRMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.TIMING_HS_RIGHT, PressurePlateStatistics.StatType.MEAN)));
        fHeelStrikeRStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.TIMING_HS_RIGHT, PressurePlateStatistics.StatType.STD)));
        fToeOffLMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.TIMING_TO_LEFT, PressurePlateStatistics.StatType.MEAN)));
        fToeOffLStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.TIMING_TO_LEFT, PressurePlateStatistics.StatType.STD)));
        fToeOffRMea.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.TIMING_TO_RIGHT, PressurePlateStatistics.StatType.MEAN)));
        fToeOffRStd.setValue(DRndDouble.rnd1(s.get(PressurePlateStatistics.GaitCycleStatId.TIMING_TO_RIGHT, PressurePlateStatistics.StatType.STD)));

        // Update visualization
        updateGaitogram(forceData);
        // Both plot updates read the gait-cycle caches of the same container over the same range.
        updateGRF(forceData);
    }

    /**
     * Averages left and right ground reaction force over complete gait cycles and replaces the
     * contents of fGRF with four MULTIPOINT lines, in this order: left std, left mean, right std,
     * right mean. Each line carries its Mean or StandardDeviation modifier and its Left or Right
     * modifier.
     */
    private void updateGRF(ForceDataContainer forceData) {
        // Access commonly used data
        PressurePlateDataServer ppData = forceData.getPPData();
        GaitCycleCacheManager gcc = forceData.getGCC();

        // Range for access
        DataRange range = gcc.getDataRange(0, (long)ppData.getLastSampleMillis(), ppData);

        // Get averaged gait cycles for GRF
        double[] grfL = gcc.getCache(PPChannelId.GRF_L.getName()).getData(range);
        double[] grfR = gcc.getCache(PPChannelId.GRF_R.getName()).getData(range);
        int dataCount = grfL.length;
        int binCount = ppData.getBinsPerCycle();
        // Cache data is treated as consecutive cycles of binCount samples each. Example: 250
        // samples at 100 bins per cycle give 2 full cycles, and the trailing 50 samples are not
        // averaged.
        int cycleCount = (int) Math.floor(dataCount/(double)binCount);
        dataCount = Math.min(dataCount, binCount*cycleCount);
        double[] grfLmean = new double[binCount];
        double[] grfRmean = new double[binCount];
        double[] grfLstd = new double[binCount];
        double[] grfRstd = new double[binCount];
        // cycleCount is derived from the left array only, so the right array is indexed as if it
        // held at least as many full cycles.
        calculateMean(grfL, grfLmean, binCount, cycleCount);
        calculateMean(grfR, grfRmean, binCount, cycleCount);
        // The std arrays need the finished mean arrays, so calculateStd must run after
        // calculateMean.
        calculateStd(grfL, grfLstd, grfLmean, binCount, cycleCount);
        calculateStd(grfR, grfRstd, grfRmean, binCount, cycleCount);

        // Delete old values
        for (Node c : fGRF.children().toArray(new Node[0])) {
            // Children are first copied to an array, so removing them does not alter the
            // collection being iterated.
            fGRF.removeChild(c);
        }
        // New data
        
        // Create standard deviation for left
        float[] coordsXY = new float[binCount*2];
        for (int i = 0; i < binCount; i++) {
            int j = i*2;
            // x is the position within the cycle as a fraction in [0, 1); with 100 bins it runs
            // 0.00, 0.01 … 0.99. Each point occupies two consecutive slots, x then y.
            double x = i/(double)binCount;
            double y = grfLstd[i];
            coordsXY[j] = rnd2f(x);
            coordsXY[j+1] = rnd2f(y);
        }
        new NC().newScoord(fGRF, Codes.VA.GRFLine.F, "MULTIPOINT", coordsXY).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Left.F);
        // Create mean for left
        coordsXY = new float[binCount*2];
        for (int i = 0; i < binCount; i++) {
            int j = i*2;
            double x = i/(double)binCount;
            double y = grfLmean[i];
            coordsXY[j] = rnd2f(x);
            coordsXY[j+1] = rnd2f(y);
        }
        new NC().newScoord(fGRF, Codes.VA.GRFLine.F, "MULTIPOINT", coordsXY).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Left.F);

        // Create standard deviation for right
        coordsXY = new float[binCount*2];
        for (int i = 0; i < binCount; i++) {
            int j = i*2;
            double x = i/(double)binCount;
            double y = grfRstd[i];
            coordsXY[j] = rnd2f(x);
            coordsXY[j+1] = rnd2f(y);
        }
        new NC().newScoord(fGRF, Codes.VA.GRFLine.F, "MULTIPOINT", coordsXY).addCode(Codes.SRT.StandardDeviation.F).addCode(Codes.SRT.Right.F);
        // Create mean for right
        coordsXY = new float[binCount*2];
        for (int i = 0; i < binCount; i++) {
            int j = i*2;
            double x = i/(double)binCount;
            double y = grfRmean[i];
            coordsXY[j] = rnd2f(x);
            coordsXY[j+1] = rnd2f(y);
        }
        new NC().newScoord(fGRF, Codes.VA.GRFLine.F, "MULTIPOINT", coordsXY).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Right.F);

        // Done.
    }

    /**
     * Rebuilds fGaitogram from centre-of-pressure and foot data. It adds an opacity value, a
     * centre line, all CoP points, the mean CoP as a polyline, and four stance-line containers
     * (left, mean left, right, mean right). All coordinates are mapped into a 100 × 100 box with
     * both axes flipped, using bounds taken from the raw CoP and the raw stance lines.
     */
    private void updateGaitogram(ForceDataContainer forceData) {
        // Access commonly used data
        PressurePlateDataServer ppData = forceData.getPPData();
        GaitCycleCacheManager gcc = forceData.getGCC();

        // Range for access
        DataRange range = gcc.getDataRange(0, (long)ppData.getLastSampleMillis(), ppData);

        // Get averaged gait cycle CoP
        double[] bAP = gcc.getCache(PPChannelId.BODY_X_PLUS_PLATE.getName()).getData(range);
        double[] bML = gcc.getCache(PPChannelId.BODY_Y.getName()).getData(range);
        int dataCount = bAP.length;
        int binCount = ppData.getBinsPerCycle();
        // Same cycle split as in updateGRF; the trimmed dataCount limits the raw CoP plot to full
        // cycles.
        int cycleCount = (int) Math.floor(dataCount/(double)binCount);
        dataCount = Math.min(dataCount, binCount*cycleCount);
        double[] bAPmean = new double[binCount];
        double[] bMLmean = new double[binCount];
        calculateMean(bAP, bAPmean, binCount, cycleCount);
        calculateMean(bML, bMLmean, binCount, cycleCount);

        // Get stance line-related data
        double[] sync = gcc.getCache(PPChannelId.SYNC_DEG.getName()).getData(range);
        // Foot AP, ML and weight, plus the foot-plate AP position per side, all read over the same
        // range, feed calculateStanceLines.
        double[] footL_AP = gcc.getCache(PPChannelId.FOOT_L_X.getName()).getData(range);
        double[] footL_ML = gcc.getCache(PPChannelId.FOOT_L_Y.getName()).getData(range);
        double[] footL_W = gcc.getCache(PPChannelId.FOOT_L_W.getName()).getData(range);
        double[] fpL_AP = gcc.getCache(PPChannelId.FOOTPLATE_L_X.getName()).getData(range);
        double[] footR_AP = gcc.getCache(PPChannelId.FOOT_R_X.getName()).getData(range);
        double[] footR_ML = gcc.getCache(PPChannelId.FOOT_R_Y.getName()).getData(range);
        double[] footR_W = gcc.getCache(PPChannelId.FOOT_R_W.getName()).getData(range);
        double[] fpR_AP = gcc.getCache(PPChannelId.FOOTPLATE_R_X.getName()).getData(range);

        // Get averaged
        double[] sync_mean = new double[binCount];
        // Averaging the sync phase per bin gives the phase used for the mean stance lines.
        calculateMean(sync, sync_mean, binCount, cycleCount);

        double[] footL_AP_mean = new double[binCount];
        double[] footL_ML_mean = new double[binCount];
        double[] footL_W_mean = new double[binCount];
        double[] fpL_AP_mean = new double[binCount];
        calculateMean(footL_AP, footL_AP_mean, binCount, cycleCount);
        calculateMean(footL_ML, footL_ML_mean, binCount, cycleCount);
        calculateMean(footL_W, footL_W_mean, binCount, cycleCount);
        calculateMean(fpL_AP, fpL_AP_mean, binCount, cycleCount);

        double[] footR_AP_mean = new double[binCount];
        double[] footR_ML_mean = new double[binCount];
        double[] footR_W_mean = new double[binCount];
        double[] fpR_AP_mean = new double[binCount];
        calculateMean(footR_AP, footR_AP_mean, binCount, cycleCount);
        calculateMean(footR_ML, footR_ML_mean, binCount, cycleCount);
        calculateMean(footR_W, footR_W_mean, binCount, cycleCount);
        calculateMean(fpR_AP, fpR_AP_mean, binCount, cycleCount);

        // Calculate stance lines
        boolean staticView = false;
        // Raw stance lines use every sample. The right side is shifted by 50 percent of the cycle,
        // so one sync value puts the two feet half a cycle apart. staticView is false, so the
        // foot-plate AP position is added to each foot's AP coordinate.
        ArrayList<ArrayList<Point2>> stanceLinesL = calculateStanceLines(sync, footL_AP, footL_ML, footL_W, fpL_AP, 0, staticView);
        ArrayList<ArrayList<Point2>> stanceLinesR = calculateStanceLines(sync, footR_AP, footR_ML, footR_W, fpR_AP, 50, staticView);

        // Calculate stance lines phase-relative
        ArrayList<ArrayList<Point2>> stanceLinesL_mean = calculateStanceLines(sync_mean, footL_AP_mean, footL_ML_mean, footL_W_mean, fpL_AP_mean, 0, staticView);
        ArrayList<ArrayList<Point2>> stanceLinesR_mean= calculateStanceLines(sync_mean, footR_AP_mean, footR_ML_mean, footR_W_mean, fpR_AP_mean, 50, staticView);

        // Determine axis ranges, first over CoP
        double minX = MathUtils.min(bML);
        // ML is the x axis and AP the y axis. Bounds come from the raw CoP and raw stance lines
        // only; the mean CoP and mean stance lines are not included.
        double maxX = MathUtils.max(bML);
        double minY = MathUtils.min(bAP);
        double maxY = MathUtils.max(bAP);

        // Include left. stance lines
        for (ArrayList<Point2> ll : stanceLinesL) {
            for (int i = 0; i < ll.size(); i++) {
                Point2 p = ll.get(i);
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }

        // Include right. stance lines
        for (ArrayList<Point2> ll : stanceLinesR) {
            for (int i = 0; i < ll.size(); i++) {
                Point2 p = ll.get(i);
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }

        // Scale (invert Y axis)
        double tmp = minY;
        // Swapping minimum and maximum makes the scale negative, which flips the axis. Example:
        // with ML from -20 to 30, minX becomes 30 and scaleX becomes (-20 - 30) / 100 = -0.5, so
        // 30 maps to 0, -20 maps to 100 and 0 maps to 60.
        minY = maxY;
        maxY = tmp;

        // Scale (invert X axis)
        tmp = minX;
        minX = maxX;
        maxX = tmp;

        // 100 units each
        double width = 100.0;
        double height = 100.0;
        // Scaling
        double scaleX = (maxX-minX) / width;
        // Each unit of the 100-unit box covers the absolute value of the scale in data units.
        double scaleY = (maxY-minY) / height;

        // Delete old values
        for (Node c : fGaitogram.children().toArray(new Node[0])) {
            // Old nodes are removed through an array copy, as in updateGRF. The opacity added next
            // is 1 / sqrt(cycles): 0.5 for 4 cycles, and 1.0 when there are none, since the count
            // is raised to at least 1.
            fGaitogram.removeChild(c);
        }

        // New data

        // opacity (numeric)
        new NC().newNum(fGaitogram, Codes.VA.Opacity.F, Codes.UCUM.NoUnit.F, Math.pow(1/(double)Math.max(cycleCount, 1),0.5)).getNum();

        // Center line
        float[] coordsXY = new float[]{
            rnd2f((0-minX)/scaleX), 0,
            rnd2f((0-minX)/scaleX), rnd2f(height)
        };
        // The centre line is vertical at ML 0 mapped into the box and runs from y 0 to 100; in the
        // example above it sits at x 60.
        new NC().newScoord(fGaitogram, Codes.VA.LineType1.F, "MULTIPOINT", coordsXY);

        // Create data for CoP (all)
        coordsXY = new float[dataCount*2];
        // Every sample of the full cycles becomes one point, with ML as x and AP as y.
        for (int i = 0; i < dataCount; i++) {
            int j = i*2;
            coordsXY[j] = rnd2f((bML[i]-minX)/scaleX);
            coordsXY[j+1] = rnd2f((bAP[i]-minY)/scaleY);
        }
        new NC().newScoord(fGaitogram, Codes.VA.CoP.F, "MULTIPOINT", coordsXY);

        // Create data for CoP (mean)
        coordsXY = new float[bAPmean.length*2];
        for (int i = 0; i < bAPmean.length; i++) {
            int j = i*2;
            coordsXY[j] = rnd2f((bMLmean[i]-minX)/scaleX);
            coordsXY[j+1] = rnd2f((bAPmean[i]-minY)/scaleY);
        }
        // The mean CoP has binCount points joined as a POLYLINE and tagged Mean.
        new NC().newScoord(fGaitogram, Codes.VA.CoP.F, "POLYLINE", coordsXY).addCode(Codes.SRT.Mean.F);

        // Create l. StanceLines (all)
        Container slContainerL = new NC().newContainer(fGaitogram, Codes.VA.StanceLinesContainer.F).addCode(Codes.SRT.Left.F).getContainer();
        // Each contiguous stance segment becomes its own MULTIPOINT scoord inside the side's
        // container, with points mapped the same way as the CoP.
        for (ArrayList<Point2> ll : stanceLinesL) {
            coordsXY = new float[ll.size()*2];
            for (int i = 0; i < ll.size(); i++) {
                Point2 p = ll.get(i);
                int j = i*2;
                coordsXY[j] = rnd2f((p.x-minX)/scaleX);
                coordsXY[j+1] = rnd2f((p.y-minY)/scaleY);
            }
            new NC().newScoord(slContainerL, Codes.VA.StanceLine.F, "MULTIPOINT", coordsXY);
        }

        // Create l. StanceLines (mean)
        Container slContainerMeanL = new NC().newContainer(fGaitogram, Codes.VA.StanceLinesContainer.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Left.F).getContainer();
        // Mean stance lines come from the per-bin averaged arrays but share the bounds computed
        // from the raw data.
        for (ArrayList<Point2> ll : stanceLinesL_mean) {
            coordsXY = new float[ll.size()*2];
            for (int i = 0; i < ll.size(); i++) {
                Point2 p = ll.get(i);
                int j = i*2;
                coordsXY[j] = rnd2f((p.x-minX)/scaleX);
                coordsXY[j+1] = rnd2f((p.y-minY)/scaleY);
            }
            new NC().newScoord(slContainerMeanL, Codes.VA.StanceLine.F, "MULTIPOINT", coordsXY);
        }


        // Create r. StanceLines (all)
        Container slContainerR = new NC().newContainer(fGaitogram, Codes.VA.StanceLinesContainer.F).addCode(Codes.SRT.Right.F).getContainer();
        for (ArrayList<Point2> ll : stanceLinesR) {
            coordsXY = new float[ll.size()*2];
            for (int i = 0; i < ll.size(); i++) {
                Point2 p = ll.get(i);
                int j = i*2;
                coordsXY[j] = rnd2f((p.x-minX)/scaleX);
                coordsXY[j+1] = rnd2f((p.y-minY)/scaleY);
            }
            new NC().newScoord(slContainerR, Codes.VA.StanceLine.F, "MULTIPOINT", coordsXY);
        }

        // Create r. StanceLines (mean)
        Container slContainerMeanR = new NC().newContainer(fGaitogram, Codes.VA.StanceLinesContainer.F).addCode(Codes.SRT.Mean.F).addCode(Codes.SRT.Right.F).getContainer();
        for (ArrayList<Point2> ll : stanceLinesR_mean) {
            coordsXY = new float[ll.size()*2];
            for (int i = 0; i < ll.size(); i++) {
                Point2 p = ll.get(i);
                int j = i*2;
                coordsXY[j] = rnd2f((p.x-minX)/scaleX);
                coordsXY[j+1] = rnd2f((p.y-minY)/scaleY);
            }
            new NC().newScoord(slContainerMeanR, Codes.VA.StanceLine.F, "MULTIPOINT", coordsXY);
        }


    }

    // Calculate stance lines
    private ArrayList<ArrayList<Point2>> calculateStanceLines(double[] sync, double[] footAP, double[] footML, double[] footW, double[] plateAP, double shift, boolean staticView) {
        // Stance line definition
        double minWeight = 4.0;
        // A sample belongs to a stance line when its cycle phase is between 10 and 50 percent
        // inclusive and the foot weight is at least 4.0. Runs of such samples form separate lines,
        // and any other sample ends the current run.
        double stanceStart = 10.0;
        double stanceEnd = 50.0;
        // Counts / result
        int dataCount = footAP.length;
        // Loops run to footAP's length, so sync, footML, footW and plateAP must be at least that
        // long.
        ArrayList<ArrayList<Point2>> stanceLines = new ArrayList<ArrayList<Point2>>();
        ArrayList<Point2> line = new ArrayList<Point2>();
        // Collect points within the stance phase into separate lines
        for (int i = 0; i < dataCount; i++) {
            // Phase in percent: sync is divided by 360, scaled to 100, shifted and wrapped. Sync
            // 90 gives 25 for the left side (shift 0), inside the window, and 75 for the right
            // side (shift 50), outside it; sync 300 gives 83.3 left and 33.3 right. Java's
            // remainder keeps the sign, so a negative result falls below 10 and is excluded.
            double ss = (shift + (sync[i]/360.0)*100.0) % 100.0;
            if (ss >= stanceStart && ss <= stanceEnd && footW[i] >= minWeight) {
                Point2 p;
                if (staticView) {
                    p = new Point2(footML[i], footAP[i]);
                } else {
                    // Outside staticView, the plate's AP position is added to the foot's AP
                    // position before the point is stored.
                    p = new Point2(footML[i], footAP[i]+plateAP[i]);
                }
                line.add(p);
            } else {
                // A fresh list is started after each finished run, so stored lines are never
                // changed again.
                if (line.size() > 0) {
                    stanceLines.add(line);
                    line = new ArrayList<Point2>();
                }
            }
        }
        // Last line
        if (line.size() > 0) {
            // A run still open at the last sample is kept as well; with no qualifying sample the
            // result is an empty list.
            stanceLines.add(line);
        }
        return stanceLines;
    }

    // Calculate mean (by averaging over 'binCount' length cycles with 'cycleCount' cycles in input)
    private void calculateMean(double[] in, double[] out, int binCount, int cycleCount) {
        // Input is laid out cycle after cycle, so bin i of cycle j sits at j*binCount+i. out is
        // accumulated into and must start at zero, as new arrays do. Example: binCount 2, two
        // cycles, input 1, 3, 5, 7 give 3 and 5. With zero cycles every entry stays 0.
        for (int i = 0; i < binCount; i++) {
            for (int j = 0; j < cycleCount; j++) {
                out[i] += in[j*binCount + i];
            }
            if (cycleCount > 0) out[i] /= cycleCount;
        }
    }

    // Calculate standard deviation (over 'binCount' length cycles with 'cycleCount' cycles in input)
    private void calculateStd(double[] in, double[] out, double[] mean, int binCount, int cycleCount) {
        // Squared deviations from the given per-bin mean are summed into out, which must start at
        // zero. The sum is divided by cycleCount - 1 only when there are more than two cycles;
        // values 1, 2, 3 with mean 2 give 2 / 2 = 1, whose square root is 1. With zero cycles the
        // result is 0.
        for (int i = 0; i < binCount; i++) {
            for (int j = 0; j < cycleCount; j++) {
                out[i] += (in[j*binCount + i] - mean[i]) * (in[j*binCount + i] - mean[i]);
            }
            if (cycleCount > 2) out[i] /= (cycleCount-1);
            out[i] = Math.sqrt(out[i]);
        }
    }

    /**
     * Rounds to two decimals with Math.round on the value times 100, which rounds halves upward:
     * 0.125 gives 0.13 and -0.125 gives -0.12. The float result may not equal the decimal exactly.
     */
    private static float rnd2f(double a) {
        double r = a*100.0;
        r = (double)Math.round(r);
        return (float)(r/100.0);
    }

    /**
     * Internal class for node creation.
     */
    protected static class NC {

        // meaning factory
        private MeaningFactory fac;
        /**
         * The node made by the most recent new* call. addCode attaches to it, and the get* methods
         * return it cast to the requested type, throwing ClassCastException on a mismatch.
         */
        private Node node;

        /**
         * Every use in this file creates a fresh builder, makes one new* call, then chains addCode
         * calls and a getter.
         */
        public NC() {
            fac = MeaningFactory.getInstance();
        }

        /**
         * The container is created on the parent's root, given a CONTAINS relationship and a
         * concept that MeaningFactory looks up from the code string, then attached to the parent.
         */
        public NC newContainer(Node parent, String name) {
            // Create container
            Container c = new Container(parent.getRoot());
            c.setRelationshipType("CONTAINS");
            c.setConceptName(fac.getCoding(name));
            parent.addChild(c);
            node = c;
            return this;
        }

        /**
         * Adds a derivation concept modifier as a child of parent and makes it the current node.
         */
        public NC newCode(Node parent, String mod) {
            // Create code mod.
            Code codeMod = createCodeInternal(parent.getRoot(), fac.getCoding(mod));
            parent.addChild(codeMod);
            node = codeMod;
            return this;
        }

        /**
         * Numbers created this way read 0.0 until updateReportInternal sets them.
         */
        public NC newNum(Node parent, String name, String unit) {
            return newNum(parent, name, unit, 0.0);
        }

        /**
         * Same pattern as newContainer, plus a value and a unit; the unit is another coded concept
         * from MeaningFactory.
         */
        public NC newNum(Node parent, String name, String unit, double value) {
            Num num = new Num(parent.getRoot());
            num.setRelationshipType("CONTAINS");
            num.setConceptName(fac.getCoding(name));
            num.setValue(value);
            num.setUnit(fac.getCoding(unit));
            parent.addChild(num);
            node = num;
            return this;
        }

        /**
         * The graphic type string is passed on unchanged; this file uses "MULTIPOINT" and
         * "POLYLINE". data holds x, y pairs.
         */
        public NC newScoord(Node parent, String name, String graphType, float[] data) {
            Scoord s = new Scoord(parent.getRoot());
            s.setRelationshipType("CONTAINS");
            s.setConceptName(fac.getCoding(name));
            s.setGraphicType(graphType);
            s.setData(data);
            parent.addChild(s);
            node = s;
            return this;
        }

        /**
         * Modifiers go on the current node, not the parent, so chained calls such as Mean then
         * Left both land on the same number or graphic.
         */
        public NC addCode(String mod) {
            node.addChild(createCodeInternal(node.getRoot(), fac.getCoding(mod)));
            return this;
        }

        public Num getNum() {
            return (Num)node;
        }

        public Code getCode() {
            return (Code)node;
        }

        public Scoord getScoord() {
            return (Scoord)node;
        }

        public Container getContainer() {
            return (Container)node;
        }

        /**
         * Every modifier is a HAS CONCEPT MOD node whose concept name is Derivation and whose
         * value is the given coding; Left, Right, Mean and the other qualifiers are all encoded
         * this way.
         */
        private Code createCodeInternal(Root root, Coding mod) {
            // Create code mod.
            Code codeMod = new Code(root);
            codeMod.setRelationshipType("HAS CONCEPT MOD");
            codeMod.setConceptName(fac.getCoding(Codes.DCM.Derivation.F));
            codeMod.setCode(mod);
            return codeMod;
        }

    }

}
