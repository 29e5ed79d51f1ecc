package com.dalvelia.renderer.tail.neuro.internal.eeg;

/**
 * A processing description.
 */
public class EegProcessing
{
}
