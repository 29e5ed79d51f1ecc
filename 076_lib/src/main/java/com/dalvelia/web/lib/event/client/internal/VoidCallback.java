package com.dalvelia.web.lib.event.client.internal;

/**
 * A request callback that drops the answer (the shared one, under the name the event library's
 * callers use).
 */
public class VoidCallback extends com.dalvelia.web.lib.shared.client.comm.VoidCallback {
}
