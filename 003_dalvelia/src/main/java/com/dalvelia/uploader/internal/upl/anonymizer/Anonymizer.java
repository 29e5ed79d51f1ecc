/*
 * Copies a DICOM object into a new one, replacing or removing patient-identifying elements and
 * dropping private elements whose private creator is not on an allow list. The public anonymize
 * builds a tag-to-replacement table and an empty destination object, then hands both to the
 * protected walker. The walker recurses into sequence items with the same table. main reads the
 * file named by the first argument, anonymizes it with a fixed value and writes it to the second
 * argument or to a derived name.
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
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.TagUtils;

public class Anonymizer {

    /**
     * Private creator strings whose private elements are kept. Every private element, including
     * the creator element itself, is skipped when its creator string is not in this set.
     */
    protected static Set<String> privAllowed = new HashSet<String>();
    
    static {
        privAllowed.add("KRETZ_PRIVATE");
        privAllowed.add("KRETZ_US");
    }
    
    /**
     * Test harness.
     */
    public static void main(String[] args) {
        try {
            String inDcmName  = (args.length > 0) ? args[0] : null;
            String outDcmName = (args.length > 1) ? args[1] : null;
            if (inDcmName == null) {
                System.out.println("No file specified.");
                return;
            }
            // The default output name appends to the full input name, so "scan.dcm" becomes
            // "scan.dcm_anonymized.dcm".
            if (outDcmName == null) {
                outDcmName = inDcmName + "_anonymized.dcm";
            }
            
            // instantiate the objects
            File inDcmFile = new File(inDcmName);
            File outDcmFile = new File(outDcmName);
            DicomInputStream inDcmStr = new DicomInputStream(inDcmFile);
            DicomObject inDcmObj = inDcmStr.readDicomObject();
            // The harness always passes the same fixed string, so every file it processes gets the
            // same patient-name replacement input.
            DicomObject outDcmObj = new Anonymizer().anonymize(inDcmObj, "ANONYMIZED");
            DicomOutputStream outDcmStr = new DicomOutputStream(outDcmFile);
            outDcmStr.writeDicomFile(outDcmObj);
            inDcmStr.close();
            outDcmStr.close();
            System.out.println("Successfully anonymized file " + inDcmName + " and written to " + outDcmName);            
        } catch (Throwable th) {
            // Any failure, from a missing argument file to a write error, is only printed and
            // never rethrown.
            th.printStackTrace();
        }
    }
    
    /**
     * @param plain The plain DICOM in object.
     * @param uid Value handed to the patient name replacement.
     * @return The anonymized dicom object.
     */
    public DicomObject anonymize(DicomObject plain, String uid) {
        
        // The same table is passed into every recursive call, so a tag listed here is replaced at
        // any sequence depth, not only at the top level.
        IntHashtable<IReplace> replace = new IntHashtable<IReplace>(5);
        replace.put(Tag.PatientName,      new ReplacePatientName(uid));
        // The birth-date replacement receives the whole source object rather than only the
        // element.
        replace.put(Tag.PatientBirthDate, new ReplacePatientBirthDate(plain));
        replace.put(Tag.PatientID,        new ReplaceNull()); // (0010,0020)
        replace.put(0x00101000, new ReplaceNull()); // (0010,1000)
        replace.put(0x00101002, new ReplaceNull()); // (0010,1002)
        replace.put(0x00101040, new ReplaceNull()); // (0010,1040)
        replace.put(0x00101005, new ReplaceNull()); // (0010,1005)
        replace.put(Tag.PatientBirthTime, new ReplaceNull()); // (0010,0032)
        replace.put(0x00101060, new ReplaceNull()); // (0010,1060)
        replace.put(0x00102154, new ReplaceNull()); // (0010,2154)
        replace.put(0x00101001, new ReplaceNull()); // (0010,1001)
        
        
        DicomObject dcmObj = new BasicDicomObject();
        anonymize(plain, dcmObj, replace);
        return dcmObj;
    }
    
 
    /**
     * Walks the source elements in iteration order and appends the kept results to the
     * destination. Private creator elements are not copied as is; they are registered in the
     * destination so that later private data elements can be remapped into the matching block.
     */
    protected void anonymize(DicomObject plain, DicomObject anonym, IntHashtable<IReplace> replace) {
        Iterator<DicomElement> itrEl = plain.iterator();
        while (itrEl.hasNext()) {
            DicomElement el = itrEl.next();
            int tag = el.tag();
            
            // Filter private tags
            if (TagUtils.isPrivateDataElement(tag)) {
                // A creator element's own string value is its creator. For a private data element,
                // the creator is looked up from the creator element of its block in the source.
                String privCrea = TagUtils.isPrivateCreatorDataElement(tag) ?
                        plain.getString(tag) : plain.getPrivateCreator(tag);
                if (!privAllowed.contains(privCrea)) continue;
            }
            
            // The lookup uses the source tag, so the table only ever matches standard tags.
            IReplace repl = replace.get(tag);
            if (repl != null) { el = repl.replace(el); }
            // A replacement that returns null drops the element from the output entirely.
            if (el == null) continue;
            
            // Items of standard sequences are anonymized recursively with the same replacement
            // table; other standard elements are added unchanged.
            if (!TagUtils.isPrivateDataElement(tag)) {
                // A sequence with no items falls through and is added unchanged.
                if (el.vr() == VR.SQ && el.hasItems()) {
                    DicomElement t = anonym.putSequence(tag, el.countItems());
                    for (int i = 0; i < el.countItems(); ++i) {
                        DicomObject srcItem = el.getDicomObject(i);
                        BasicDicomObject item = new BasicDicomObject(srcItem.size());
                        item.setParent(anonym);
                        anonymize(srcItem, item, replace);
                        t.addDicomObject(item);
                    }
                    continue;
                }
                anonym.add(el);
                continue;
            }
              
            if (!TagUtils.isPrivateCreatorDataElement(tag)) {                            
                // Maps the element into the block that the destination holds for the same creator,
                // reserving one if needed. Its element number may therefore differ from the source
                // when earlier creators were dropped.
                int destTag = anonym.resolveTag(tag, plain.getPrivateCreator(tag), true);
                VR vr = el.vr();
                // A private element with a plain value is copied as is; sequence items and
                // fragments are handled below.
                if (!el.hasItems()) {
                    // The raw value bytes are copied with the source byte order and VR.
                    anonym.putBytes(destTag, vr, el.getBytes(), el.bigEndian());
                    continue;
                }
                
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
                    // Encapsulated fragments are copied one by one, keeping their order and byte
                    // order.
                    DicomElement t = anonym.putFragments(destTag, vr, el.bigEndian(), n);
                    for (int i = 0; i < n; ++i) {
                        t.addFragment(el.getFragment(i));
                    }
                }
            } else if (TagUtils.isPrivateCreatorDataElement(tag)) {
                // Registers the creator in the destination so that later data elements of this
                // block resolve to it. The returned tag is not needed here.
                anonym.resolveTag(tag, plain.getString(tag), true);
            }
        } 
    }

}
