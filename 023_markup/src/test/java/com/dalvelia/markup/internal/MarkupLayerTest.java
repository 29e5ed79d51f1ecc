package com.dalvelia.markup.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.markup.markups.Anno;

import java.awt.Color;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

/**
 * The colour of a graphic layer of a presentation state: its recommended CIELab value first, then
 * its RGB value, then its grey value, else orange.
 */
class MarkupLayerTest {

	@Test
	void layerColourFollowsTheRecommendedValues() {
		DicomObject layer = new BasicDicomObject();
		layer.putString(0x00700002, VR.CS, "ANNO");
		assertEquals(new Color(0xFF951E), new MarkupLayer(layer, Anno.User).getColor());

		layer.putInt(0x00700066, VR.US, 0x8000);
		assertEquals(new Color(128, 128, 128), new MarkupLayer(layer, Anno.User).getColor());

		layer.putInts(0x00700067, VR.US, new int[] { 0xFFFF, 0, 0x8080 });
		assertEquals(new Color(255, 0, 128), new MarkupLayer(layer, Anno.User).getColor());

		// L 100, a 0, b 0: the white of the profile connection space
		layer.putInts(0x00700401, VR.US, new int[] { 0xFFFF, 0x8080, 0x8080 });
		Color white = new MarkupLayer(layer, Anno.User).getColor();
		assertEquals(255, white.getRed(), 1);
		assertEquals(255, white.getGreen(), 1);
		assertEquals(255, white.getBlue(), 1);
		assertEquals("ANNO", new MarkupLayer(layer, Anno.User).getId());
	}
}
