/*
 * A fixed dictionary of the tags that this code knows, built once in a static block and looked up
 * by number. Value resolves every tag through resolve, so a number absent here cannot become a
 * Value. Each entry's VR decides how DcmUtils converts the payload, and an SQ entry is the only
 * kind that Value(int) accepts for creating an empty sequence.
 */
package com.dalvelia.web.app.dcm.client.hp.content;

import java.util.HashMap;
import java.util.Map;

public class Tags {
	
	/**
	 * Each constant holds the group in its high 16 bits and the element in its low 16 bits. For
	 * example, 7471106 is 0x00720002, which DcmUtils writes as key "00720002".
	 */
	public static final int SOPInstanceUID = 524312;
	public static final int Modality = 524384;
	public static final int CodeValue = 524544;
	public static final int HangingProtocolName = 7471106;
	public static final int HangingProtocolDescription = 7471108;
	public static final int HangingProtocolLevel = 7471110;
	public static final int HangingProtocolDefinitionSequence = 7471116;
	public static final int ImageSetsSequence = 7471136;
	public static final int ImageSetSelectorSequence = 7471138;
	public static final int ImageSetSelectorUsageFlag = 7471140;
	public static final int SelectorAttribute = 7471142;
	public static final int SelectorAttributeVR = 7471184;
	public static final int SelectorCSValue = 7471202;
	public static final int SelectorCodeSequenceValue = 7471232;
	public static final int DisplayEnvironmentSpatialPosition = 7471368;
	public static final int DisplaySetsSequence = 7471616;
	public static final int DisplaySetLabel = 7471619;
	public static final int ImageBoxesSequence = 7471872;
	public static final int ImageBoxNumber = 7471874;
	
	/**
	 * Package-private and filled only by the static block below.
	 */
	static Map<Integer, Tag> tags = new HashMap<Integer, Tag>();
	

	static {
		// The VR given here controls serialization. Changing a tag's VR to or from SQ changes
		// whether its payload is treated as a list of DcmObj.
		put(new Tag(
			SOPInstanceUID,
			VR.UI, 1,
			"SOP Instance UID", "SOP Instance UID",
			null
		));
		put(new Tag(
				Modality,
				VR.CS, 1,
				"Modality", "Modality",
				null
		));
		put(new Tag(
				CodeValue,
				VR.SH, 1,
				"Code Value", "Code Value",
				null
		));
		put(new Tag(
				HangingProtocolName,
				VR.SH, 1,
				"Hanging Name", "Hanging Protocol Name",
				null
		));
		put(new Tag(
				HangingProtocolDescription,
				VR.LO, 1,
				"Hanging Description", "Hanging Protocol Description",
				null
		));
		put(new Tag(
				HangingProtocolLevel,
				VR.CS, 1,
				"Hanging Level", "Hanging Protocol Level",
				null
		));
		put(new Tag(
				HangingProtocolDefinitionSequence,
				VR.SQ, 1,
				"Definition Sequence", "Hanging Protocol Definition Sequence",
				null
		));
		put(new Tag(
			ImageSetsSequence,
			VR.SQ, 1,
			"Image Sets Sequence", "Image Sets Sequence",
			null
		));
		put(new Tag(
			ImageSetSelectorSequence,
			VR.SQ, 1,
			"Image Set Sel, Seq", "Image Set Selector Sequence",
			null
		));
		put(new Tag(
			ImageSetSelectorUsageFlag,
			VR.CS, 1,
			"Img. Selector Usage", "ImageSetSelectorUsageFlag",
			null
		));
		// AT is mapped to the int converter, so this attribute's value travels as a tag number.
		put(new Tag(
			SelectorAttribute,
			VR.AT, 1,
			"Selector Attribute", "SelectorAttribute",
			null
		));
		put(new Tag(
			SelectorAttributeVR,
			VR.CS, 1,
			"Sel. Attribute VR", "SelectorAttributeVR",
			null
		));
		put(new Tag(
			SelectorCSValue,
			VR.CS, 1,
			"Selector CS Value", "Selector CS Value",
			null
		));
		put(new Tag(
			SelectorCodeSequenceValue,
			VR.SQ, 1,
			"SC Sequence", "Selector Code Sequence Value",
			null
		));
		// Multiplicity 4 here; the double converter writes and reads a Double[] as an array.
		put(new Tag(
			DisplayEnvironmentSpatialPosition,
			VR.FD, 4,
			"Display Position", "Display Environment Spatial Position",
			null
		));
		put(new Tag(
			DisplaySetsSequence,
			VR.SQ, 1,
			"Display Sets", "Display Sets Sequence",
			null
		));
		put(new Tag(
			DisplaySetLabel,
			VR.LO, 1,
			"Display Set Label", "Display Set Label",
			null
		));
		put(new Tag(
			ImageBoxesSequence,
			VR.SQ, 1,
			"Image Boxes", "Image Boxes Sequence",
			null
		));
		put(new Tag(
			ImageBoxNumber,
			VR.US, 1,
			"Image Box Number", "Image Box Number",
			null
		));
	}
	
	/**
	 * Keyed by the tag number, so registering the same number twice keeps the later entry.
	 */
	private static void put(Tag tag) {
		tags.put(tag.tag, tag);
	}
	
	/**
	 * Resolves a DICOM tag to its dictionary definition
	 * @param tag Tag to resolve (e.g. Tags.Modality)
	 * @return Tag definition, or null if the tag is unknown
	 */
	public static Tag resolve(final int tag) {
		return tags.get(tag);
	}
}
