package com.dalvelia.renderer.tail.neuro.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class NeuroStateTest {

	/**
	 * The view of the EEG display stays inside the recording: moved past the end it is shifted
	 * back with its width, wider than the recording it is cut to it, and following a growing
	 * recording keeps its end in view.
	 */
	@Test
	public void viewStaysInsideTheRecording() {
		NeuroState state = new NeuroState();
		state.setTotalTimeMillis(10000);
		boolean[] changed = new boolean[2];
		state.setViewWidth(100, changed); // 100 mm at 24.5 ms/mm
		assertEquals(0, state.getFirstSampleMillis());
		assertEquals(2450, state.getLastSampleMillis());

		state.moveViewPos(9000, changed);
		assertEquals(7550, state.getFirstSampleMillis());
		assertEquals(10000, state.getLastSampleMillis());

		state.setViewScaleX(1000, 24.5, Long.MIN_VALUE, 0, changed);
		assertEquals(0, state.getFirstSampleMillis());
		assertEquals(10000, state.getLastSampleMillis());

		state.setViewScaleX(100, 24.5, Long.MIN_VALUE, 0, changed);
		state.setTotalTimeMillis(12000);
		state.moveViewPosToEnd(changed);
		assertEquals(9550, state.getFirstSampleMillis());
		assertTrue(state.isEndOfDataVisible());
	}
}
