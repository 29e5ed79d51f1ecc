package com.dalvelia.data.nondicom.svs;

import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
import static com.dalvelia.data.DataTestSupport.response;
import static com.dalvelia.data.DataTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.nondicom.svs.tiff.TiffLoDImage;
import com.dalvelia.data.nondicom.svs.tiff.decoder.JpegTables;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Rsp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageOutputStream;

import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SvsfileTest {

	@TempDir
	Path dir;

	/**
	 * A 32 x 32 slide of four 16 x 16 tiles, each of its own gray, opened tile by tile.
	 */
	@Test
	public void opensTiles() throws Exception {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		for (int t = 0; t < 4; t++) {
			g.setColor(new Color(40 * (t + 1), 40 * (t + 1), 40 * (t + 1)));
			g.fillRect(16 * (t % 2), 16 * (t / 2), 16, 16);
		}
		g.dispose();
		File f = new File(dir.toFile(), "slide.svs");
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam p = w.getDefaultWriteParam();
		IIOMetadata sm = tiledLittleEndian(w, p);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
			w.setOutput(out);
			w.write(sm, new IIOImage(img, null, null), p);
		}

		IResultInfo res = load("svs-job", "folder://" + dir);
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		List<IInstance> insts = instances(res);
		assertEquals(32, insts.get(0).getDicomObject().getInt(0x00480006));

		send("svs-job", "loadPixels", insts);
		TiffLoDImage lod = (TiffLoDImage) insts.get(0).getPixelContainer().getPixels();
		List<TiffLoDImage.Tile> tiles = new ArrayList<TiffLoDImage.Tile>();
		for (Iterator<TiffLoDImage.Tile> itr = lod.getTiles(0, 31, 0, 31); itr.hasNext(); )
			tiles.add(itr.next());
		assertEquals(4, tiles.size());
		for (int t = 0; t < 4; t++) {
			TiffLoDImage.Tile tile = tiles.get(t);
			assertEquals(16 * (t % 2), tile.xOff);
			assertEquals(16 * (t / 2), tile.yOff);
			assertEquals(40 * (t + 1), tile.img.getRaster().getSample(5, 5, 0));
		}
	}

	/**
	 * The JPEGTables of a slide as a JPEG writer makes them: one table per DQT and per DHT segment.
	 */
	@Test
	public void readsAllJpegTables() throws Exception {
		ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream tables = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tables)) {
			w.setOutput(out);
			w.prepareWriteSequence(w.getDefaultStreamMetadata(null));
			w.endWriteSequence();
		}
		JpegTables t = new JpegTables(tables.toByteArray(), tables.size());
		assertEquals(2, t.qTables.length);
		assertArrayEquals(JPEGQTable.K1Div2Luminance.getTable(), t.qTables[0].getTable());
		assertArrayEquals(JPEGQTable.K2Div2Chrominance.getTable(), t.qTables[1].getTable());
		assertEquals(2, t.dcHuffmanTables.length);
		assertEquals(2, t.acHuffmanTables.length);
	}

	/**
	 * A slide of two levels, 64 x 64 of gray 80 and 32 x 32 of gray 160, each in 16 x 16 tiles
	 * that follow their directory.
	 */
	@Test
	public void opensPyramidLevels() throws Exception {
		File f = new File(dir.toFile(), "slide.svs");
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam p = w.getDefaultWriteParam();
		IIOMetadata sm = tiledLittleEndian(w, p);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
			w.setOutput(out);
			w.prepareWriteSequence(sm);
			for (int level = 0; level < 2; level++) {
				BufferedImage img = new BufferedImage(64 >> level, 64 >> level, BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(80 + 80 * level, 80 + 80 * level, 80 + 80 * level));
				g.fillRect(0, 0, 64, 64);
				g.dispose();
				w.writeToSequence(new IIOImage(img, null, null), p);
			}
			w.endWriteSequence();
		}
		IResultInfo res = load("svs-levels", "folder://" + dir);
		List<IInstance> insts = instances(res);
		send("svs-levels", "loadPixels", insts);
		TiffLoDImage lod = (TiffLoDImage) insts.get(0).getPixelContainer().getPixels();
		assertEquals(32, lod.getWidth());
		assertEquals(160, lod.getTiles(16, 31, 16, 31).next().img.getRaster().getSample(5, 5, 0));
		assertEquals(64, lod.getHigherRes().getWidth());
		assertEquals(80, lod.getHigherRes().getTiles(48, 63, 48, 63).next().img.getRaster().getSample(5, 5, 0));
	}

	/**
	 * Sets p to tiles of 16 x 16 without compression; the stream metadata in little endian ("II"),
	 * as whole-slide scanners write.
	 */
	private static IIOMetadata tiledLittleEndian(ImageWriter w, ImageWriteParam p) throws Exception {
		p.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
		p.setTiling(16, 16, 0, 0);
		p.setCompressionMode(ImageWriteParam.MODE_DISABLED);
		IIOMetadata sm = w.getDefaultStreamMetadata(p);
		IIOMetadataNode tree = new IIOMetadataNode(sm.getNativeMetadataFormatName());
		IIOMetadataNode order = new IIOMetadataNode("ByteOrder");
		order.setAttribute("value", "LITTLE_ENDIAN");
		tree.appendChild(order);
		sm.setFromTree(sm.getNativeMetadataFormatName(), tree);
		return sm;
	}
}
