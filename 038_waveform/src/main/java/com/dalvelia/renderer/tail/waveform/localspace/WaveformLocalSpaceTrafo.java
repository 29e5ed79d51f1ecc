/*
 * Waveform local space transform that adds nothing to LocalSpaceTrafo.
 */
package com.dalvelia.renderer.tail.waveform.localspace;

import com.dalvelia.renderer.localspace.LocalSpaceTrafo;

public class WaveformLocalSpaceTrafo extends LocalSpaceTrafo {
}
