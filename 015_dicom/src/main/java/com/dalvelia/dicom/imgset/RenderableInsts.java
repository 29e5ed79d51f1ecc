package com.dalvelia.dicom.imgset;

import com.dalvelia.dicom.IInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Class which handles the Instances which can be rendered. It contains
 * a list of stices and a list of support images.
 * 
 */
public class RenderableInsts {

	/** fields */
	protected List<ImageStack> img;
	protected List<ImageStack> sup;
	
	protected List<IInstance> imgAll;
	protected List<IInstance> supAll;
	
	/**
	 * Constructor
	 * @param img the img stacks
	 */
	public RenderableInsts(List<ImageStack> img) {
		// "No support data" is a list holding one null entry. hasSup, getAny and combine test
		// element 0 for null, so both lists must be non-empty.
		this(img, Collections.singletonList((ImageStack)null));
	}
	
	/**
	 * Constructor
	 * @param img the img stacks
	 * @param sup the sup stacks
	 */
	public RenderableInsts(List<ImageStack> img, List<ImageStack> sup) {
		this.img = img;
		this.sup = sup;
	}
	
	/**
	 * get if the instance set has image data
	 * @return yes/no
	 */
	public boolean hasImg() {
		// A null first element means no image stacks.
		if (this.img.get(0)!=null) {
			return true;
		}
		return false;
	}
	
	/**
	 * get if the instance set has support data
	 * (e.g., Segmentations, RTStructures etc.)
	 * @return yes/no
	 */
	public boolean hasSup() {
		if (this.sup.get(0)!=null) {
			return true;
		}
		return false;
	}
	
	/**
	 * get if the instance set has any renderable data
	 * @return yes/no
	 */
	public boolean hasAny() {
		if ((hasImg()||hasSup())) {
			return true;
		}
		return false;
	}
	
	/**
	 * get image slices of all stacks
	 * @return the slices
	 */
	public List<? extends List<IInstance>> getImg() {
		return img;
	}
	/** 
	 * get the support data
	 * @return the support stacks
	 */
	public List<? extends List<IInstance>> getSup() {
		return sup;
	}
	
	/**
	 * get any of sup or image data
	 * @return the any data
	 */
	public List<ImageStack> getAny() {
		if (img.get(0)!=null) {
			return img;
		}
		return sup;
	}
	
	/**
	 * getting all slices of image stack in one collection
	 * @return the collection of all slices
	 */
	public List<IInstance> getAllImg() {
		if (imgAll==null) {
			// Combined once and cached. Later changes to the stacks are not reflected.
			imgAll = combine(img);
		}
		return imgAll;
	}
	
	/**
	 * getting all slices of support stack in one collection
	 * @return the collection of all slices
	 */	
	public List<IInstance> getAllSup() {
		if (supAll==null) {
			supAll = combine(sup);
		}
		return supAll;		
	}
	
	private static List<IInstance> combine(List<ImageStack> imgs) {
		
		if (imgs.get(0)==null) {
			// Immutable empty list.
			return Collections.emptyList();
		}
		if (imgs.size()==1) {
			// A single stack is returned itself, not copied, so changes to the result change that
			// stack.
			return imgs.get(0);
		}
		
		// The capacity assumes all stacks match the first one's size. It is only a sizing hint.
		List<IInstance> all = new ArrayList<IInstance>(imgs.size()*imgs.get(0).size());			
		for (int i=0;i<imgs.size();i++) {
			all.addAll(imgs.get(i));
		}
		return all;
	}
	
}
