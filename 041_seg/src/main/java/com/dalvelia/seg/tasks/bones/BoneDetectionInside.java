/*
 * Detects bone in CT volumes and returns one mask holding all bone label objects. perform
 * thresholds dense bone and builds a shell around it, limited to moderately bright voxels, which
 * InsideBoneFilter turns into an inside region. It then labels the dense bone with
 * InsideBoneLabel. The labels are appended to the caller's list, and combine merges every entry of
 * that list into a fresh mask. When params.dbg holds a DbgTmpMasks under dbg-inout, debugWrite
 * stores the inside region and the labels, and debugRead can restore them to skip the pipeline.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.dbg.DbgTmpMasks;
import com.dalvelia.seg.progress.Progressable;
import com.dalvelia.seg.tasks.bones.inside.InsideBoneFilter;
import com.dalvelia.seg.tasks.bones.inside.InsideBoneLabel;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.threshold.Threshold;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class BoneDetectionInside
{
  public static final boolean DbgShowBoneClassification = false;
  
  /**
   * Only the Modality of the first instance is inspected, so the volume must have at least one
   * instance.
   */
  public boolean isPossible(IVolume vol)
  {
    List<IInstance> insts = vol.getInstances();
    DicomObject dcmObj = insts.get(0).getDicomObject();
    if (!"CT".equals(dcmObj.getString(Tag.Modality))) return false;
    return true;
  }

  public IBitMask perform(IVolume vol, List<IBitMask> labeled, Progressable progr, VesselTreeParams params)
  {
    if (!isPossible(vol)) return null;

    IBitMask bnDen = null;
    IBitMask bnIns = null;
    
    // Debug masks found in params.dbg become target masks: dbg-bnDen receives the dense-bone
    // threshold, and dbg-bnIns goes to InsideBoneFilter, created empty when absent.
    if (params.dbg!=null)
    {
      bnDen = (IBitMask)params.dbg.get("dbg-bnDen");
      bnIns = (IBitMask)params.dbg.get("dbg-bnIns");
      if (bnIns==null) bnIns = BitMaskFactory.getInstance().createBitMask("bnIns", vol);
      
      // A successful restore has already appended the stored labels to the list, so only the merge
      // remains.
      if (debugRead(params, vol, bnIns, labeled))
      {
        return combine(vol, labeled);
      }
    }
    
    progr.progress(0.1);
    
    IBitMask bonesHigh = bnDen != null ? bnDen : BitMaskFactory.getInstance().createBitMask("bones-high", vol);
    progr.progress(0.2);
    // Dense bone: threshold at 450 before conversion to data units, then grown by one voxel on
    // each axis.
    bonesHigh = new Threshold((int)vol.getValueTrafo().lo2da(450), true).perform(vol, bonesHigh);
    bonesHigh = new Dilation(1, 1, 1).perform(bonesHigh);

    System.out.println("bones high");
    
    // The border shell is the dense bone grown by 4, 4 and 2 voxels, minus the dense bone itself.
    IBitMask bonesBorder = new CloneBitMask().perform(bonesHigh, "bones-border");
    bonesBorder = new Dilation(4,4,2).perform(bonesBorder);
    new Subtract().perform(bonesBorder, bonesHigh);

    System.out.println("bones border");
    
    IBitMask bonesLow = new CreateBitMask().perform(vol, "bones-low");
    bonesLow = new Threshold((int)vol.getValueTrafo().lo2da(100), true).perform(vol, bonesLow);

    System.out.println("bones low");

    // Restricts the shell to voxels that also pass the lower threshold of 100 before conversion.
    new MergeAnd().perform(bonesBorder, bonesLow);
    
    IBitMask bonesInside = new InsideBoneFilter(vol, bnIns).filter(bonesBorder, 75, 400, 100, bonesHigh);
    
    // Labeling runs on the dense mask, with the inside region feeding the InsideBoneLabel
    // criterion; 100 is passed both to LabelObjects and to the criterion.
    List<IBitMask> lbs = new LabelObjects(100, new InsideBoneLabel(100, bonesInside)).perform(bonesHigh);
    // The caller's list is extended in place, so entries it already held are also stored and
    // merged with the new labels.
    labeled.addAll(lbs);
    
    debugWrite(params, bonesInside, labeled);
    
    return combine(vol, labeled);
  }
  
  private IBitMask combine(IVolume vol, List<IBitMask> labeled)
  {
    // An empty list yields an empty bones-raw mask.
    IBitMask filteredBones = new CreateBitMask().perform(vol, "bones-raw");
    // merge label clusters together
    for (int i=0; i<labeled.size(); i++)
    {
      IBitMask l = labeled.get(i);
      new Merge().perform(filteredBones, l);
    }
    
    return filteredBones;
  }

  protected void debugWrite(VesselTreeParams params, IBitMask inside, List<IBitMask> objs)
  {
    if (params.dbg==null) return;

    /* debug io */
    DbgTmpMasks inout = (DbgTmpMasks)params.dbg.get("dbg-inout");
    if (inout==null) return;
    
    // The inside region and every label are stored under the same bns key with their own ids;
    // debugRead tells them apart by the inside mask's id.
    inout.storeMask(inside, "bns", inside.getId());
    for (int i=0; i<objs.size(); i++) inout.storeMask(objs.get(i), "bns", objs.get(i).getId());
  }

  protected boolean debugRead(VesselTreeParams params, IVolume vol, IBitMask inside, List<IBitMask> objs)
  {
    if (params.dbg==null) return false;

    /* debug io */
    DbgTmpMasks inout = (DbgTmpMasks)params.dbg.get("dbg-inout");
    if (inout==null) return false;
    
    // list of stored labels. See if they match with current label + inside region
    List<IBitMask> masks = inout.readMasks(vol, "bns");
    if (masks==null) return false;
    
    boolean found = false;
    // Stops at the first stored mask whose id equals the inside mask's id; that mask is merged
    // into the inside mask and removed, so the remaining masks are treated as labels.
    for (int i=0; i<masks.size() && !found; i++)
    {
      final IBitMask mask = masks.get(i);
      if (inside.getId().equals(mask.getId()))
      {
        new Merge().perform(inside,mask); // re combine inside
        masks.remove(i);
        found = true;
      }
    }
    
    // Without a stored inside region nothing is appended and the full pipeline runs.
    if (!found) return false;
    
    objs.addAll(masks);
    
    return true;
  }
}
