/*
 * Holds one test that a field of a DICOM object equals a fixed string, plus the Source enum that
 * parses the prefixed keys used in configuration. A key starting "Dcm:" or "DS:" picks its source
 * by prefix and turns the rest into a tag, while "Dem:" keys map a fixed set of names to small
 * codes.
 */
package com.dalvelia.markup.basic.demographics.selector;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SelectorCondition {

	protected Source source;
	protected int[] tagpath;
	protected String value;

	public SelectorCondition(Source source, int[] tagpath, String value) {
		this.source = source;
		this.tagpath = tagpath;
		this.value = value;
	}

	/**
	 * Dcm conditions read the first object; DS and Dem conditions both read the second. A field
	 * that yields null never matches, because the configured value is the receiver of equals.
	 */
	public boolean match(DicomObject dcm, DicomObject ds) {
		DicomObject d = source == Source.Dcm ? dcm : ds;
		return value.equals(d.getString(tagpath));
	}

	public static enum Source {
		Dcm {
			@Override
			public String getPrefix() {
				return "Dcm:";
			}
		}, DS {
			@Override
			public String getPrefix() {
				return "DS:";
			}
		}, Dem {
			@Override
			public String getPrefix() {
				return "Dem:";
			}
			@Override
			public int getTag(String val) {
				val = val.substring(getPrefix().length());
				if (val.equals("Magnification")) {
					return 0x0;
				}
				if (val.equals("PatBirthInfo")) {
					return 0x40;
				}
				if (val.equals("PatNameSex")) {
					return 0x41;
				}
				if (val.equals("NMVectorFix")) {
					return 0x01;
				}
				if (val.equals("NMVectorVar")) {
					return 0x02;
				}
				if (val.equals("NMContent")) {
					return 0x03;
				}
				if (val.equals("ECGContent")) {
					return 0x11;
				}
				if (val.equals("MGImageLat")) {
					return 0x21;
				}
				if (val.equals("MGCad")) {
					return 0x22;
				}
				if (val.equals("FrameNumber")) {
					return 0x30;
				}
				if (val.equals("FrameLocation")) {
					return 0x31;
				}
				if (val.equals("ImageIndex")) {
					return 0x32;
				}
				return 0x0;
			}
		};

		public abstract String getPrefix();

		public int[] getTagPath(String val) {
			int[] path = { getTag(val) };
			return path;
		}

		public int getTag(String val) {
			val = val.substring(getPrefix().length());
			return Tag.toTag(val);
		}

		/**
		 * Prefixes are tested in declaration order, and null is returned when none matches.
		 */
		public static Source getSource(String val) {
			if (val.startsWith(Dcm.getPrefix())) {
				return Dcm;
			}
			if (val.startsWith(DS.getPrefix())) {
				return DS;
			}
			if (val.startsWith(Dem.getPrefix())) {
				return Dem;
			}
			return null;
		}

	}


}
