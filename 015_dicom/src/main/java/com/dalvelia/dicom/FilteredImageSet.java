/*
 * Holds the result of filtering an image set as three stacks: displayable pixel instances,
 * instances to superimpose on them, and instances without pixels. Setting the content also splits
 * the first two stacks through the sorting factory, and each renderable view is built from those
 * splits. A string-keyed map lets callers attach extra objects to the result.
 */
package com.dalvelia.dicom;

import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.dicom.imgset.RenderableInsts;
import com.dalvelia.dicom.sorting.SortingFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilteredImageSet {
    protected ImageStack instances;
    protected ImageStack superimposed;
    protected ImageStack nonpixel;
    protected List<ImageStack> insSplit;
    protected List<ImageStack> supSplit;
    /**
     * Free-form attachments keyed by name; nothing in this class reads them.
     */
    protected Map<String, Object> addOns = new HashMap<String, Object>();
    
    public FilteredImageSet(ImageStack instances, ImageStack superimposed, ImageStack nonpixel) {
    	setContent(instances, superimposed, nonpixel);
    }
    /**
     * Both splits are recomputed on every call, so they stay in step with the stacks passed here.
     */
    public void setContent(ImageStack instances, ImageStack superimposed, ImageStack nonpixel) {
    	this.instances = instances;
    	this.superimposed = superimposed;
    	this.nonpixel = nonpixel;
    	insSplit = SortingFactory.getInstance().split4DStacks(instances);
        supSplit = SortingFactory.getInstance().split4DStacks(superimposed);
    }
    public ImageStack getInstances() {
        return instances;
    }
    public ImageStack getSuperimposedInstances() {
        return superimposed;
    }
    public ImageStack getNonPixelInstances() {
        return nonpixel;
    }
    public RenderableInsts getRenderableInstances() {
        // A new wrapper is built from the stored splits on every call; none is cached.
        return new RenderableInsts(insSplit, supSplit);
    }
    public String getKey() {
        return InstanceKeyGen.createKey(instances);
    }

    public boolean containsAddOn(String key) {
        return addOns.containsKey(key);
    }
    public Object getAddOn(String key) {
        return addOns.get(key);
    }
    public Object putAddOn(String key, Object obj) {
        // Returns the value previously stored under the key, or null if there was none, as
        // HashMap.put does.
        return addOns.put(key, obj);
    }

    public String toString() {
        // Each non-null stack gets a heading line followed by one indented instance key per line;
        // null stacks are left out.
        StringBuilder buf = new StringBuilder();
        if (instances != null) {
            buf.append("Ins\n");
            for (int i = 0; i < instances.size(); i++) {
                buf.append("  " + instances.get(i).getKey() + "\n");
            }
        }
        if (superimposed != null) {
            buf.append("Sup\n");
            for (int i = 0; i < superimposed.size(); i++) {
                buf.append("  " + superimposed.get(i).getKey() + "\n");
            }
        }
        if (nonpixel != null) {
            buf.append("Non\n");
            for (int i = 0; i < nonpixel.size(); i++) {
                buf.append("  " + nonpixel.get(i).getKey() + "\n");
            }
        }
        return buf.toString();
    }
}
