/*
 * Handles a NUM content item, whose numbers and unit sit in the first item of the Measured Value
 * Sequence, with the unit in a nested Measurement Units Code Sequence. The getters assume both
 * sequences exist, and a missing one throws NullPointerException. The setters create whatever
 * sequence or item is missing before writing, and toString checks each level for null, so a NUM
 * without a value can still be printed.
 */
package com.dalvelia.sr.tree;

import com.dalvelia.sr.builder.meaning.MeaningFactory;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class Num extends Node
{
	/**
	 * Built on the first handledTags() call and then shared by every Num: its own tags first, then
	 * Node's.
	 */
	protected static int[] hanTags;
	
	public Num(DicomObject dcm, Root root)
	{
		super(dcm, root);
	}
	
	public Num(Root root)
	{
		// A new empty item with only its Value Type set; the concept name, relationship and value
		// are added later through the setters.
		super(new BasicDicomObject(), root);
		dcm.putString(Tag.ValueType, VR.CS, Node.Num);
	}
	
	public boolean hasValue()
	{
		// Throws NullPointerException when the item has no Measured Value Sequence, instead of
		// returning false.
		DicomObject mvObj = dcm.get(Tag.MeasuredValueSequence).getDicomObject();
		return mvObj.contains(Tag.NumericValue);
	}
	
	public double getValue()
	{
		DicomObject mvObj = dcm.get(Tag.MeasuredValueSequence).getDicomObject();
		return mvObj.getDouble(Tag.NumericValue);
	}
	
	public double[] getValues()
	{
		DicomObject mvObj = dcm.get(Tag.MeasuredValueSequence).getDicomObject();
		// Returns every value of a multi-valued Numeric Value.
		return mvObj.getDoubles(Tag.NumericValue);
	}
	
	public String getUnit()
	{
		DicomObject mvObj = dcm.get(Tag.MeasuredValueSequence).getDicomObject();
		return mvObj.get(Tag.MeasurementUnitsCodeSequence).getDicomObject().getString(Tag.CodeMeaning);
	}
	
	public String getUnitAbbr()
	{
		DicomObject mvObj = dcm.get(Tag.MeasuredValueSequence).getDicomObject();
		DicomObject muObj = mvObj.get(Tag.MeasurementUnitsCodeSequence).getDicomObject();
		// The lookup key is "scheme^code" with each missing part empty, so scheme X and code y
		// give "X^y", and no scheme with code y gives "^y".
		return MeaningFactory.getInstance().getMeaningAbbr(muObj.getString(Tag.CodingSchemeDesignator, "") + "^" +
			muObj.getString(Tag.CodeValue, ""));
	}
	
	public String getUnitSchemeAndCode()
	{
		DicomObject mvObj = dcm.get(Tag.MeasuredValueSequence).getDicomObject();
		DicomObject muObj = mvObj.get(Tag.MeasurementUnitsCodeSequence).getDicomObject();
		// Only the scheme has a default here; the code is added as read.
		return muObj.getString(Tag.CodingSchemeDesignator, "") + "^" + muObj.getString(Tag.CodeValue);
	}

	public Coding getUnitCoding()
	{
		DicomObject mvObj = dcm.get(Tag.MeasuredValueSequence).getDicomObject();
		DicomObject muObj = mvObj.get(Tag.MeasurementUnitsCodeSequence).getDicomObject();
		return new Coding(
			muObj.getString(Tag.CodingSchemeDesignator, ""),
			muObj.getString(Tag.CodeValue, ""),
			muObj.getString(Tag.CodeMeaning));
	}
	
	public void setValue(double val)
	{
		DicomElement mvSeq = dcm.get(Tag.MeasuredValueSequence);
		if (mvSeq == null) mvSeq = dcm.putSequence(Tag.MeasuredValueSequence);

		DicomObject mvObj = mvSeq.getDicomObject();
		if (mvObj == null) mvObj = mvSeq.addDicomObject(new BasicDicomObject());
		
		// Stored with VR DS, replacing whatever value or values the first item held.
		mvObj.putDouble(Tag.NumericValue, VR.DS, val);
	}
	
	public void setValues(double[] val)
	{
		DicomElement mvSeq = dcm.get(Tag.MeasuredValueSequence);
		if (mvSeq == null) mvSeq = dcm.putSequence(Tag.MeasuredValueSequence);

		DicomObject mvObj = mvSeq.getDicomObject();
		if (mvObj == null) mvObj = mvSeq.addDicomObject(new BasicDicomObject());
		
		mvObj.putDoubles(Tag.NumericValue, VR.DS, val);
	}
	
	public void setUnit(Coding coding)
	{
		setUnit(coding.schema, coding.code, coding.meaning);
	}
	
	public void setUnit(String schema, String code, String meaning)
	{
		DicomElement mvSeq = dcm.get(Tag.MeasuredValueSequence);
		if (mvSeq == null) mvSeq = dcm.putSequence(Tag.MeasuredValueSequence);

		DicomObject mvObj = mvSeq.getDicomObject();
		if (mvObj == null) mvObj = mvSeq.addDicomObject(new BasicDicomObject());
		
		DicomElement muSeq = mvObj.get(Tag.MeasurementUnitsCodeSequence);
		if (muSeq == null) muSeq = mvObj.putSequence(Tag.MeasurementUnitsCodeSequence);

		DicomObject muObj = muSeq.getDicomObject();
		// Reuses an existing units item and overwrites all three attributes unconditionally.
		if (muObj == null) muObj = muSeq.addDicomObject(new BasicDicomObject());
		
		muObj.putString(Tag.CodingSchemeDesignator, VR.SH, schema);
		muObj.putString(Tag.CodeValue, VR.SH, code);
		muObj.putString(Tag.CodeMeaning, VR.LO, meaning);
	}
	
	@Override
	protected int[] handledTags()
	{
		if (hanTags == null)
		{
			int[] hTags =
			{
				Tag.ValueType,
				Tag.NumericValue,
				Tag.MeasuredValueSequence
			};

			int[] pTags = super.handledTags();
			hanTags = new int[pTags.length + hTags.length];
			System.arraycopy(hTags, 0, hanTags, 0, hTags.length);
			// The arrays are concatenated once, NUM tags first, and every later call returns the
			// same array.
			System.arraycopy(pTags, 0, hanTags, hTags.length, pTags.length);
		}
		return hanTags;
	}
	
	@Override
	public String toString(String pre, boolean rek)
	{
		// More than one value shows as a count, e.g. " <3 values> mm"; otherwise the single value
		// is printed, or nothing when there is no measured value item.
		DicomElement mvSeq = dcm.get(Tag.MeasuredValueSequence);
		DicomObject mvObj = mvSeq == null ? null : mvSeq.getDicomObject();
		if (mvObj == null)
			return toString(pre, "NUM", "", rek);
		DicomElement muSeq = mvObj.get(Tag.MeasurementUnitsCodeSequence);
		DicomObject muObj = muSeq == null ? null : muSeq.getDicomObject();
		// The unit is empty when there is no units sequence or item.
		String unit = muObj == null ? "" : muObj.getString(Tag.CodeMeaning);
		double values[] = getValues();
		if (values != null && values.length > 1)
			return toString(pre, "NUM", " <" + values.length + " values> " + unit, rek);
		else
			return toString(pre, "NUM", getValue() + " " + unit, rek);
	}
}
