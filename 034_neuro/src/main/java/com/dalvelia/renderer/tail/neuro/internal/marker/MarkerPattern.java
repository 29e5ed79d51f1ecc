/*
 * Stores a pattern marker with explicit time as JSON with short keys, and writes it to or reads it
 * from an SR container. The JSON constructor renames the incoming long keys to t, l, f and a. The
 * SR constructor rebuilds the same keys from child nodes it finds by concept code. fillSR emits
 * one child per key under the container built by the superclass. One-letter location values map to
 * the coded anatomic entries in both directions, and type numbers are indexes into Types.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import org.json.JSONObject;

public class MarkerPattern extends MarkerExplicitTime
{
	
	public static final Coding CodingContainer = new Coding("VA", "100004", "Patterns");
	public static final Coding ConceptName = new Coding("VA", "100400", "Pattern");
	
	/**
	 * The position in this array is the stored type number t, so reordering entries changes the
	 * meaning of saved markers.
	 */
	public static final Coding Types[] = new Coding[]
	{
		new Coding("VA", "100420", "PD"), 
		new Coding("VA", "100421", "RDA"),
		new Coding("VA", "100422", "RDA Plus S"),
		new Coding("VA", "100423", "RTA"),
		new Coding("VA", "100424", "RAA")
	};

	private static final MarkerField FieldFrequency = new MarkerField(
		"SRT", 
		"R-407E7", 
		"Frequency", 
		"UCUM", 
		"Hz", 
		"Hz");
	
	private static final MarkerField FieldAmplitude = new MarkerField(
		"DCM", 
		"109013", 
		"Voltage Measurement", 
		"UCUM", 
		"1", 
		"no unit");
	
	private static final MarkerField FieldLocation = new MarkerField(
		"DCM", 
		"111048", 
		"Quadrant location");
	
	/**
	 * Each entry's trailing comment gives the one-letter value stored under l. The same mapping is
	 * repeated in the SR constructor and in fillSR, and all three must stay in step.
	 */
	public static final Coding Locations[] = new Coding[]
	{
		new Coding("SRT", "G-A101", "Left"), // l
		new Coding("SRT", "G-A100", "Right"), // r
		new Coding("SRT", "R-10202", "Frontal"), // f
		new Coding("SRT", "G-A10A", "Midline"), // m
		new Coding("SRT", "T-A2400", "Occipital lobe"), // o
		new Coding("SRT", "T-D1100", "Head") // g
	};
	
	public MarkerPattern(int id, JSONObject content)
	{
		super(createId('2', id), content);
		
		content.put("t", content.getInt("Type")); // store as local coded
		// Only the first character of the location text is kept, so e.g. "right" becomes "r"; an
		// empty string makes substring throw.
		content.put("l", content.getString("Localisation").substring(0, 1));
		content.put("f", content.getDouble("Frequency"));
		content.put("a", content.getDouble("Amplitude"));

		// Removing the originals leaves only the short keys that fillSR reads.
		content.remove("Type");
		content.remove("Localisation");
		content.remove("Frequency");
		content.remove("Amplitude");
	}
	
	// read from SR constructor
	public MarkerPattern(int id, Container node)
	{
		super(createId('2', id), node);
		addIdToContent();
		
		// Each child is found by its concept code, which matches the code fillSR writes for that
		// field.
		Code type = (Code)node.getChild(FieldType.getCodingValue().code);
		String typeCode = type.getCode();
		content.put("t", indexOf(Types, typeCode));
		
		Num frq = (Num)node.getChild(FieldFrequency.getCodingValue().code);		
		content.put("f", frq.getValue());
		
		Num amp = (Num)node.getChild(FieldAmplitude.getCodingValue().code);		
		content.put("a", amp.getValue());
		
		Code loc = (Code)node.getChild(FieldLocation.getCodingValue().code);
		String l = loc.getCode();
		// Maps the coded location back to its letter; an unrecognised code leaves l absent.
		if ("G-A101".equals(l))
			content.put("l", "l");
		else if ("G-A100".equals(l))
			content.put("l", "r");
		else if ("R-10202".equals(l))
			content.put("l", "f");
		else if ("G-A10A".equals(l))
			content.put("l", "m");
		else if ("T-A2400".equals(l))
			content.put("l", "o");
		else if ("T-D1100".equals(l))
			content.put("l", "g");
	}

	@Override
	public Node fillSR(Root root, Container parent)
	{
		// The container comes from the superclass, and only its concept name is replaced here.
		Node container = super.fillSR(root, parent);
		container.setConceptName(ConceptName);

		// type
		int t = content.getInt("t");
		Code type = new Code(root);
		type.setConceptName(FieldType.getCodingValue());
		// t indexes Types directly, so a value outside 0 to 4 throws.
		type.setCode(Types[t]);
		type.setRelationshipType("CONTAINS");
		container.addChild(type);
		
		// frequency
		Num frq = new Num(root);
		frq.setConceptName(FieldFrequency.getCodingValue());
		frq.setUnit(FieldFrequency.getCodingUnit());
		frq.setValue(content.getDouble("f"));
		frq.setRelationshipType("CONTAINS");
		container.addChild(frq);
		
		// amplitude
		Num amp = new Num(root);
		amp.setConceptName(FieldAmplitude.getCodingValue());
		amp.setUnit(FieldAmplitude.getCodingUnit());
		amp.setValue(content.getDouble("a"));
		amp.setRelationshipType("CONTAINS");
		container.addChild(amp);
		
		// localisation
		Code loc = new Code(root);
		loc.setConceptName(FieldLocation.getCodingValue());
		String l = content.getString("l");
		// An unknown letter leaves the location node without a code.
		switch(l)
		{
		case "l":
			loc.setCode("SRT", "G-A101", "Left");
			break;
		case "r":
			loc.setCode("SRT", "G-A100", "Right");
			break;
		case "f":
			loc.setCode("SRT", "R-10202", "Frontal");
			break;
		case "m":
			loc.setCode("SRT", "G-A10A", "Midline");
			break;
		case "o":
			loc.setCode("SRT", "T-A2400", "Occipital lobe");
			break;
		case "g":
			loc.setCode("SRT", "T-D1100", "Head");
			break;
		}
		loc.setRelationshipType("CONTAINS");
		container.addChild(loc);
		
		return container;
	}
	
}
