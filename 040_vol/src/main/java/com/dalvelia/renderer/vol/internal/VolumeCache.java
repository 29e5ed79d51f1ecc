package com.dalvelia.renderer.vol.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.vol.IVolume;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to store in-memory representations of volumes
 * 
 * Note: The volume cache requires synchronized access
 */
public class VolumeCache {

	/** Cached volumes by key */
	protected Map<String, IVolume> cachedVolumes = new HashMap<String, IVolume>();

	/**
	 * Create a volume key from the given instances
	 * 
	 * @param instances
	 *            List of instances to combine to a volume
	 */
	public String createKey(List<IInstance> instances) {
		// Key is the first instance key plus the hash of the last key. Different last instances
		// with equal hashes collide.
		return instances.get(0).getKey() + "#" + instances.get(instances.size() - 1).getKey().hashCode();
	}

	/**
	 * Get volume for the given key or null otherwise
	 * 
	 * @param key
	 *            Key of volume
	 * @return Corresponding volume or null
	 */
	public IVolume getVolume(String key) {
		// Returns null when the key is absent.
		return cachedVolumes.get(key);
	}

	/**
	 * Add volume
	 * 
	 * @param key
	 *            Key of volume
	 * @param vol
	 *            Volume to add
	 */
	public void putVolume(String key, IVolume vol) {
		// An existing entry under the same key is replaced.
		cachedVolumes.put(key, vol);
	}
}
