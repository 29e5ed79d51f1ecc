/*
 * Builds a bone mask for CT volumes by thresholding, removing a margin around the given vessels,
 * and keeping the labeled objects that pass BoneCriteria. The kept objects are merged and the
 * result is dilated by about 2 mm. The debug method colors, stores and describes each labeled
 * mask. It then synchronously sends a persistent masks.available event carrying the set of mask
 * ids to the ren destination.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.progress.Progressable;
import com.dalvelia.seg.tasks.debug.Coloring;
import com.dalvelia.seg.tasks.debug.MaskInfo;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.mask.StoreBitMask;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.threshold.Threshold;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class BoneDetectionThreshold
{
  public static final boolean DbgShowBoneClassification = false;
  
  public boolean isPossible(IVolume vol)
  {
    List<IInstance> insts = vol.getInstances();
    DicomObject dcmObj = insts.get(0).getDicomObject();
    if (!"CT".equals(dcmObj.getString(Tag.Modality))) return false;
    return true;
  }

  public IBitMask perform(IVolume vol, String name, IBitMask vessels, Progressable progr)
  {
    progr.progress(0.1);
    IBitMask bones = new CreateBitMask().perform(vol,  "bones");
    progr.progress(0.2);
    // Threshold of 200 before conversion through the volume's value transform.
    bones = new Threshold((int)vol.getValueTrafo().lo2da(200), true).perform(vol, bones);
    progr.progress(0.4);
    
    IBitMask vesselsTol = new CloneBitMask().perform(vessels, "vessels-tol");
    // Vessels are grown by two voxels on each axis before subtraction, so bone voxels next to
    // vessels are cut off as well.
    vesselsTol = new Dilation(2,2,2).perform(vesselsTol);

    bones = new Subtract().perform(bones, vesselsTol);

    // BoneCriteria gets a minimum of 200 voxels and a minimum maximum of 1000 before conversion;
    // 20 goes to LabelObjects.
    List<IBitMask> labeled = new LabelObjects(20, new BoneCriteria(vol, 200, 1000)).perform(bones);
    
    IBitMask filteredBones = new CreateBitMask().perform(vol, "bones");

    double dilMM = 2;
    // Millimetres become whole voxels per axis by truncation: spacing 0.7 gives 2/0.7 = 2.86, so 2
    // voxels, while spacing 3 gives 0.
    int dilX = (int)(dilMM/vol.getXSpacing()); 
    int dilY = (int)(dilMM/vol.getYSpacing()); 
    int dilZ = (int)(dilMM/vol.getZSpacing()); 

    // merge label clusters together
    for (int i=0; i<labeled.size(); i++)
    {
      IBitMask l = labeled.get(i);
      new Merge().perform(filteredBones, l);
    }
    
    // dilate the merged bones by about 2mm
    filteredBones = new Dilation(dilX, dilY, dilZ).perform(filteredBones);
    
    return filteredBones;
  }

  protected void debug(IVolume vol, List<IBitMask> labeled)
  {
    /* debugging: show masks */
    int eventMskAvail = EventManager.getEventId("masks.available");
    Set<String> availableMasks = new HashSet<String>();
    Coloring dbgCol = new Coloring(0.5f);

    for (int i=0; i<labeled.size(); i++)
    {
      IBitMask l = labeled.get(i);
      dbgCol.perform(vol, l);
      new StoreBitMask().perform(vol, l);
      new MaskInfo().perform(vol, l);
      availableMasks.add(l.getId());
    }
 
    IEvent mskAvail = EventManager.getInstance().createEvent(eventMskAvail);
    mskAvail.setPayload(availableMasks);
    mskAvail.setDestination(null, "ren");
    mskAvail.setPersistent(true);
    mskAvail.sendSync();
  }
}
