package com.dalvelia.renderer.tail.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.DataTestSupport;
import com.dalvelia.dicom.DicomTestData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.RendererTestSupport;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.scale.AWTUtil;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A video object (H.264 in MP4, three frames of gray 40, 120 and 200) loaded from a folder and shown by the
 * video renderer as the user interface creates it for the input pin "video".
 */
public class VideoRendererTest {

	static final String Ins = "1.2.826.0.1.3680043.9.7.5.1";

	@TempDir
	Path dir;

	/**
	 * The client gets the video itself and the playing state; its play, pause and loop events
	 * change the state, a capture shows the frame, the MPEG export gives the video back.
	 */
	@Test
	public void playsLoopsCapturesAndExportsTheVideo() throws Exception {
		File mp4 = new File(dir.toFile(), "in.mp4");
		AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(mp4, 5);
		for (int i = 0; i < 3; i++) {
			BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
			Graphics g = bi.getGraphics();
			g.setColor(new Color(40 + 80 * i, 40 + 80 * i, 40 + 80 * i));
			g.fillRect(0, 0, 64, 48);
			enc.encodeImage(bi);
		}
		enc.finish();
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.77.1.4.1"); // Video Photographic Image
		dcm.putString(Tag.SOPInstanceUID, VR.UI, Ins);
		dcm.putString(Tag.StudyInstanceUID, VR.UI, Ins + ".1");
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, Ins + ".2");
		dcm.putString(Tag.PatientID, VR.LO, "P1");
		dcm.putString(Tag.Modality, VR.CS, "XC");
		dcm.putInt(Tag.Columns, VR.US, 64);
		dcm.putInt(Tag.Rows, VR.US, 48);
		File data = dir.resolve("data").toFile();
		data.mkdir();
		DicomTestData.encapsulated(data, dcm, "1.2.840.10008.1.2.4.102", Files.readAllBytes(mp4.toPath()));

		RendererTestSupport t = new RendererTestSupport("video");
		List<IInstance> insts = DataTestSupport.instances(DataTestSupport.load("video", "folder://" + data));
		DataTestSupport.send("video", "loadPixels", insts);
		IRenderer[] ren = { t.createImageRenderer("video", insts, 128, 96) };
		String front = ren[0].getRendererId() + ".front";

		RenderingContent rc = new RenderingContent(true, true);
		t.inSession(() -> ren[0].paint(rc));
		int rId = Integer.parseInt(rc.jsonImg.substring(rc.jsonImg.indexOf("rId=") + 4));
		byte[] video = (byte[]) insts.get(0).getPixelContainer().getPixels();
		assertArrayEquals(video, (byte[]) t.send("accessRendition", "servlet.rendition", rId, null).get("rendition"));
		assertEquals("{\"lo\":false,\"tm\":0,\"pl\":true}", state(rc).toString());

		t.send("action.video.play", front, "{\"payload\":\"PAUSE true 1.2\"}", EventDiscardInfo.Single);
		t.send("action.video.loop", front, "{}", EventDiscardInfo.Single);
		RenderingContent paused = new RenderingContent(true, true);
		t.inSession(() -> ren[0].paint(paused));
		assertEquals("{\"lo\":true,\"tm\":1.2,\"pl\":false}", state(paused).toString());
		// stop rewinds
		t.send("action.video.play", front, "{\"payload\":\"STOP true 1.2\"}", EventDiscardInfo.Single);
		RenderingContent stopped = new RenderingContent(true, true);
		t.inSession(() -> ren[0].paint(stopped));
		assertEquals(0, state(stopped).getDouble("tm"));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("compression", "png");
		params.put("size", "original");
		@SuppressWarnings("unchecked")
		Map<String, Object> sc = (Map<String, Object>) t.send("secondaryCapture", front, params, null).get("ren0");
		BufferedImage frame = ImageIO.read(new ByteArrayInputStream((byte[]) sc.get("rendition")));
		assertEquals(64, frame.getWidth());
		// the first frame, as the video library decodes it
		assertEquals(AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(mp4, 0)).getRaster().getSample(32, 24, 0), frame.getRaster().getSample(32, 24, 0), 2);

		params = new HashMap<String, Object>();
		params.put("downloadOriginal", "true");
		@SuppressWarnings("unchecked")
		Map<String, Object> orig = (Map<String, Object>) t.send("secondaryCapture", front, params, null).get("ren0");
		assertArrayEquals(video, (byte[]) orig.get("movie"));
		assertEquals(Ins + ".mpg", orig.get("name"));

		String menu = t.send("contextMenu", front, new ContextMenuInfo(List.of(ren[0]), null, List.of(insts), t.ds), null).toString();
		assertTrue(menu.contains("TOGGLE [var:video]") && menu.contains("STOP [var:video]") && menu.contains("action.video.loop")
				&& menu.contains("/cmd/wado?requestType=WADO&contentType=video/mpeg"), menu);
	}

	static JSONObject state(RenderingContent rc) {
		return rc.json.getJSONObject("renCnt");
	}
}
