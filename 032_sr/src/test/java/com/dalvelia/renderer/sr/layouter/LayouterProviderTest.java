package com.dalvelia.renderer.sr.layouter;

import static com.dalvelia.renderer.sr.formatter.SRCreatorTest.add;
import static com.dalvelia.renderer.sr.formatter.SRCreatorTest.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.renderer.sr.layouter.layouts.LytCode;
import com.dalvelia.renderer.sr.layouter.layouts.LytCodeContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.layouts.gyn.LytContainerBiometryGroup;
import com.dalvelia.renderer.sr.layouter.layouts.gyn.LytNumEstimatedWeight;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerNeuro;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerSeizures;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerSummaryDetections;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The layouter of an item as the registry gives it: by value type and the code path of the item
 * or, failing that, of its nearest ancestor with a layouter of that type.
 */
public class LayouterProviderTest {

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
	}

	@Test
	void nearestRegisteredCodePathChoosesTheLayouter() {
		Root neuro = report("VA", "100000", "Neuro Trend Report");
		Container markers = add(neuro, new Container(neuro), "DCM", "111017", "CAD Processing and Findings Summary");
		Container seizures = add(markers, new Container(neuro), "VA", "100003", "Seizures");
		Container seizure = add(seizures, new Container(neuro), "VA", "100300", "Seizure");
		Container userMarkers = add(markers, new Container(neuro), "VA", "100007", "Markers");
		Code summary = add(neuro, new Code(neuro), "DCM", "111064", "Summary of Detections");
		Container detections = add(summary, new Container(neuro), "DCM", "111063", "Successful Detections");
		Root obGyn = report("DCM", "125000", "OB-GYN Ultrasound Procedure Report");
		Container biometry = add(obGyn, new Container(obGyn), "DCM", "125002", "Fetal Biometry");
		Num weight = add(obGyn, new Num(obGyn), "LN", "11727-5", "Estimated Weight");
		Root plain = report("LN", "18748-4", "Diagnostic Imaging Report");
		Container findings = add(plain, new Container(plain), "DCM", "121070", "Findings");
		Code code = add(findings, new Code(plain), "DCM", "121071", "Finding");

		LayouterProvider lp = LayouterProvider.getInstance();
		assertEquals(LytContainerSeizures.class, lp.getLayouter(seizures).getClass());
		assertEquals(LytContainerSeizures.class, lp.getLayouter(seizure).getClass());
		assertEquals(LytContainerNeuro.class, lp.getLayouter(userMarkers).getClass());
		assertEquals(LytCodeContainer.class, lp.getLayouter(summary).getClass());
		assertEquals(LytContainerSummaryDetections.class, lp.getLayouter(detections).getClass());
		assertEquals(LytContainerBiometryGroup.class, lp.getLayouter(biometry).getClass());
		assertEquals(LytNumEstimatedWeight.class, lp.getLayouter(weight).getClass());
		assertEquals(LytContainer.class, lp.getLayouter(findings).getClass());
		assertEquals(LytCode.class, lp.getLayouter(code).getClass());
		assertNotSame(lp.getLayouter(findings), lp.getLayouter(findings));
	}
}
