/*
 * Removes patient identity from a DICOM object by copying it element by element into a new one.
 * anonymize maps patient identity tags to IReplace objects. The protected overload then walks each
 * element, applies any mapped replacement, drops elements whose replacement is null, and recurses
 * into sequence items with the same table. Private elements are kept only when their creator is
 * listed in privAllowed.
 */
package com.dalvelia.uploader.internal.upl.anonymizer;

import com.dalvelia.utils.IntHashtable;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.TagUtils;

public class Anonymizer {

	/**
	 * Private creator names whose blocks are copied; private elements under any other creator, or
	 * under none, are dropped.
	 */
	protected static Set<String> privAllowed = new HashSet<String>();
	
	static {
		privAllowed.add("KRETZ_PRIVATE");
		privAllowed.add("KRETZ_US");
	}

	/**
	 * Without an input path it prints a message and returns; any error while reading, anonymizing
	 * or writing is printed as a stack trace.
	 */
	public static void main(String[] args) {
		try {
			String inDcmName = args.length > 0 ? args[0] : null;
			String outDcmName = args.length > 1 ? args[1] : null;

			if (inDcmName == null) {
				System.out.println("No file specified.");
				return;
			}

			// Default output file name
			if (outDcmName == null) {
				// For example, scan.dcm becomes scan.dcm_anonymized.dcm.
				outDcmName = inDcmName + "_anonymized.dcm";
			}

			// Start anonymizing
			File inDcmFile = new File(inDcmName);
			File outDcmFile = new File(outDcmName);
			DicomInputStream inDcmStr = new DicomInputStream(inDcmFile);
			DicomObject inDcmObj = inDcmStr.readDicomObject();
			DicomObject outDcmObj = new Anonymizer().anonymize(inDcmObj, "ANONYMIZED");
			DicomOutputStream outDcmStr = new DicomOutputStream(outDcmFile);
			outDcmStr.writeDicomFile(outDcmObj);

			// Close streams
			inDcmStr.close();
			outDcmStr.close();

			// Print status
			System.out.println("Successfully anonymized file " + inDcmName + " and written to " + outDcmName);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Returns a new object and only reads plain. The birth date replacement is computed once from
	 * the top-level object, so the same element is used wherever that tag appears in nested items.
	 */
	public DicomObject anonymize(DicomObject plain, String uid) {
		IntHashtable<IReplace> replace = new IntHashtable<IReplace>(5);
		replace.put(0x00100010, new ReplacePatientName(uid)); // Patient Name
		// Swaps the birth date for the element that ReplacePatientBirthDate computed, or drops it
		// when that element is null.
		replace.put(0x00100030, new ReplacePatientBirthDate(plain)); // Patient Birth Date
		replace.put(0x00100020, new ReplaceNull()); // Patient ID
		replace.put(0x00101000, new ReplaceNull()); // Other Patient IDs
		replace.put(0x00101002, new ReplaceNull()); // Other Patient IDs Sequence
		replace.put(0x00101040, new ReplaceNull()); // Patient Address
		replace.put(0x00101005, new ReplaceNull()); // Patient Birth Name
		replace.put(0x00100032, new ReplaceNull()); // Patient Birth Time
		replace.put(0x00101060, new ReplaceNull()); // Patient Mother Birth Name
		replace.put(0x00102154, new ReplaceNull()); // Patient Telephone Numbers
		replace.put(0x00101001, new ReplaceNull()); // Other Patient Names

		DicomObject dcmObj = new BasicDicomObject();
		anonymize(plain, dcmObj, replace);
		return dcmObj;
	}

	protected void anonymize(DicomObject plain, DicomObject anonym, IntHashtable<IReplace> replace) {
		Iterator<DicomElement> itrEl = plain.iterator();
		while (itrEl.hasNext()) {
			DicomElement el = itrEl.next();
			int tag = el.tag();
			
 			if (TagUtils.isPrivateDataElement(tag)) {
 				String privCrea = TagUtils.isPrivateCreatorDataElement(tag) ? plain.getString(tag)
 						: plain.getPrivateCreator(tag);
 				// A null creator is not in the set, so such an element is skipped.
 				if (!privAllowed.contains(privCrea)) continue;
 			}

			IReplace repl = replace.get(tag);
			if (repl != null) el = repl.replace(el);
			// A null from the replacement removes the tag from the output.
			if (el == null) continue;
			
			// Standard elements are added unchanged, except that the items of standard sequences
			// are anonymized recursively with the same replacement table.
			if (!TagUtils.isPrivateDataElement(tag)) {
				if (el.vr() == VR.SQ && el.hasItems()) {
					DicomElement t = anonym.putSequence(tag, el.countItems());
					for (int i = 0; i < el.countItems(); ++i) {
						DicomObject srcItem = el.getDicomObject(i);
						BasicDicomObject item = new BasicDicomObject(srcItem.size());
						item.setParent(anonym);
						anonymize(srcItem, item, replace);
						t.addDicomObject(item);
					}
				} else {
					anonym.add(el);
				}
			} else if (!TagUtils.isPrivateCreatorDataElement(tag)) {
				// Maps the source tag into the block that anonym reserves for the same creator, so
				// the element keeps its creator even when the output uses a different block
				// number.
				int destTag = anonym.resolveTag(tag, plain.getPrivateCreator(tag), true);
				VR vr = el.vr();
				// Sequences and fragments are copied item by item; a private element with a plain
				// value is copied as is.
				if (el.hasItems()) {
					int n = el.countItems();
					if (vr == VR.SQ) {
						DicomElement t = anonym.putSequence(destTag, n);
						for (int i = 0; i < n; ++i) {
							DicomObject srcItem = el.getDicomObject(i);
							BasicDicomObject item = new BasicDicomObject(srcItem.size());
							item.setParent(anonym);
							anonymize(srcItem, item, replace);
							t.addDicomObject(item);
						}
					} else {
						DicomElement t = anonym.putFragments(destTag, vr, el.bigEndian(), n);
						for (int i = 0; i < n; ++i)
							t.addFragment(el.getFragment(i));
					}
				} else {
					anonym.putBytes(destTag, vr, el.getBytes(), el.bigEndian());
				}
			} else if (TagUtils.isPrivateCreatorDataElement(tag)) {
				// Reserves the creator's block in anonym instead of adding the element, so later
				// private elements map to it.
				anonym.resolveTag(tag, plain.getString(tag), true);
			}
		}
	}

}
