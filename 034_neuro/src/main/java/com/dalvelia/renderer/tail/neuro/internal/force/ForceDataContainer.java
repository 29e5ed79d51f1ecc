/*
 * Holds the data for one pressure plate recording: an EEG instance, a gait cycle cache manager and
 * a pressure plate data server, set once through initialize, plus statistics created with the
 * container. Every method synchronizes on the container, so readers see the values initialize set.
 * The sampling rate comes from the instance's SYNC_DEG virtual channel.
 */
package com.dalvelia.renderer.tail.neuro.internal.force;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.instances.VirtualEegChannel;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.tail.neuro.internal.therapy.GaitCycleCacheManager;
import com.dalvelia.renderer.tail.neuro.internal.therapy.PressurePlateDataServer;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.neuro.therapy.PressurePlateStatistics;

import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class ForceDataContainer
{
  private IEegInstance instance;
  private GaitCycleCacheManager gcc;
  private PressurePlateDataServer ppData;
  private long acquisitionTimeMillis;
  private PressurePlateStatistics ppStats = new PressurePlateStatistics();

  public synchronized void initialize(IEegInstance inst,
      GaitCycleCacheManager gcc, PressurePlateDataServer ppData)
  {
    // A second call throws; until the first, the getters return null and getSamplingRate throws a
    // NullPointerException.
    if (this.instance != null) {
      throw new IllegalStateException("Already initialized");
    }
    this.instance = inst;
    this.gcc = gcc;
    this.ppData = ppData;

    // Read once here, so getAcquisitionTimeMillis returns 0 before initialize.
    DicomObject dcm = this.getInstance().getDicomObject();
    this.acquisitionTimeMillis = DcmValue.getAcquisitionDate(dcm).getTime();
  }

  public synchronized IInstance getInstance()
  {
    return this.instance;
  }

  public synchronized long getAcquisitionTimeMillis()
  {
    return acquisitionTimeMillis;
  }

  public synchronized PressurePlateDataServer getPPData()
  {
    return ppData;
  }

  public synchronized PressurePlateStatistics getPPStats()
  {
    return ppStats;
  }

  public synchronized GaitCycleCacheManager getGCC()
  {
    return gcc;
  }

  public synchronized double getSamplingRate()
  {
    VirtualEegChannel c = instance.getVirtualChannels()
        .get(PPChannelId.SYNC_DEG.getName()); // use deg channel for the rate
    // A missing sync channel is an error rather than a fallback rate.
    if (c == null) {
      throw new IllegalStateException(
          "Missing channel " + PPChannelId.SYNC_DEG.getName());
    }
    return c.getSamplingFrequency();
  }

  public synchronized double getSampleMillis()
  {
    // Milliseconds per sample, e.g. 500 Hz gives 2.0.
    return 1000.0 / getSamplingRate();
  }

  public synchronized Map<String, VirtualEegChannel> getVirtualChannels()
  {
    return instance.getVirtualChannels();
  }
}
