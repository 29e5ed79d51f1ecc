package com.dalvelia.data.nondicom;

import static com.dalvelia.data.DataTestSupport.instances;
import static com.dalvelia.data.DataTestSupport.load;
import static com.dalvelia.data.DataTestSupport.response;
import static com.dalvelia.data.DataTestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.data.nondicom.kretz.internal.Kretzfile;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Rsp;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Non-DICOM files in a folder, read by the readers the registry names.
 */
public class NonDicomReaderTest {

	@TempDir
	Path dir;

	/**
	 * A MetaImage pair: the header names the size, the .raw file holds one byte per voxel.
	 */
	@Test
	public void loadsRawVolume() throws Exception {
		Files.writeString(dir.resolve("vol.mhd"), "ObjectType = Image\nNDims = 3\nDimSize = 4 3 2\nElementType = MET_UCHAR\n");
		Files.write(dir.resolve("vol.raw"), new byte[4 * 3 * 2]);

		IResultInfo res = load("raw-job", "folder://" + dir);
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		List<IInstance> insts = instances(res);
		DicomObject dcm = insts.get(0).getDicomObject();
		assertEquals(4, dcm.getInt(Tag.Columns));
		assertEquals(3, dcm.getInt(Tag.Rows));
		assertEquals(2, dcm.getInt(Tag.NumberOfFrames));

		send("raw-job", "loadPixels", insts);
		assertNotNull(insts.get(0).getPixelContainer());

		// the same header saved with Windows line ends
		Files.writeString(dir.resolve("vol.mhd"), "ObjectType = Image\r\nNDims = 3\r\nDimSize = 4 3 2\r\nElementType = MET_UCHAR\r\n");
		res = load("raw-crlf", "folder://" + dir);
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		assertEquals(2, instances(res).get(0).getDicomObject().getInt(Tag.NumberOfFrames));
	}

	/**
	 * A header whose size needs more voxels than the .raw file holds makes no volume.
	 */
	@Test
	public void rawTooShortIsNotLoaded() throws Exception {
		Files.writeString(dir.resolve("vol.mhd"), "DimSize = 40 30 20\n");
		Files.write(dir.resolve("vol.raw"), new byte[4 * 3 * 2]);

		IResultInfo res = load("raw-short", "folder://" + dir);
		assertFalse(Rsp.isSuccess(response(res)));
	}

	/**
	 * A 3D ultrasound file of 80 x 4 x 4 samples on spherical angles, resampled on loading its
	 * pixels.
	 */
	@Test
	public void loadsKretzVolume() throws Exception {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(Kretzfile.Header);
		tag(f, Kretzfile.SizeX, le(4).putInt(80));
		tag(f, Kretzfile.SizeY, le(4).putInt(4));
		tag(f, Kretzfile.SizeZ, le(4).putInt(4));
		tag(f, Kretzfile.DistFactor, le(8).putDouble(0.0001));
		tag(f, Kretzfile.AngleZ, le(32).putDouble(1.0).putDouble(1.3).putDouble(1.7).putDouble(2.0));
		tag(f, Kretzfile.AngleY, le(32).putDouble(1.0).putDouble(1.3).putDouble(1.7).putDouble(2.0));
		byte[] px = new byte[80 * 4 * 4];
		java.util.Arrays.fill(px, (byte) 100);
		tag(f, Kretzfile.PixelData, ByteBuffer.wrap(px).position(px.length));
		Files.write(dir.resolve("baby.vol"), f.toByteArray());

		IResultInfo res = load("kretz-job", "folder://" + dir);
		assertTrue(Rsp.isSuccess(response(res)), response(res).toString());
		List<IInstance> insts = instances(res);
		DicomObject dcm = insts.get(0).getDicomObject();
		assertEquals("1.3.6.1.4.1.40771.1001", dcm.getString(Tag.SOPClassUID));
		assertEquals(10, dcm.getInt(Tag.Columns));

		send("kretz-job", "loadPixels", insts);
		assertNotNull(insts.get(0).getPixelContainer());
	}

	protected static ByteBuffer le(int len) {
		return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Code big endian, then the length little endian, then the value. */
	protected static void tag(ByteArrayOutputStream f, int code, ByteBuffer value) {
		f.writeBytes(ByteBuffer.allocate(4).putInt(code).array());
		f.writeBytes(le(4).putInt(value.position()).array());
		f.write(value.array(), 0, value.position());
	}
}
