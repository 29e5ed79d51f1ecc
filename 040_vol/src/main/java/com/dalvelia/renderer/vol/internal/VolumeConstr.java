package com.dalvelia.renderer.vol.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.vol.IVolume;

import java.util.List;

/**
 * Base class for volume creation. Subclasses provide instances of
 * {@link Volume}.
 */
public abstract class VolumeConstr {

	/** Event identifier for requesting loading pixel data */
	protected static final int eventLoadPixels = EventManager.getEventId("loadPixels");

	/**
	 * Create volume
	 *
	 * @param instances
	 *            Instances constituting the volume
	 * @param key
	 *            Key identifying the volume
	 * @return Volume object wrapping given instances
	 */
	public IVolume createVolume(List<IInstance> instances, String key) {

		// The volume is returned unfilled; filling and fetching are triggered separately.
		return createVolumeInstance(instances, key);
	}

	/**
	 * Create concrete volume instance
	 *
	 * @param instances
	 *            Instances constituting the volume
	 * @param key
	 *            Key identifying the volume
	 * @return Volume object wrapping given instances
	 */
	protected abstract Volume createVolumeInstance(List<IInstance> instances, String key);

	/**
	 * Create optional volume filler
	 *
	 * This method may return null.
	 */
	protected abstract VolumeFiller<? extends Volume> createVolumeFiller();
}
