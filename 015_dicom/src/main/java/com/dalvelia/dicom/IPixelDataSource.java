package com.dalvelia.dicom;

import org.dcm4che2.data.DicomObject;

/**
	 * Interface that should allow to replace the current just streamed DicomObject by a sparsely populated one. In the future
	 * other information than pixel data has to be gained separately from the source DicomObject so that the IInstance can
	 * be completed through a sparsely populated DicomObject at this point.
	 * 
	 *
	 */
	public interface IPixelDataSource {
		public boolean doPixelManipulation();
		/**
		 * Tells whether the source is fully decompressed into memory.
		 */
		public boolean isFullInflate();
		/**
		 * Reads size short values starting at idx from the given frame.
		 */
		public short[] accessS(int idx, int size, int frame);
		public int[] accessI(int idx, int size);
		public byte[] accessB();
		public DicomObject getDcm();
	}
