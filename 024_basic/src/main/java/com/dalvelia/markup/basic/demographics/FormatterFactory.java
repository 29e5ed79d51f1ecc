/*
 * Picks the IFormatter that turns one tag of an instance into display content, and runs it. The
 * constructor fills a per-tag table with built-in formatters, then formatter plug-ins, then naming
 * plug-ins. It also fills a per-VR table with three formatters, sets a CSFormatter as the last
 * resort, and builds a table of per-tag Relocators. format() first moves to the nested dataset a
 * Relocator points at, then looks the formatter up by tag, then by VR, then falls back.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.markup.basic.demographics.formater.AcquisitionContextSequenceFormatter;
import com.dalvelia.markup.basic.demographics.formater.AcquisitionDateTimeFormatter;
import com.dalvelia.markup.basic.demographics.formater.CSFormatter;
import com.dalvelia.markup.basic.demographics.formater.DAFormatter;
import com.dalvelia.markup.basic.demographics.formater.DTFormatter;
import com.dalvelia.markup.basic.demographics.formater.MagnificationFormatter;
import com.dalvelia.markup.basic.demographics.formater.PNFormatter;
import com.dalvelia.markup.basic.demographics.formater.SpacingFormatter;
import com.dalvelia.markup.basic.demographics.formater.StudyDateTimeFormatter;
import com.dalvelia.markup.basic.demographics.formater.ViewCodeSequenceFormatter;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.utils.IntHashtable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.data.VRMap;

public class FormatterFactory {
	/**
	 * Built eagerly, so the plug-in maps are read once, when the class is first initialised.
	 */
	private static final FormatterFactory instance = new FormatterFactory();

	public static FormatterFactory getInstance() {
		return instance;
	}

	private IntHashtable<IFormatter> special;
	private Map<VR, IFormatter> general;
	private IFormatter fallback;
	private IntHashtable<Relocator> relocate;

	private FormatterFactory() {
		special = new IntHashtable<IFormatter >();
		general = new HashMap<VR, IFormatter>();
		fallback = new CSFormatter();
		general.put(VR.PN, new PNFormatter());
		general.put(VR.DT, new DTFormatter());
		general.put(VR.DA, new DAFormatter());
		special.put(524330, new AcquisitionDateTimeFormatter());
		special.put(524320, new StudyDateTimeFormatter());
		special.put(2621488, new SpacingFormatter());
		special.put(0, new MagnificationFormatter());
		special.put(5505568, new ViewCodeSequenceFormatter());
		special.put(4195669, new AcquisitionContextSequenceFormatter());
		// Formatter plug-ins are put into special after the built-in entries, and naming plug-ins
		// after both.
		Map<Integer,IFormatter> spec = OSGIFactory.createExtensionsMap("com.dalvelia.markup.basic.DemographicsFormatter", new FormatterOSGIHandler());
		Iterator<Map.Entry<Integer, IFormatter>> itr = spec.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Integer, IFormatter> e = itr.next();
			special.put(e.getKey().intValue(), e.getValue());
		}
		// Order matters here. NamingOSGIHandler calls resolve() while this constructor is still
		// running, so the formatter it wraps comes from entries already in place. special, general
		// and fallback must all be set before this line.
		spec = OSGIFactory.createExtensionsMap(NamingFormatter.ExtPt, new NamingOSGIHandler(this));
		itr = spec.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Integer, IFormatter> e = itr.next();
			special.put(e.getKey().intValue(), e.getValue());
		}
		relocate = new IntHashtable<Relocator>();
		Map<Integer,Relocator> reloc = OSGIFactory.createExtensionsMap(Relocator.ExtPt, new RelocatorOSGIHandler());
		Iterator<Map.Entry<Integer, Relocator>> itrReloc = reloc.entrySet().iterator();
		while (itrReloc.hasNext()) {
			Map.Entry<Integer, Relocator> entry = itrReloc.next();
			relocate.put(entry.getKey().intValue(), entry.getValue());
		}
	}

	/**
	 * No dataset is available here, so the VR comes from the dcm4che2 dictionary; format() instead
	 * asks the dataset for the tag's VR.
	 */
	IFormatter resolve(int tag) {
		IFormatter fm = special.get(tag);
		if (fm == null) {
			final VR vr = VRMap.getVRMap().vrOf(tag);
			fm = general.get(vr);
		}
		if (fm == null) {
			fm = fallback;
		}
		return fm;
	}

	/**
	 * Returns the nested dataset when a Relocator is registered for the tag and finds one, and the
	 * original dataset otherwise, so the result is never null for a non-null input.
	 */
	protected DicomObject relocate(DicomObject dcm, int tag) {
		Relocator reloc = relocate.get(tag);
		if (reloc == null) return dcm;
		DicomObject sub = reloc.relocate(dcm, tag);
		if (sub == null) return dcm;
		return sub;
	}

	public Object format(int tag, IRenderer ren, IInstance ins, FilteredImageSet imgSet, ImageSetContainer cont) {
		DicomObject dcm = ins.getDicomObject();
		dcm = relocate(dcm, tag);
		IFormatter fm = special.get(tag);
		if (fm == null) {
			final VR vr = dcm.vrOf(tag);
			fm = general.get(vr);
		}
		if (fm == null) {
			fm = fallback;
		}
		Object info = fm.format(tag, dcm, ren, ins, imgSet, cont);
		// An empty string is turned into null, so an empty result and no result look the same to
		// callers.
		if (info instanceof String && ((String)info).isEmpty()) return null;
		return info;
	}
}
