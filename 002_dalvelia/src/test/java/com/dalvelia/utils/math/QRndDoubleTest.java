package com.dalvelia.utils.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class QRndDoubleTest {

	@Test
	public void negativeValuesKeepSignAndDigits() {
		assertEquals("-2.0", new QRndDouble(-2.0).toString());
		assertEquals("-1.3", QRndDouble.rnd1(-1.26));
		assertEquals("-0.3", QRndDouble.rnd1(-0.26));
		assertEquals("-0.3", QRndDouble.rnd1C(-0.26));
		assertEquals("-1.23", QRndDouble.rnd2(-1.234));
		assertEquals("1.3", QRndDouble.rnd1(1.26));
		assertEquals("1.23", QRndDouble.rnd2(1.234));
	}
}
