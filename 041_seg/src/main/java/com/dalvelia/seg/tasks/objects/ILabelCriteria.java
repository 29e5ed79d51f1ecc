package com.dalvelia.seg.tasks.objects;

import java.util.Comparator;

public interface ILabelCriteria extends Comparator<SegObj> {

	
	/**
	 * Returns false when no pruning is to be done while labelling, so passCheck skips its
	 * quickCheck and finalCheck pass.
	 */
	public boolean doCheck();
	
	
	public boolean quickCheck(SegObj obj );
	
	/** Returns true if final Check is already done in quickCheck...
	 */
	public boolean finalCheck(SegObj obj );
	
	
	public boolean performCheck(SegObj obj );
	
	
	public long compareValue(SegObj obj);
	
}
