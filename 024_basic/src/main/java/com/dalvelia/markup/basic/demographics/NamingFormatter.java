/*
 * Wraps another formatter and adds a label before its result and a unit after it; FormatterFactory
 * installs it for tags from naming plug-ins.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;

public class NamingFormatter implements IFormatter {
	public static final String ExtPt = "com.dalvelia.markup.basic.DemographicsNaming";

	protected String name;
	protected IFormatter formatter;
	protected String unit;

	public NamingFormatter(String name, IFormatter formatter, String unit) {
		this.name = name;
		this.formatter = formatter;
		this.unit = unit;
	}

	/**
	 * Keeps a non-string result as it is and builds the labelled text only when toString() runs.
	 */
	private class DynNaming {
		protected String pre;
		protected Object dyn;
		protected String pos;

		private DynNaming(String pre, Object dyn, String pos) {
			this.pre = pre;
			this.dyn = dyn;
			this.pos = pos;
		}

		@Override
		public String toString() {
			return pre + dyn.toString() + pos;
		}
	}

	@Override
	public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins, FilteredImageSet imgSet, ImageSetContainer cont) {
		Object sub = formatter.format(tag, dcm, ren, ins, imgSet, cont);
		if (sub == null) return null;
		// With name "Thk", unit "mm" and result "5" this gives "Thk: 5 mm", and a null name gives
		// ": 5 mm". A null result returns null, so no label appears without a value.
		final String pre = name != null? name + ": " : ": ";
		final String pos = unit != null? ld(unit) : "";
		if (sub instanceof String) return pre + sub + pos;
		return new DynNaming(pre, sub, pos);
	}
	
	private String ld(String unit) {
		// Units that are empty or start with a degree sign attach without a space, giving "30°".
		if (unit.isEmpty() || unit.charAt(0) == '°') return unit;
		return " " + unit;
	}
}
