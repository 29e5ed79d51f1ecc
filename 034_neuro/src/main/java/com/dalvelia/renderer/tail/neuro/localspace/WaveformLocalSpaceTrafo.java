/*
 * Subclasses LocalSpaceTrafo without overriding or adding anything, so it behaves exactly as its
 * parent.
 */
package com.dalvelia.renderer.tail.neuro.localspace;

import com.dalvelia.renderer.localspace.LocalSpaceTrafo;

public class WaveformLocalSpaceTrafo extends LocalSpaceTrafo {

}
