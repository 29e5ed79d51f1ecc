package com.dalvelia.renderer.sr.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.launcher.Launcher;
import com.dalvelia.renderer.sr.formatter.SRCreator.ContentType;
import com.dalvelia.sr.DcmConstrSR;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Scoord;
import com.dalvelia.sr.tree.Tcoord;
import com.dalvelia.sr.tree.Waveform;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SR documents (DICOM files) rendered to HTML by the layouters, custom layouters and templates
 * that the registry and the class path give.
 */
public class SRCreatorTest {

	@TempDir
	File dir;

	@BeforeAll
	static void init() throws Exception {
		Launcher.fillRegistry();
	}

	@Test
	void itemOfAValueTypeWithoutLayouterGivesTheErrorPage() throws Exception {
		Root root = report("LN", "18748-4", "Diagnostic Imaging Report");
		Node table = add(root, new Container(root), "DCM", "121070", "Findings");
		table.getDcm().putString(Tag.ValueType, VR.CS, "TABLE");

		assertEquals("<div class='r-main'>Error</div>", new SRCreator(readBack(root), ContentType.HTML).convert());
	}

	@Test
	void neuroSleepStagesAndFrequencyBandsAreDrawnAsSvg() throws Exception {
		Root root = report("VA", "100000", "Neuro Trend Report");
		Container markers = neuroMarkers(root, 100);
		Container stages = add(markers, new Container(root), "VA", "100008", "Sleep Stages");
		Tcoord rem = add(stages, new Tcoord(root), "VA", "100805", "REM");
		rem.setType("SEGMENT");
		rem.setData(new double[] { 25, 50 });
		Container bands = add(markers, new Container(root), "VA", "100006", "Frequency Bands");
		String[] codes = { "2:23004", "2:23008", "2:22996", "2:23000", "2:22980", "2:22984", "2:22972", "2:22976" };
		for (String c : codes)
			add(bands, new Num(root), "MDC", c, c).setValues(new double[] { 25, 25, 25, 25 });

		String html = new SRCreator(readBack(root), ContentType.HTML).convert();

		// sleep stages from the SVG template: the REM segment 25..50 s of 100 s
		assertTrue(html.contains("<rect x=\"0.25\" y=\"0\" width=\"0.25\" height=\"1\" fill=\"#c0504d\">"), html);
		// frequency bands: the gradient of the beta legend from its HSL colours
		assertTrue(html.contains("<linearGradient id='bg'"), html);
		assertTrue(html.contains("stop-color='rgb("), html);
	}

	@Test
	void gaitReportVisualizationUsesItsTemplateWithTheForceAndGaitogramLayouters() throws Exception {
		Root root = report("VA", "GA0000", "Gait Report");
		Container group = add(root, new Container(root), "DCM", "125007", "Measurement Group");
		Container vis = add(group, new Container(root), "VA", "109032", "Visualization");
		Container gaitogram = add(vis, new Container(root), "VA", "109033", "Dynamic Gaitogram");
		Scoord center = add(gaitogram, new Scoord(root), "VA", "109041", "Line Type 1");
		center.setGraphicType("POLYLINE");
		center.setData(new float[] { 50, 0, 50, 100 });
		Container grf = add(vis, new Container(root), "VA", "109038", "Ground Reaction Force");
		for (String side : new String[] { "G-A101", "G-A100" })
			for (String stat : new String[] { "R-00317", "R-10047" }) {
				Scoord line = add(grf, new Scoord(root), "VA", "109039", "GRF Line");
				line.setGraphicType("MULTIPOINT");
				line.setData(new float[] { 0, 10, 0.5f, 80, 1, 10 });
				for (String mod : new String[] { stat, side }) {
					Code c = add(line, new Code(root), "SRT", mod, mod);
					c.setRelationshipType("HAS CONCEPT MOD");
					c.setCode("SRT", mod, mod);
				}
			}

		String html = new SRCreator(readBack(root), ContentType.HTML).convert();

		assertTrue(html.contains("class='r-cap3'>Ground Reaction Force"), html);
		assertTrue(html.contains("class='line-left'"), html);
		assertTrue(html.contains("class='svg svg-gaitogram'"), html);
		assertTrue(html.contains("<path d=\"M 50.0000 0.0000 L 50.0000 100.0000"), html);
	}

	@Test
	void commandLineProgramWritesTheHtmlOfItsReport() throws Exception {
		Root root = report("VA", "100000", "Neuro Trend Report");
		Container markers = neuroMarkers(root, 600);
		Container seizures = add(markers, new Container(root), "VA", "100003", "Seizures");
		Container seizure = add(seizures, new Container(root), "VA", "100300", "Seizure");
		Tcoord time = add(seizure, new Tcoord(root), "VA", "100050", "Time");
		time.setType("SEGMENT");
		time.setData(new double[] { 60, 90 });
		Container types = add(seizure, new Container(root), "VA", "100053", "Types");
		add(types, new Code(root), "VA", "100052", "Type").setCode("VA", "100328", "Focal");

		// the file names the program has (Windows paths) are plain names in its working folder here
		Files.write(new File(dir, "D:\\ICT4EPILEPSY\\SR\\RADION_SR_03.dcm").toPath(), Files.readAllBytes(write(root).toPath()));
		Files.writeString(new File(dir, "D:\\VISUAPPS\\com.dalvelia.web.app.host\\WebContent\\renderer.css").toPath(), "body { margin: 0; }");
		Files.writeString(new File(dir, "D:\\VISUAPPS\\com.dalvelia.renderer.sr\\resources\\report.css").toPath(), ".r-main { }");
		String cp = System.getProperty("java.class.path");
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader)
			for (URL u : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs())
				cp += File.pathSeparator + new File(u.toURI()).getPath();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp, SRCreator.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);

		String html = Files.readString(new File(dir, "C:\\tmp\\sr_NeuroRadion03.html").toPath());
		assertTrue(html.startsWith("<html><head><script>"), html);
		assertTrue(html.contains("<style id='renderer-style'>body { margin: 0; }"), html);
		assertTrue(html.contains("<div class='r-cap0'>Neuro Trend Report</div>"), html);
		// the seizure in the overview of the seizures layouter, and its table
		assertTrue(html.contains("fill='#ff00ff'"), html);
		assertTrue(html.contains("Focal"), html);
	}

	/**
	 * Header values with characters of HTML (an ampersand, an apostrophe) show as they are written.
	 */
	@Test
	void headerShowsValuesWithAmpersandAndApostrophe() throws Exception {
		Root root = report("LN", "18748-4", "Diagnostic Imaging Report");
		root.getDcm().putString(Tag.StudyDescription, VR.LO, "Head & Neck");
		root.getDcm().putString(Tag.PatientName, VR.PN, "O'Brien^Pat");

		String html = new SRCreator(readBack(root), ContentType.HTML).convert();
		assertTrue(html.contains(">Head &amp; Neck</td>") && html.contains("O&#39;Brien"), html);
	}

	/**
	 * A pattern of the left hemisphere is drawn in the row labelled Left of the localization chart
	 * (the second row: 102.9 to 144.3, below Right).
	 */
	@Test
	void patternOfTheLeftHemisphereIsDrawnInTheLeftRow() throws Exception {
		Root root = report("VA", "100000", "Neuro Trend Report");
		Container markers = neuroMarkers(root, 100);
		Container patterns = add(markers, new Container(root), "VA", "100004", "Patterns");
		Container pattern = add(patterns, new Container(root), "VA", "100400", "Pattern");
		Tcoord time = add(pattern, new Tcoord(root), "VA", "100050", "Time");
		time.setType("SEGMENT");
		time.setData(new double[] { 10, 20 });
		add(pattern, new Code(root), "VA", "100052", "Type").setCode("VA", "100420", "PD");
		Num frq = add(pattern, new Num(root), "SRT", "R-407E7", "Frequency");
		frq.setValue(2);
		frq.setUnit("UCUM", "Hz", "Hz");
		Num amp = add(pattern, new Num(root), "DCM", "109013", "Voltage Measurement");
		amp.setValue(50);
		amp.setUnit("UCUM", "1", "no unit");
		add(pattern, new Code(root), "DCM", "111048", "Quadrant location").setCode("SRT", "G-A101", "Left");

		String html = new SRCreator(readBack(root), ContentType.HTML).convert();
		assertTrue(html.contains("y='123.6' font-size='150%'>Left</text>"), html);
		assertTrue(html.contains("<rect shape-rendering='crispEdges' x='314.0' width='168.0' y='102.9' height='41.4' fill='#51c8fb'/>"), html);
	}

	public static Root report(String s, String c, String m) {
		DicomObject sty = new BasicDicomObject();
		sty.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.32");
		sty.putString(Tag.PatientName, VR.PN, "Doe^Jane");
		sty.putString(Tag.PatientID, VR.LO, "P32");
		sty.putString(Tag.StudyDate, VR.DA, "20240102");
		sty.putString(Tag.StudyTime, VR.TM, "080000");
		DicomObject sr = DcmConstrSR.createDefaultHeader(sty, new ArrayList<>(), "Report", "COMPLETE", "VERIFIED", new Date(0));
		Root root = new Root(sr, true);
		root.setConceptName(s, c, m);
		return root;
	}

	public static <T extends Node> T add(Node parent, T child, String s, String c, String m) {
		parent.addChild(child);
		child.setRelationshipType("CONTAINS");
		child.setConceptName(s, c, m);
		return child;
	}

	File write(Root root) throws Exception {
		File f = new File(dir, "sr.dcm");
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDicomFile(root.getDcm());
		}
		return f;
	}

	/** The report written as a DICOM file and read again, as a stored report is rendered. */
	DicomObject readBack(Root root) throws Exception {
		try (DicomInputStream in = new DicomInputStream(write(root))) {
			return in.readDicomObject();
		}
	}

	/** The waveform of the given duration in seconds and the summary of its markers. */
	private static Container neuroMarkers(Root root, double seconds) {
		Waveform acq = add(root, new Waveform(root), "DCM", "121143", "Waveform Acquired");
		Num dur = add(acq, new Num(root), "DCM", "121142", "Acquisition Duration");
		dur.setValue(seconds);
		dur.setUnit("UCUM", "s", "second");
		Container markers = add(root, new Container(root), "DCM", "111017", "CAD Processing and Findings Summary");
		return markers;
	}
}
