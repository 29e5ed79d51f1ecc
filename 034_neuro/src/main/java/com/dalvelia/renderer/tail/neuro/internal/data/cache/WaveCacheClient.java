/*
 * Callback that WaveCacheAccess invokes once a fetch, whether a prefetch or not, has finished.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

public interface WaveCacheClient {

    void onSuccess(WaveCacheAccess cacheAccess, WaveCacheRequest request);
}
