/*
 * Pushes windows of force-plate samples and gait-cycle statistics to a game client. Force-progress
 * events replace the shared container in forceData, therapy-client change events copy scroll
 * settings into a handler-owned client state, and start events register the handler once and then
 * resend. sendClientData centres a 2000 ms window on the client's requested time, clamps it to the
 * available data and snaps it to the sample grid. It builds JSON only when that window differs
 * from the last one sent, or when forced. The channel buffer buff and the client state persist
 * across calls.
 */
package com.dalvelia.renderer.tail.neuro.internal.force;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.neuro.internal.therapy.NeuroTherapyClientState;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PressurePlateDataServer;
import com.dalvelia.shared.neuro.therapy.IChannelId;
import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.GaitCycleStatId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.IGaitCycleStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.IMultiGaitCycleStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.ISingleGaitCycleStatistics;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics.StatType;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for NeuroTherapy gaming pages. Pushes force samples and gait-cycle
 * statistics to the game client as soon as new force data or client state
 * changes arrive.
 */
public class ForceProcessingHandler implements IEventHandler {

  /**
   * Event ids are resolved once at class load; handleEvent compares the incoming id against them
   * with ==.
   */
  protected static final int eventStart = EventManager.getEventId("start");

  protected static final int eventStreamingGame = EventManager
      .getEventId("stream.next");

  protected static final int eventForceDataProgr = EventManager
      .getEventId("forcedata.progr");

  protected static final int eventTherapyClientChange = EventManager
      .getEventId("therapy.client.change");

  /**
   * Scratch buffer shared by every addChannel call; it grows to 2 bytes per sample when needed and
   * never shrinks.
   */
  protected byte[] buff = new byte[0];

  /**
   * Null until the first start event; once it is set, init returns at once, so registration
   * happens only once.
   */
  protected IEventHandlerProvider<ForceProcessingHandler> prov;

  /**
   * Created lazily and then kept; therapy-client changes copy fields into it instead of replacing
   * it.
   */
  protected NeuroTherapyClientState latestClientState;

  /**
   * Written by handleEvent and read by sendClientData, which also uses it as its lock.
   */
  protected volatile ForceDataContainer forceData;

  /**
   * The container argument matters only on the first call; later calls return the existing state
   * even when given another container.
   */
  private NeuroTherapyClientState getClientState(ForceDataContainer forceData) {
    if (latestClientState == null)
      latestClientState = new NeuroTherapyClientState(forceData);

    return latestClientState;
  }

  @Override
  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
    if (event.getEventId() == eventForceDataProgr) {
      forceData = (ForceDataContainer) event.getPayload();
      handleStreamingProgress();
    } else if (event.getEventId() == eventTherapyClientChange) {
      /*
       * Take over the scroll settings of the therapy client and send client
       * data if the visible time span has changed.
       */
      NeuroTherapyClientState therapyState = (NeuroTherapyClientState) event
          .getPayload();
      // therapyState.forceData is used only if no gaming state exists yet.
      NeuroTherapyClientState gamingState = getClientState(
          therapyState.forceData);
      gamingState.autoScroll = therapyState.autoScroll;
      gamingState.autoScrollSpeed = therapyState.autoScrollSpeed;
      gamingState.autoScrollStartTimeMillis = therapyState.autoScrollStartTimeMillis;
      gamingState.autoScrollCorrectionMillis = therapyState.autoScrollCorrectionMillis;
      gamingState.requestedMillis = therapyState.requestedMillis;
      // Not forced, so data goes out only if the copied settings move the computed window.
      sendClientData(gamingState, false);
    } else if (event.getEventId() == eventStart) {
      if (prov == null) {
        System.out.println(
            "{" + EventManager.getInstance().getSessionId()
                + "} Enable force processing.");
        init();
      }
      // Forcing resends the current window even when it matches what was last sent; nothing is
      // sent before the first client state exists.
      if (latestClientState != null)
        sendClientData(latestClientState, true);
    }
  }

  /**
   * Sends new data to the client if the visible time span has changed.
   */
  private void handleStreamingProgress() {
    sendClientData(getClientState(forceData), false);
  }

  private void init() {
    if (prov != null)
      return;
    this.prov = EventManager.createEventHandlerProvider(this);
    EventManager.getInstance().register(prov,
        new String[] { "forcedata.handler", "therapy.client.change" });
  }

  /**
   * Send new data to the NeuroTherapy client. We will check if the time-span of
   * the currently visible data (on the therapy-client) has to be changed in any
   * way and base the sending of new data on this decisions.
   */
  private void sendClientData(NeuroTherapyClientState client, boolean force) {
    // Without force data there is nothing to send, and the client state is left unchanged.
    if (forceData == null)
      return;
    synchronized (forceData) {

      PressurePlateDataServer ppData = forceData.getPPData();
      PressurePlateStatistics ppStats = forceData.getPPStats();

      long availableTo = forceData.getGCC().getLatestSampleMillis();
      double sampleMs = forceData.getSampleMillis();

      long serverDataViewMillis = client.getNextRequestedMillis();
      // Clamps the requested time into [0, availableTo].
      serverDataViewMillis = Math.min(availableTo,
          Math.max(0, serverDataViewMillis));

      long bufferAroundPointMillis = 2000;
      // Example with availableTo 10000: a view time of 9500 gives toMillis 10000 and frMillis
      // 7500, and a view time of 1000 gives 3000 and 0.
      long toMillis = Math.min(serverDataViewMillis + bufferAroundPointMillis,
          availableTo);
      long frMillis = Math.max(0, serverDataViewMillis - bufferAroundPointMillis);

      // Truncating division maps times to sample indices, e.g. 7503 ms at 10 ms per sample gives
      // index 750, i.e. 7500 ms.
      long idxF = (long) (frMillis / sampleMs);
      long idxT = (long) (toMillis / sampleMs);

      // Start time of the last complete sample, one sample period before availableTo.
      long lastAvailableSampleMillis = (long) (availableTo - sampleMs);

      long frSampleMillis = Math.round(idxF * sampleMs);
      long toSampleMillis = Math.round(idxT * sampleMs);

      // Example with sampleMs 10 and availableTo 10000: idxT 1000 gives 10000, which is capped to
      // 9990 and never drops below frSampleMillis, so the window cannot invert.
      toSampleMillis = Math.max(frSampleMillis,
          Math.min(lastAvailableSampleMillis, toSampleMillis));
      // toMillis becomes one sample period past the last sample, here 10000, and is the upper
      // bound handed to addChannel.
      toMillis = (long) (toSampleMillis + sampleMs);

      boolean changed = false;
      // Compares against the values stored by the previous send; any difference triggers a new
      // payload.
      changed |= (client.firstSampleMillis != frSampleMillis);
      changed |= (client.lastSampleMillis != toSampleMillis);
      changed |= (client.dataViewMillis != serverDataViewMillis);

      if (!changed && !force)
        return;

      JSONObject payload = new JSONObject();

      JSONObject channels = new JSONObject();
      addChannel(PPChannelId.SYNC_DEG, ppData, channels, frSampleMillis,
          toMillis);

      addChannel(PPChannelId.FOOT_L_X, ppData, channels, frSampleMillis,
          toMillis);
      addChannel(PPChannelId.FOOT_L_Y, ppData, channels, frSampleMillis,
          toMillis);
      addChannel(PPChannelId.FOOT_L_W, ppData, channels, frSampleMillis,
          toMillis);
      addChannel(PPChannelId.FOOTPLATE_L_X, ppData, channels, frSampleMillis,
          toMillis);
      addChannel(PPChannelId.STEP_LENGTH_L, ppData, channels, frSampleMillis,
          toMillis);

      addChannel(PPChannelId.FOOT_R_X, ppData, channels, frSampleMillis,
          toMillis);
      addChannel(PPChannelId.FOOT_R_Y, ppData, channels, frSampleMillis,
          toMillis);
      addChannel(PPChannelId.FOOT_R_W, ppData, channels, frSampleMillis,
          toMillis);
      addChannel(PPChannelId.FOOTPLATE_R_X, ppData, channels, frSampleMillis,
          toMillis);
      addChannel(PPChannelId.STEP_LENGTH_R, ppData, channels, frSampleMillis,
          toMillis);

      addChannel(PPChannelId.THERAPY_SPEED, ppData, channels, frSampleMillis,
          toMillis);

      // Stored before the statistics query, which reads client.dataViewMillis and so sees the new
      // view time.
      client.firstSampleMillis = frSampleMillis;
      client.lastSampleMillis = toSampleMillis;
      client.dataViewMillis = serverDataViewMillis;
      client.serverTimeMillis = System.currentTimeMillis();

      int lastXcycles = 8;
      GaitCycleStatId[] statIds = { GaitCycleStatId.SUPPORT,
          GaitCycleStatId.TOTAL_DIFF,
          GaitCycleStatId.STANCE_DIFF, GaitCycleStatId.SWING_DIFF,
          GaitCycleStatId.TIMING_HS_LEFT, GaitCycleStatId.TIMING_HS_RIGHT,
          GaitCycleStatId.TIMING_TO_LEFT, GaitCycleStatId.TIMING_TO_RIGHT,
          GaitCycleStatId.SWING_FACTOR_LEFT,
          GaitCycleStatId.SWING_FACTOR_RIGHT };

      Collection<Object> jsonGCs = new ArrayList<>();
      // Each returned cycle is cast to single-cycle statistics to read its id and times, so every
      // entry must be of that type.
      IMultiGaitCycleStatistics statistics = ppStats.getStatistics(8,
          client.dataViewMillis);
      for (IGaitCycleStatistics gc : statistics.getCycleStatistics()) {
        ISingleGaitCycleStatistics singleGC = (ISingleGaitCycleStatistics) gc;
        JSONObject jsonStats = new JSONObject();
        // Every listed statistic is stored as its MEAN value, keyed by the enum's toString.
        for (GaitCycleStatId statId : statIds) {
          String key = statId.toString();
          double value = gc.get(statId, StatType.MEAN);
          jsonStats.put(key, value);
        }

        JSONObject jsonGC = new JSONObject();
        jsonGC.put("cycleId", singleGC.getCycleId());
        jsonGC.put("timeStart", singleGC.getStartTime());
        jsonGC.put("timeEnd", singleGC.getEndTime());

        jsonGC.put("stats", jsonStats);
        jsonGCs.add(jsonGC);
      }
      payload.put("dataFirstSampleMillis", frSampleMillis);
      payload.put("dataLastSampleMillis", toSampleMillis);
      payload.put("dataViewMillis", serverDataViewMillis);
      payload.put("auto", client.autoScroll);
      payload.put("speed", client.autoScrollSpeed);
      payload.put("channels", channels);
      payload.put("statistics", new JSONArray(jsonGCs));

      IEvent stream = EventManager.getInstance()
          .createEvent(eventStreamingGame);
      stream.setPayload(payload);
      // The payload is sent asynchronously to the "streaming.game" destination; this method does
      // not wait for delivery.
      stream.setDestination(null, "streaming.game");
      stream.sendAsync();
    }
  }

  /**
   * @param id
   * @param plateData
   * @param channels
   * @param frMillis
   * @param toMillis
   */
  private void addChannel(IChannelId id, PressurePlateDataServer plateData,
      JSONObject channels, long frMillis, long toMillis) {
    // The sample count includes both ends, e.g. indices 100 to 149 give 50 samples and 100 bytes;
    // a negative index on either end yields an empty array.
    int idxFrom = plateData.getDataIndex(frMillis);
    int idxTo = plateData.getDataIndex(toMillis);
    int sampleCount = idxTo - idxFrom + 1;
    if (idxFrom < 0 || idxTo < 0)
      sampleCount = 0;
    double sampleOffset = 0;

    int byteLength = sampleCount * 2;
    if (buff.length < byteLength) {
      buff = new byte[byteLength];
    }

    PPChannel channel = plateData.getChannel(id);
    double sampleScale = channel.sampleScale;

    plateData.encode(buff, id, 0, idxFrom, idxTo);

    JSONArray data = new JSONArray();
    for (int i = 0; i < sampleCount; i++) {
      // The low byte is masked to unsigned while the high byte keeps its sign, giving signed
      // little-endian 16-bit values: lo 0x34 and hi 0xFF give -256 + 52 = -204.
      int lo = buff[2 * i + 0];
      int hi = buff[2 * i + 1];
      int val = (hi << 8) + (lo & 0xFF);
      // Each raw value is multiplied by the channel's sampleScale; the offset stays 0.
      data.put(sampleOffset + val * sampleScale);
    }

    String channelName = id.getName();
    channels.put(channelName, data);
  }

  /**
   * Undo events are ignored.
   */
  @Override
  public void handleUndoEvent(IEvent event, IUndoInfo undo,
      IResultInfo result) {
  }

  /**
   * Each handler instance has its own discard control, which provideAccessControl returns.
   */
  protected IDiscardControl discard = EventManager.createDiscardControl();

  @Override
  public IDiscardControl provideAccessControl() {
    return discard;
  }

  protected void log(String o) {
    System.out.println(this.getClass().getSimpleName() + ": " + o);
  }

}
