/*
 * Holds markers whose time span comes from a slot number rather than from stored times: the slot
 * index times the step in milliseconds gives the begin, and the next slot gives the end. Content
 * is a JSON array whose positions hold values. Subclasses read one chosen position across many
 * markers with fillSRArray, which turns them into a single SR numeric node holding one value per
 * marker. fillSR records the shared step once on a parent container.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.util.List;

import org.json.JSONArray;

/**
 * 
 * Base abstract class for markers with implicit time dependence.
 * 
 */

public abstract class MarkerImplicitTime extends Marker
{
	
	/**
	 * Length of one slot in milliseconds; fillSR writes this same step to SR once for all markers.
	 */
	protected long timeStepMillis;
	protected JSONArray content;
	/**
	 * Slot number from which getBegin and getEnd derive the time span.
	 */
	protected int index;
	
	// deserialize constructor
	public MarkerImplicitTime(long timeStepMillis, String id, JSONArray content)
	{
		super(id);
		this.timeStepMillis = timeStepMillis;
		this.content = content;
		// Slot 0 of the array is read as the index, so it must hold an integer or getInt throws.
		this.index = content.getInt(0);
	}
	
	// read from SR constructor
	public MarkerImplicitTime(long timeStepMillis, String id, Container node)
	{
		super(id);
		this.timeStepMillis = timeStepMillis;
		// The array starts empty here, so optInt yields 0 and the slot index begins at 0.
		content = new JSONArray();
		this.index = content.optInt(0);
	}
	
	protected void addIdToContent()
	{
		content.put(0, id);
	}
	
	@Override
	public Object getContent()
	{
		return content;
	}
	
	@Override
	public long getBegin()
	{
		// The int index is widened to long before multiplying, so the product is computed in long;
		// e.g. index 3 with a 1000 ms step begins at 3000.
		return index * timeStepMillis;
	}
	
	@Override
	public long getEnd()
	{
		// The end is the start of the next slot, so index 3 with a 1000 ms step ends at 4000.
		return (index + 1) * timeStepMillis;
	}
	
	//
	// SR stuff
	//
	
	public static Container fillSR(Root root, Container parent, long timeStepMillis)
	{		
		Num timeStep = new Num(root);
			
		timeStep.setConceptName(FieldTimeStep.getCodingValue());
		timeStep.setUnit("UCUM", "ms", "millisecond");
		timeStep.setValue(timeStepMillis);
		
		timeStep.setRelationshipType("HAS PROPERTIES");
			
		parent.addChild(timeStep);
		
		return parent;
	}
	
	protected static void fillSRArray(Container container, Root root, 
		List<? extends MarkerImplicitTime> markers, 
		int idx, 
		MarkerField field)
	{
		Coding valCoding = field.getCodingValue();
		Coding uniCoding = field.getCodingUnit();
		// Without a unit coding, the three-string overload is used, and it fills in the default
		// unit.
		if (uniCoding == null)
			fillSRArray(container, root, markers, idx, valCoding.schema, valCoding.code, valCoding.meaning);
		else
			fillSRArray(container, root, markers, idx, valCoding.schema, valCoding.code, valCoding.meaning, uniCoding.schema, uniCoding.code, uniCoding.meaning);
	}
	
	protected static void fillSRArray(Container container, Root root, 
		List<? extends MarkerImplicitTime> markers, 
		int idx, 
		Coding valCoding)
	{
		fillSRArray(container, root, markers, idx, valCoding.schema, valCoding.code, valCoding.meaning);
	}
	
	protected static void fillSRArray(Container container, Root root, 
		List<? extends MarkerImplicitTime> markers, 
		int idx, 
		String valSchema, String valCode, String valMeaning)
	{
		// Defaults the unit to UCUM code "1" with an empty meaning.
		fillSRArray(container, root, markers, idx, valSchema, valCode, valMeaning, "UCUM", "1", "");
	}
	
	protected static void fillSRArray(Container container, Root root, 
		List<? extends MarkerImplicitTime> markers, 
		int idx, 
		Coding valCoding, String uniSchema, String uniCode, String uniMeaning)
	{
		fillSRArray(container, root, markers, idx, valCoding.schema, valCoding.code, valCoding.meaning, uniSchema, uniCode, uniMeaning);
	}
	
	protected static void fillSRArray(Container container, Root root, 
		List<? extends MarkerImplicitTime> markers, 
		int idx, 
		Coding valCoding, Coding uniCoding)
	{
		fillSRArray(container, root, markers, idx, valCoding.schema, valCoding.code, valCoding.meaning, uniCoding.schema, uniCoding.code, uniCoding.meaning);
	}
	
	protected static void fillSRArray(Container container, Root root, 
		List<? extends MarkerImplicitTime> markers, 
		int idx, 
		String valSchema, String valCode, String valMeaning, 
		String uniSchema, String uniCode, String uniMeaning)
	{
		// Each marker supplies the value at position idx of its content, in list order. An empty
		// list gives an empty array, and getDouble throws if a position is missing or not numeric.
		double[] values = new double[markers.size()];
		for (int i = 0; i < markers.size(); i++)
		{
			MarkerImplicitTime m = (MarkerImplicitTime)markers.get(i);
			values[i] = m.content.getDouble(idx);
		}
		
		// All values go into one numeric node, so readers must match them back to markers by list
		// order.
		Num number = new Num(root);
			
		number.setConceptName(valSchema, valCode, valMeaning);
		number.setUnit(uniSchema, uniCode, uniMeaning);
		number.setValues(values);
		
		number.setRelationshipType("CONTAINS");

		container.addChild(number);
	}
	
}
