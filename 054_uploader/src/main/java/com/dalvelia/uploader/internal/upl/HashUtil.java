package com.dalvelia.uploader.internal.upl;

import com.dalvelia.uploader.internal.ConfigCache;

/**
 * The session locations of the configured repository (uploader.loc).
 */
public class HashUtil {

	public static final Hash repo = new Hash(ConfigCache.getInstance().getRepoFolder().getAbsolutePath());
}
