package com.dalvelia.dicom.transfersyntax.jpeg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ReusableChunkStreamsTest {

	@Test
	void inputStreamReadsAcrossMoreThanTwoChunks() throws Exception {
		InputStream in = new ReusableChunkStreams(Arrays.asList(new byte[] {1, 2, 3, 4}, new byte[] {5, 6, 7, 8},
				new byte[] {9, 10, 0, 0}), 4, 10).getInputStream();
		byte[] b = new byte[10];
		assertEquals(10, in.read(b, 0, 10));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, b);
	}
}
