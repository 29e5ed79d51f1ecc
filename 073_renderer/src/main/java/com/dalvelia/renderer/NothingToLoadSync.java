package com.dalvelia.renderer;

/**
 * For data that is loaded already.
 */
public class NothingToLoadSync implements ILoadCompletedSync {

	protected static final NothingToLoadSync instance = new NothingToLoadSync();

	public static NothingToLoadSync getInstance() {
		return instance;
	}

	public boolean waitForCompletion() {
		return true;
	}
}
