/*
 * Sends EEG recordings held as DICOM objects to a configured HTTP server and turns its replies
 * into per-channel sample buffers. initStream or initProcessing posts a JSON header and the
 * recording's DICOM content. initView or queryMontage then posts view settings. The server answers
 * either "outputData", which enceOutputData parses at once, or "dataRequired", which enceRawData
 * meets by sending the requested sample ranges. The processing session, marked by the "_PROC"
 * suffix on the session id, is fed through enceRawProcessingData, and waitForSamples lets both
 * paths wait for samples that are still arriving. Every request/response pair can also be written
 * to a dump directory.
 */
package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.instances.EegMultiplexGroup;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveParams;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;
import com.dalvelia.utils.file.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;

public class EnceServer
{

  /**
   * Configuration key for the server's base URL; a missing key or a failed lookup leaves the
   * feature disabled.
   */
  public static final String CfgPath = "renderer.encevis.url";
  public static final String CfgPathDump = "renderer.encevis.dumpEnabled";
  public static final String CfgPathDumpDir = "renderer.encevis.dumpDir";

  /**
   * All three constants hold the same path, so every request posts to one endpoint and the
   * header's "request" field selects the operation.
   */
  private static final String InitStream = "/prepareEEG";
  private static final String InitView = "/prepareEEG";
  private static final String RawData = "/prepareEEG";

  /**
   * Shared by all instances and filled lazily by getUrl: null means not read yet, "" means
   * unconfigured. The request methods concatenate this field directly instead of calling getUrl,
   * so it holds the configured address only once getUrl or isEnabled has run.
   */
  protected static String urlEncevis = null;

  /**
   * Disabled exactly when getUrl yields the empty string; getUrl never returns null because it
   * maps both a null value and a failure to "".
   */
  public static boolean isEnabled()
  {
    return !"".equals(getUrl());
  }

  public static String getUrl()
  {
    // The configuration is read at most once; any Throwable is caught and cached as "", so later
    // calls do not retry the lookup.
    if (urlEncevis == null) {
      try {
        IConfig root = ConfigAccess.getConfig();
        urlEncevis = root.getString(CfgPath);
        if (urlEncevis == null)
          urlEncevis = "";
      } catch (Throwable t) {
        System.out.println("Encevis server not configured: " + CfgPath);
        urlEncevis = "";
      }
    }
    return urlEncevis;
  }

  /**
   * Session id taken once at construction; processing requests append "_PROC" to it so they use a
   * session separate from viewing.
   */
  protected String sId;
  protected IEegInstance instEEG;
  private boolean isDumpEnabled;
  private File dumpDir;
  /**
   * Numbers the dump files so each request and response share a suffix, e.g. req_0.bin with
   * rsp_0.bin; it grows by one per exchange.
   */
  private int dumpCnt;
  /**
   * Set on the first initStream call, so the streaming decision is made only once per instance.
   */
  private boolean isStreamingInitDone;
  private boolean isStreaming;
  /**
   * Volatile because handleStreamingEnd may set it while initStream or waitForSamples polls it in
   * a loop.
   */
  private volatile boolean isStreamingEnd;

  public EnceServer(IEegInstance instEEG)
  {
    sId = EventManager.getInstance().getSessionId();
    this.instEEG = instEEG;

    
    try {
      IConfig root = ConfigAccess.getConfig();
      // Only the exact string "true" enables dumping; a config failure is swallowed and leaves the
      // flag false.
      isDumpEnabled = "true".equals(root.getString(CfgPathDump));
    } catch (Throwable t) {}

    if (isDumpEnabled) {  
      String dumpDirName = null;
      try {
        IConfig root = ConfigAccess.getConfig();
        dumpDirName = root.getString(CfgPathDumpDir);
        // Both slash kinds are turned into the platform separator. If the key is missing and
        // getString returns null, replace throws, the catch swallows it and dumpDirName stays
        // null, so the default below is used.
        if (File.separatorChar != '\\')
          dumpDirName = dumpDirName.replace('\\', File.separatorChar);
        if (File.separatorChar != '/')
          dumpDirName = dumpDirName.replace('/', File.separatorChar);
      } catch (Throwable t) {}
      
      if (dumpDirName == null || dumpDirName.length() == 0) {
        // The default is a fresh subdirectory of the home directory named after the current time
        // in milliseconds, so each instance gets its own folder.
        dumpDirName = "~" + File.separator + "dalvelia_enceserver_dump"
            + File.separator + System.currentTimeMillis();
      }
      // Every "~" in the path is replaced by the home directory, not only a leading one.
      dumpDirName = dumpDirName.replace("~", System.getProperty("user.home"));
      dumpDir = new File(dumpDirName).getAbsoluteFile();
      // An existing directory is deleted recursively, so each instance starts with an empty dump;
      // construction fails if the directory still does not exist after mkdirs.
      if (dumpDir.exists())
        FileUtils.deleteRek(dumpDir);
      dumpDir.mkdirs();
      log("DUMP IS ENABLED USING DIR " + dumpDir);
      if (!dumpDir.exists()) {
        log("DUMP DIR NOT EXISTS!");
        throw new RuntimeException("dump dir not exists "+dumpDir);
      }
    }
  }

  private void dump(NeuroHttp.HttpRequest req, NeuroHttp.HttpResponse rsp)
  {
    // Write errors are printed and swallowed so dumping never fails a request, and the counter
    // advances even when a write failed.
    if (!isDumpEnabled)
      return;
    try {
      dump(req, "req");
      dump(rsp, "rsp");
    } catch (Exception e) {
      e.printStackTrace();
    }
    dumpCnt++;
  }

  private void dump(NeuroHttp.HttpBuffers b, String fn) throws Exception
  {
    FileOutputStream out = null;
    try {
      File f = new File(dumpDir, fn + "_" + dumpCnt + ".bin");
      log("dumping " + f);
      out = new FileOutputStream(f);
      b.write(out);
    } finally {
      try {
        // If the FileOutputStream constructor threw, out is still null and the resulting
        // NullPointerException is ignored here.
        out.close();
      } catch (Exception ignore) {}
    }
  }

  public void handleStreamingEnd()
  {
    // Ends the polling loops in initStream and waitForSamples, which then go ahead with whatever
    // samples are present.
    isStreamingEnd = true;
  }

  public JSONObject initStream() throws Exception
  {
    return initStream(false);
  }

  /**
   * Synchronized on this, so concurrent calls run one at a time. The processing flag only selects
   * the session id. The first call counts as streaming if no relevant waveform has samples yet. In
   * that case it polls every 20 ms until samples appear, the stream ends, or 30 s pass. The DICOM
   * JSON is then built under the instEEG lock and posted with the header.
   */
  public synchronized JSONObject initStream(boolean processing)
      throws Exception
  {
    JSONObject reqHeader = new JSONObject();
    reqHeader.put("request", "initStream");
    reqHeader.put("sessionId", processing ? sId + "_PROC" : sId);
    log("enceInitStream REQ " + reqHeader.toString());

    // no samples on the first call means the data is still being streamed
    if (!isStreamingInitDone) {
      isStreamingInitDone = true;
      isStreaming = (getMaxSampleCount() == 0);
    }

    // wait some time, to get initial samples
    if (isStreaming) {
      log("DEBUG: waiting for initial samples from stream...");
      // The wait ends when samples arrive, when the stream ends, or after 30 seconds, so this call
      // and the lock on this object are not held indefinitely.
      long t0 = System.currentTimeMillis();
      while (!isStreamingEnd) {
        int maxSamples = getMaxSampleCount();
        if (maxSamples > 0) {
          log("DEBUG: waiting for initial samples done");
          break;
        }
        if (System.currentTimeMillis() - t0 > 30000) {
          log("WARNING: waiting for initial samples timeout");
          break;
        }
        Thread.sleep(20);
      }
    }

    JSONObject reqData = null;
    synchronized (instEEG) {
      // In streaming mode prepareDicomObject sets each kept waveform's sample count to
      // Integer.MAX_VALUE. Waveforms with zero samples are dropped as irrelevant, which is why the
      // wait above comes first.
      reqData = DcmUtils.toJSON(prepareDicomObject(isStreaming));
    }

    NeuroHttp.HttpRequest req = new NeuroHttp.HttpRequest();
    req.addBuffer(reqHeader);
    req.addBuffer(reqData);
    NeuroHttp.HttpResponse rsp = new NeuroHttp.HttpResponse();
    NeuroHttp http = new NeuroHttp();
    http.doPost(urlEncevis + InitStream, req, rsp);

    dump(req, rsp);

    // Buffer 0 of every response is the JSON header; checkResponse throws if its answer starts
    // with "ERROR".
    JSONObject rspHeader = rsp.getBufferAsJSON(0);
    log("enceInitStream RSP " + rspHeader.toString());
    checkResponse(rspHeader);

    return rspHeader;
  }

  public JSONObject queryMontage(String montage) throws Exception
  {
    // Uses fixed settings instead of WaveParams: 0.5 Hz high-pass, 70 Hz low-pass, notch off,
    // artifact removal on, eye-artifact removal off, and a 100 ms view from offset 0. Any sample
    // buffers produced are discarded and only the header is returned.
    JSONObject reqHeader = new JSONObject();
    reqHeader.put("request", "initView");
    reqHeader.put("sessionId", sId);
    reqHeader.put("montage", montage);
    reqHeader.put("highPassFrequency", 0.5);
    reqHeader.put("lowPassFrequency", 70.0);
    reqHeader.put("notchEnabled", false);

    reqHeader.put("removeArtifacts", true);
    reqHeader.put("removeEyeArtifacts", false);

    reqHeader.put("viewOffsetMillis", 0L);
    reqHeader.put("viewLengthMillis", 100L);

    log("ence.queryMontage REQ " + reqHeader.toString());

    NeuroHttp.HttpRequest req = new NeuroHttp.HttpRequest();
    req.addBuffer(reqHeader);
    NeuroHttp.HttpResponse rsp = new NeuroHttp.HttpResponse();
    NeuroHttp http = new NeuroHttp();
    http.doPost(urlEncevis + InitView, req, rsp);

    dump(req, rsp);

    JSONObject rspHeader = rsp.getBufferAsJSON(0);
    log("enceInitView RSP " + rspHeader.toString());
    checkResponse(rspHeader);

    String answer = rspHeader.getString("answer");
    if ("dataRequired".equals(answer)) {
      enceRawData(rspHeader);

    } else if ("outputData".equals(answer)) {
      enceOutputData(rsp, rspHeader);

    } else {
      throw new RuntimeException("invalid answer: " + answer);
    }

    return rspHeader;
  }

  public WaveSampleBuffer[] initView(WaveParams params) throws Exception
  {
    JSONObject reqHeader = new JSONObject();
    reqHeader.put("request", "initView");
    reqHeader.put("sessionId", sId);
    reqHeader.put("montage", params.getMontage());
    reqHeader.put("highPassFrequency", params.getFilterHi());
    reqHeader.put("lowPassFrequency", params.getFilterLo());
    reqHeader.put("notchEnabled", params.getFilterNotch());

    reqHeader.put("removeArtifacts", params.getRemoveArtifacts());
    reqHeader.put("removeEyeArtifacts", params.getRemoveEyeArtifacts());

    reqHeader.put("viewOffsetMillis", params.getFirstSampleMillis());
    // The view length is a difference of the two bounds, e.g. first 2000 ms and last 12000 ms give
    // 10000 ms.
    reqHeader.put("viewLengthMillis",
        params.getLastSampleMillis() - params.getFirstSampleMillis());

    log("enceInitView REQ " + reqHeader.toString());

    NeuroHttp.HttpRequest req = new NeuroHttp.HttpRequest();
    req.addBuffer(reqHeader);
    NeuroHttp.HttpResponse rsp = new NeuroHttp.HttpResponse();
    NeuroHttp http = new NeuroHttp();
    http.doPost(urlEncevis + InitView, req, rsp);

    dump(req, rsp);

    JSONObject rspHeader = rsp.getBufferAsJSON(0);
    log("enceInitView RSP " + rspHeader.toString());
    checkResponse(rspHeader);

    String answer = rspHeader.getString("answer");
    // A "dataRequired" answer costs a second round trip through enceRawData; "outputData" already
    // carries the samples; any other answer is an error.
    if ("dataRequired".equals(answer)) {
      return enceRawData(rspHeader);

    } else if ("outputData".equals(answer)) {
      return enceOutputData(rsp, rspHeader);

    } else {
      throw new RuntimeException("invalid answer: " + answer);
    }
  }

  private WaveSampleBuffer[] enceRawData(JSONObject initViewRspHeader)
      throws Exception
  {
    // Settings are echoed from the initView reply rather than taken from WaveParams, so the
    // raw-data request matches what the server prepared.
    JSONObject reqHeader = new JSONObject();
    reqHeader.put("request", "rawData");
    reqHeader.put("sessionId", sId);
    reqHeader.put("montage", initViewRspHeader.getString("montage"));
    reqHeader.put("highPassFrequency",
        initViewRspHeader.getDouble("highPassFrequency"));
    reqHeader.put("lowPassFrequency",
        initViewRspHeader.getDouble("lowPassFrequency"));
    reqHeader.put("notchEnabled",
        initViewRspHeader.getBoolean("notchEnabled"));

    reqHeader.put("removeArtifacts",
        initViewRspHeader.getBoolean("removeArtifacts"));
    reqHeader.put("removeEyeArtifacts",
        initViewRspHeader.getBoolean("removeEyeArtifacts"));

    reqHeader.put("activeLabelsOut",
        initViewRspHeader.getJSONArray("activeLabelsOut"));
    reqHeader.put("refLabelsOut",
        initViewRspHeader.getJSONArray("refLabelsOut"));
    reqHeader.put("viewOffsetMillis",
        initViewRspHeader.getLong("viewOffsetMillis"));
    reqHeader.put("viewLengthMillis",
        initViewRspHeader.getLong("viewLengthMillis"));

    reqHeader.put("multiplexGroupIds",
        initViewRspHeader.getJSONArray("multiplexGroupIds"));
    reqHeader.put("reqDataOffsetSamples",
        initViewRspHeader.getJSONArray("reqDataOffsetSamples"));
    reqHeader.put("reqDataLengthSamples",
        initViewRspHeader.getJSONArray("reqDataLengthSamples"));

    log("enceRawData REQ " + reqHeader.toString());

    NeuroHttp.HttpRequest req = new NeuroHttp.HttpRequest();
    req.addBuffer(reqHeader);

    JSONArray multiplexGroupIds = initViewRspHeader
        .getJSONArray("multiplexGroupIds");
    JSONArray reqDataOffsetSamples = initViewRspHeader
        .getJSONArray("reqDataOffsetSamples");
    JSONArray reqDataLengthSamples = initViewRspHeader
        .getJSONArray("reqDataLengthSamples");

    // The three arrays are read by the same index; if the offset or length array is shorter than
    // the id array, getInt throws a JSONException.
    for (int i = 0; i < multiplexGroupIds.length(); i++) {
      int multiplexGroupId = multiplexGroupIds.getInt(i);
      int dataOffsetSamples = reqDataOffsetSamples.getInt(i);
      int dataLengthSamples = reqDataLengthSamples.getInt(i);

      waitForSamples("VIEWING", multiplexGroupId, dataOffsetSamples,
          dataLengthSamples);

      // The group list is fetched after waiting, so the available count below includes samples
      // added during the wait.
      List<EegMultiplexGroup> multiplexGroups = instEEG.getMuxGroups();
      if (multiplexGroupId < 0 || multiplexGroupId >= multiplexGroups.size()) {
        throw new RuntimeException(
            "invalid requested multiplexGroupId: " + multiplexGroupId);
      }
      EegMultiplexGroup multiplexGroup = multiplexGroups
          .get(multiplexGroupId);
      long nSamples = multiplexGroup.getAvailableSamples();

      int paddingLengthSamples = 0;
      // A negative offset is rejected. A range past the end gets padding, e.g. offset 900, length
      // 200 and 1000 available samples give 100 padding samples.
      if (dataOffsetSamples < 0) {
        throw new RuntimeException("invalid requested sample range: multiplexGroupId "
            + multiplexGroupId + " offset " + dataOffsetSamples + " length "
            + dataLengthSamples);
      }
      if (dataOffsetSamples + dataLengthSamples > nSamples) {
        paddingLengthSamples = (int) (dataOffsetSamples + dataLengthSamples
            - nSamples);
      }

      log("*************************************************************************************");
      log("SND TO ENCE enceRawData() (sessionId: " + sId + ") : MPG "
          + multiplexGroupId + " viewOffsetMillis "
          + initViewRspHeader.getLong("viewOffsetMillis")
          + " viewLengthMillis "
          + initViewRspHeader.getLong("viewLengthMillis"));
      log("dataOffsetSamples " + dataOffsetSamples + " dataLengthSamples "
          + dataLengthSamples + " paddingLengthSamples "
          + paddingLengthSamples);
      log("*************************************************************************************");

      req.addBuffer(new NeuroHttp.Buffer(multiplexGroup, dataOffsetSamples,
          dataLengthSamples, paddingLengthSamples));
    }

    NeuroHttp.HttpResponse rsp = new NeuroHttp.HttpResponse();
    NeuroHttp http = new NeuroHttp();
    http.doPost(urlEncevis + RawData, req, rsp);

    dump(req, rsp);

    JSONObject rspHeader = rsp.getBufferAsJSON(0);
    log("enceRawData RSP " + rspHeader.toString());
    checkResponse(rspHeader);

    // The reply is parsed exactly like a direct "outputData" answer.
    return enceOutputData(rsp, rspHeader);
  }

  private WaveSampleBuffer[] enceOutputData(NeuroHttp.HttpResponse rawDataRsp,
      JSONObject rspHeader) throws Exception
  {
    JSONArray channelNames = getChannelNames(rspHeader);
    int nChannels = channelNames.length();
    JSONArray channelSampleRates = rspHeader.getJSONArray("viewSampleRates");
    JSONArray channelSampleCounts = rspHeader
        .getJSONArray("viewLengthsSamples");

    // convert from native buffers to WaveSampleBuffers (same raw contents)
    WaveSampleBuffer[] outBufs = new WaveSampleBuffer[nChannels];
    for (int ci = 0; ci < nChannels; ci++) {
      // get channel data
      NeuroHttp.Buffer sampleBuf = rawDataRsp.getBuffer(1 + ci);
      int sampleBufOff = sampleBuf.getOffset();
      int sampleBufLen = sampleBuf.getLength();
      WaveSampleBuffer outBuf = outBufs[ci] = new WaveSampleBuffer();
      int nSamples = channelSampleCounts.getInt(ci);
      byte[] in = sampleBuf.getBuffer();
      // Each sample takes two bytes, so 500 samples need at least 1000 bytes inside the buffer.
      // The long casts keep offset + length and nSamples * 2 from overflowing int.
      if (nSamples < 0 || sampleBufOff < 0 || sampleBufLen < 0
          || (long) sampleBufOff + sampleBufLen > in.length
          || (long) nSamples * 2 > sampleBufLen) {
        throw new RuntimeException("invalid sample data for channel " + ci
            + ": samples " + nSamples + " buffer length " + sampleBufLen);
      }
      double sampleRate = channelSampleRates.getDouble(ci);
      outBuf.init(channelNames.getString(ci), sampleRate, 1, 0, nSamples);
      // copy payload, two bytes per sample
      byte[] out = outBuf.getBuffer();
      // The output array is sized by init, so it is checked separately before the copy.
      if ((long) nSamples * 2 > out.length) {
        throw new RuntimeException("invalid sample count for channel " + ci
            + ": " + nSamples);
      }
      int inOff = sampleBufOff;
      int outOff = 0;
      // Bytes are copied in pairs without conversion, so the output keeps the server's byte order.
      for (int si = 0; si < nSamples; si++) {
        out[outOff++] = in[inOff++];
        out[outOff++] = in[inOff++];
      }
    }

    return outBufs;
  }

  public static final JSONArray getChannelNames(JSONObject jsonMontage)
  {
    // For the "recording" montage, in any letter case, the active labels are returned unchanged as
    // the same array. Otherwise each name joins active and reference labels, e.g. "Fp1" and "A1"
    // give "Fp1-A1", and refLabelsOut must be at least as long as activeLabelsOut.
    String montage = jsonMontage.getString("montage");
    JSONArray acts = jsonMontage.getJSONArray("activeLabelsOut");
    JSONArray refs = jsonMontage.getJSONArray("refLabelsOut");

    if ("recording".equalsIgnoreCase(montage))
      return acts;

    JSONArray channelNames = new JSONArray();
    for (int i = 0; i < acts.length(); i++) {
      channelNames.put(acts.getString(i) + "-" + refs.getString(i));
    }
    return channelNames;
  }

  /**
   * Opens the processing session without the streaming check or wait. It always uses the
   * non-streaming DICOM form, which drops irrelevant waveforms but keeps the real sample counts.
   */
  public JSONObject initProcessing() throws Exception
  {
    JSONObject reqHeader = new JSONObject();
    reqHeader.put("request", "initProcessing");
    reqHeader.put("sessionId", sId + "_PROC");
    log("enceInitProcessing REQ " + reqHeader.toString());

    JSONObject reqData = null;
    synchronized (instEEG) {
      reqData = DcmUtils.toJSON(prepareDicomObject());
    }

    NeuroHttp.HttpRequest req = new NeuroHttp.HttpRequest();
    req.addBuffer(reqHeader);
    req.addBuffer(reqData);
    NeuroHttp.HttpResponse rsp = new NeuroHttp.HttpResponse();
    NeuroHttp http = new NeuroHttp();
    http.doPost(urlEncevis + InitStream, req, rsp);

    dump(req, rsp);

    JSONObject rspHeader = rsp.getBufferAsJSON(0);
    log("enceInitProcessing RSP " + rspHeader.toString());
    checkResponse(rspHeader);

    return rspHeader;
  }

  /**
   * Sends the requested sample ranges to the processing session and adds a "progressMillis" value
   * to the reply. That value is the latest end time among the requested ranges minus the earliest
   * group offset over all groups. For example, a group offset of 0 and a range ending at a point
   * samples2millis reports as 8000.4 ms give 8000 after rounding.
   */
  protected JSONObject enceRawProcessingData(JSONArray multiplexGroupIds,
      JSONArray reqDataOffsetSamples, JSONArray reqDataLengthSamples)
      throws Exception
  {
    JSONObject reqHeader = new JSONObject();
    reqHeader.put("request", "rawProcessingData");
    reqHeader.put("sessionId", sId + "_PROC");
    reqHeader.put("multiplexGroupIds", multiplexGroupIds);
    reqHeader.put("reqDataOffsetSamples", reqDataOffsetSamples);
    reqHeader.put("reqDataLengthSamples", reqDataLengthSamples);
    log("enceRawProcessingData REQ " + reqHeader.toString());

    NeuroHttp.HttpRequest req = new NeuroHttp.HttpRequest();
    req.addBuffer(reqHeader);

    // The minimum starts at Long.MAX_VALUE and the maximum at 0, so progress uses only values
    // actually seen.
    long minSampleTimeMillis = Long.MAX_VALUE;
    long maxSampleTimeMillis = 0;
    List<EegMultiplexGroup> multiplexGroups = instEEG.getMuxGroups();
    for (int i = 0; i < multiplexGroups.size(); i++) {
      EegMultiplexGroup multiplexGroup = multiplexGroups.get(i);
      long offsetMillis = (long) multiplexGroup.getOffsetMillis();
      if (offsetMillis < minSampleTimeMillis) {
        minSampleTimeMillis = offsetMillis;
      }
    }

    // a request with padding data is the last request
    boolean isLastRequest = false;
    for (int i = 0; i < multiplexGroupIds.length(); i++) {
      int multiplexGroupId = multiplexGroupIds.getInt(i);
      int dataOffsetSamples = reqDataOffsetSamples.getInt(i);
      int dataLengthSamples = reqDataLengthSamples.getInt(i);

      waitForSamples("PROCESSING", multiplexGroupId, dataOffsetSamples,
          dataLengthSamples);

      if (multiplexGroupId < 0 || multiplexGroupId >= multiplexGroups.size())
        throw new RuntimeException(
            "invalid requested multiplexGroupId: " + multiplexGroupId);
      EegMultiplexGroup multiplexGroup = multiplexGroups
          .get(multiplexGroupId);
      long nSamples = multiplexGroup.getAvailableSamples();

      int paddingLengthSamples = 0;
      if (dataOffsetSamples < 0)
        throw new RuntimeException("invalid requested sample range: multiplexGroupId "
            + multiplexGroupId + " offset " + dataOffsetSamples + " length "
            + dataLengthSamples);
      if (dataOffsetSamples + dataLengthSamples > nSamples) {
        paddingLengthSamples = (int) (dataOffsetSamples + dataLengthSamples
            - nSamples);
      }

      log("*************************************************************************************");
      log("SND TO ENCE enceRawProcessingData() (sessionId: " + sId + ") : MPG "
          + multiplexGroupId);
      log("dataOffsetSamples " + dataOffsetSamples + " dataLengthSamples "
          + dataLengthSamples + " paddingLengthSamples "
          + paddingLengthSamples);
      log("*************************************************************************************");

      // Overwritten on every pass, so only the last listed group's padding decides whether this
      // counts as the last request.
      isLastRequest = (paddingLengthSamples > 0);
      req.addBuffer(new NeuroHttp.Buffer(multiplexGroup, dataOffsetSamples,
          dataLengthSamples, paddingLengthSamples));

      long lastSampleTimeMillis = (long) (multiplexGroup.getOffsetMillis()
          + multiplexGroup
              .samples2millis(dataOffsetSamples + dataLengthSamples)
          + .5);
      if (lastSampleTimeMillis > maxSampleTimeMillis)
        maxSampleTimeMillis = lastSampleTimeMillis;
    }

    NeuroHttp.HttpResponse rsp = new NeuroHttp.HttpResponse();
    NeuroHttp http = new NeuroHttp();
    http.doPost(urlEncevis + RawData, req, rsp);

    dump(req, rsp);

    JSONObject rspHeader = rsp.getBufferAsJSON(0);
    // Progress is added before checkResponse, so it also appears in the logged header.
    rspHeader.put("progressMillis",
        maxSampleTimeMillis - minSampleTimeMillis);
    log("enceRawProcessingData RSP " + rspHeader.toString());
    checkResponse(rspHeader);

    // On the last request the key is dropped from the returned header, so a caller reading it
    // finds no further group ids.
    if (isLastRequest)
      rspHeader.remove("multiplexGroupIds");

    return rspHeader;
  }

  private void checkResponse(JSONObject rspHeader)  throws Exception
  {
    // A header without an "answer" key makes getString throw a JSONException here.
    String answer = rspHeader.getString("answer");
    if (answer.startsWith("ERROR")) {
      throw new RuntimeException("POST REQUEST FAILED! " + answer);
    }
  }

  private void waitForSamples(String msg, int multiplexGroupId,
      int dataOffsetSamples, int dataLengthSamples)
  {
    // Polls every 500 ms for up to 30 s until the range fits in the available samples. On timeout
    // or stream end it returns silently, and the caller then pads or rejects the range. A negative
    // offset never succeeds here, so it waits out the timeout before the caller throws.
    long t0 = System.currentTimeMillis();

    log("DEBUG: waitForSamples '" + msg + "' start multiplexGroupId: "
        + multiplexGroupId + " dataOffsetSamples: " + dataOffsetSamples
        + " dataLengthSamples: " + dataLengthSamples);

    while (!isStreamingEnd) {
      if (System.currentTimeMillis() - t0 > 30000) {
        log("WARNING: waitForSamples '" + msg + "' timeout");
        return;
      }

      List<EegMultiplexGroup> multiplexGroups = instEEG.getMuxGroups();
      // The group id is checked on every pass because the group list is fetched again each time.
      if (multiplexGroupId < 0 || multiplexGroupId >= multiplexGroups.size()) {
        throw new RuntimeException(
            "invalid requested multiplexGroupId: " + multiplexGroupId);
      }
      EegMultiplexGroup multiplexGroup = multiplexGroups
          .get(multiplexGroupId);
      long nSamples = multiplexGroup.getAvailableSamples();
      if (dataOffsetSamples >= 0
          && dataOffsetSamples + dataLengthSamples <= nSamples) {
        log("DEBUG: waitForSamples '" + msg + "' success");
        return;
      }

      // sleep before next loop
      try {
        Thread.sleep(500);
      } catch (InterruptedException ignore) {
        // An interrupt is printed and the loop continues, so interrupting the thread does not
        // shorten the wait.
        ignore.printStackTrace();
      }

      // The missing count uses the value read before the sleep; e.g. offset 1000, length 500 and
      // 1200 available log 300 missing.
      log("DEBUG: waitForSamples '" + msg + "' loop (dataOffsetSamples: "
          + dataOffsetSamples + ", missing samples: "
          + (dataOffsetSamples + dataLengthSamples - nSamples) + ")");
    }
  }

  private int getMaxSampleCount()
  {
    // Returns the largest sample count among relevant waveforms, or 0 when none qualify; 0 is what
    // makes initStream treat the data as streaming.
    synchronized (instEEG) {
      int maxSamples = 0;
      DicomObject src = instEEG.getDicomObject();
      DicomElement waveformSeq = src.get(Tag.WaveformSequence);
      for (int i = 0; i < waveformSeq.countItems(); i++) {
        DicomObject waveform = waveformSeq.getDicomObject(i);
        if (isWaveformRelevant(waveform)) {
          int nSamples = waveform.getInt(Tag.NumberOfWaveformSamples);
          if (nSamples > maxSamples)
            maxSamples = nSamples;
        }
      }
      return maxSamples;
    }
  }

  private DicomObject prepareDicomObject()
  {
    return prepareDicomObject(false);
  }

  /**
   * Callers hold the instEEG lock around this. When not streaming and every waveform is relevant,
   * the source object itself is returned. Otherwise a new object receives the source contents and
   * irrelevant items are removed from its waveform sequence.
   */
  private synchronized DicomObject prepareDicomObject(boolean isStreaming)
  {
    DicomObject src = instEEG.getDicomObject();

    if (!isStreaming) {
      boolean allMuxGroupsRelevant = true;
      DicomElement waveformSeq = src.get(Tag.WaveformSequence);
      for (int i = 0; i < waveformSeq.countItems(); i++) {
        DicomObject waveform = waveformSeq.getDicomObject(i);
        if (!isWaveformRelevant(waveform)) {
          allMuxGroupsRelevant = false;
          break;
        }
      }
      if (allMuxGroupsRelevant)
        return src;
    }
    // remove irrelevant muxGroup contents
    DicomObject dst = new BasicDicomObject();
    src.copyTo(dst);
    DicomElement waveformSeq = dst.get(Tag.WaveformSequence);
    for (int i = 0; i < waveformSeq.countItems(); i++) {
      DicomObject waveform = waveformSeq.getDicomObject(i);
      if (!isWaveformRelevant(waveform)) {
        waveformSeq.removeDicomObject(i);
        // Stepping back after a removal keeps the loop on the item that moved into slot i.
        i--;
      } else {
        if (isStreaming)
          waveform.putInt(Tag.NumberOfWaveformSamples, VR.UL,
              Integer.MAX_VALUE);
      }
    }

    return dst;
  }

  private boolean isWaveformRelevant(DicomObject waveform)
  {
    // A waveform counts only if it has a positive sample count and its label is EEG, ECG or EKG in
    // any letter case; a null label matches none of these.
    String lbl = waveform.getString(Tag.MultiplexGroupLabel);
    int nSamples = waveform.getInt(Tag.NumberOfWaveformSamples);
    if (nSamples > 0 && ("EEG".equalsIgnoreCase(lbl)
        || "ECG".equalsIgnoreCase(lbl) || "EKG".equalsIgnoreCase(lbl))) {
      return true;
    }
    return false;
  }

  private void log(Object o)
  {
    // Prefixed with the runtime class's simple name, so a subclass logs under its own name.
    System.out.println(getClass().getSimpleName() + ": " + o);
  }
}
