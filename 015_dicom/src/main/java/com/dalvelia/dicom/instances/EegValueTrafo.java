/*
 * Gives EEG instances a value transform that carries no data. Every conversion and range method
 * returns 0, the unit and the combined transform are null, and no signed offset is reported.
 */
package com.dalvelia.dicom.instances;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;

import java.util.List;

public class EegValueTrafo implements IValueTrafo
{
	@Override
	public double da2lo(int data)	{ return 0; }
	@Override
	public double lo2da(double logical) { return 0; }
	@Override
	public double st2lo(double data)	{ return 0; }
	@Override
	public int lo2st(double logical)	{ return 0; }
	@Override
	public double re2da(double rescaled) { return 0; }
	@Override
	public int re2st(double rescaled)	{ return 0; }
	@Override
	public double st2re(double data)	{ return 0; }
	@Override
	public double st2da(double data)	{ return 0; }
	@Override
	public double da2st(double data)	{ return 0; }
	@Override
	public String getUnit()			{ return null;				}
	@Override
	public int getSignedOffset()	{ return 0; 				}
	@Override
	public boolean hasSignedOffset(){ return false; 			}
	@Override
	public int getStoredValueRange(){ return 0;				}
	@Override
	public int getSafeValueRange()	{ return 0;				}
	@Override
	public int getOptimizedValueRange()	{ return 0; 		}
	@Override
	public int getOptimizedValueOffset(){ return 0; 		}
	@Override
	public int getMinLogical()		{ return 0;				}
	@Override
	public int getMaxLogical()		{ return 0;				}
	@Override
	public IValueTrafo createVolValTrafo(List<IInstance> insts) { return null; }
	/**
	 * The fixed key makes every instance of this class produce the same key.
	 */
	@Override
	public String createKey()		{ return "EEG";			}
}
