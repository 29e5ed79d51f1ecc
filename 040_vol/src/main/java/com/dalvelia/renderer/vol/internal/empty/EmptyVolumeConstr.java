/*
 * Volume constructor that builds an EmptyVolume and a plain VolumeFiller bound to it.
 */
package com.dalvelia.renderer.vol.internal.empty;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.vol.internal.Volume;
import com.dalvelia.renderer.vol.internal.VolumeConstr;
import com.dalvelia.renderer.vol.internal.VolumeFiller;

import java.util.List;

/**
 * Constructs empty volumes.
 */
public class EmptyVolumeConstr extends VolumeConstr {
	/**
	 * Set by createVolumeInstance and read by createVolumeFiller, so the volume must be created
	 * first or the filler gets null.
	 */
	protected EmptyVolume vol;
	
	@Override
	protected Volume createVolumeInstance(List<IInstance> instances, String sopInst) {
		vol = new EmptyVolume(instances, sopInst);
		return vol;			
	}

	@Override
	protected VolumeFiller<Volume> createVolumeFiller() {
		// A base VolumeFiller using the shared EventManager instance.
		return new VolumeFiller<Volume>(vol, EventManager.getInstance());
	}
	
}
