/*
 * Builds the text lines for one overlay section and caches them until refresh is called. For each
 * configured code, the list gets whatever the shared formatter returns for the renderer's current
 * instance. Key Object entries of the image set that reference that instance are then added at the
 * end. Callers invalidate the cache through refresh, and compose rebuilds it on its next call.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IKosInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.IRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class DemographicsComposer {

	protected IRenderer renderer;
	protected int[] tags;
	protected FilteredImageSet imgSet;
	protected ImageSetContainer cont;
	/**
	 * Cached result of compose; null means it must be rebuilt on the next call.
	 */
	protected List<Object> compiled;

	public DemographicsComposer(IRenderer renderer, FilteredImageSet imgSet, ImageSetContainer cont, int[] tags) {
		this.renderer = renderer;
		this.tags = tags;
		this.imgSet = imgSet;
		this.cont = cont;
	}

	/**
	 * Only clears the cache, so the costly formatting happens lazily in the next compose.
	 */
	public void refresh() {

		compiled = null;

	}

	public List<Object> compose() {

		if (compiled == null) {
			// A null code array yields null and is not cached, so every call returns null again;
			// an empty array caches an empty list.
			if (tags == null) {
				return null;
			}

			if (tags.length == 0) {
				compiled = Collections.emptyList();
				return compiled;
			}

			// Renderers that do not provide an instance pass null to the formatter and to the Key
			// Object reference check.
			IInstance instance = renderer instanceof IInstanceProvider ? ((IInstanceProvider) renderer).getInstance() : null;
			compiled = new ArrayList<>(tags.length);

			for (int i = 0; i < tags.length; i++) {
				Object form = FormatterFactory.getInstance().format(tags[i], renderer, instance, imgSet, cont);
				// Codes the formatter cannot render produce null and are dropped, so the list may
				// be shorter than the code array.
				if (form != null) {
					compiled.add(form);
				}
			}

			// Runs after the formatted entries, so any Key Object lines always come last in the
			// section.
			applyMeta(compiled, instance, imgSet.getNonPixelInstances());
		}

		return compiled;

	}

	/**
	 * Scans the image set's non-pixel instances and hands each Key Object instance to applyKos,
	 * which may add one line per instance; a null list adds nothing.
	 */
	protected void applyMeta(List<Object> compiled, IInstance instance, List<IInstance> nonPixels) {

		if (nonPixels == null) {
			return;
		}

		for (int i = 0; i < nonPixels.size(); i++) {

			IInstance nonPixel = nonPixels.get(i);
			if (nonPixel instanceof IKosInstance) {
				applyKos(compiled, instance, (IKosInstance) nonPixel);
			}

		}

	}

	/**
	 * Adds "meaning: description" when the Key Object references the instance, or the meaning
	 * alone when no description item is found.
	 */
	protected void applyKos(List<Object> compiled, IInstance instance, IKosInstance kos) {

		// The Key Object is skipped unless its reference check reports that it references the
		// current instance.
		if (!kos.getReferenceCheck().isReferencingInstances(Collections.singletonList(instance))) {
			return;
		}

		try {
			DicomObject dcm = kos.getDicomObject();
			DicomElement cnSeq = dcm.get(Tag.ConceptNameCodeSequence);
			// Without a concept-name sequence the title is unknown and nothing is added.
			if (cnSeq == null) {
				return;
			}
			String meaning = cnSeq.getDicomObject().getString(Tag.CodeMeaning);

			String description = null;
			DicomElement ctSeq = dcm.get(Tag.ContentSequence);

			// Stops at the first content item whose concept code matches, so a later matching item
			// never overrides it.
			for (int i = 0; i < ctSeq.countItems() && description == null; i++) {
				DicomObject ct = ctSeq.getDicomObject(i);
				if (ct.contains(Tag.ConceptNameCodeSequence)) {
					DicomObject ds = ct.get(Tag.ConceptNameCodeSequence).getDicomObject();
					// Key Object Description
					if ("113012".equals(ds.getString(Tag.CodeValue))) {
						description = ct.getString(Tag.TextValue);
					}
				}
			}

			// For example, meaning "Rejected for Quality Reasons" with text "blurred" becomes the
			// line "Rejected for Quality Reasons: blurred".
			if (description != null) {
				compiled.add(meaning + ": " + description);
			} else {
				compiled.add(meaning);
			}

		} catch (Throwable th) {
			compiled.add("Error parsing Key Object");
		}

	}

}
