// Stand-in for the dcm4che2 class org.dcm4che2.data.DicomObjectToStringParam, written for this
// project: the limits of DicomObject.toStringBuffer.
package org.dcm4che2.data;

public class DicomObjectToStringParam {

	static final DicomObjectToStringParam DEFAULT = new DicomObjectToStringParam(true, 64, 10, 100,
			100, "", System.lineSeparator());

	final boolean name;
	final int valueLength;
	final int numItems;
	final int lineLength;
	final int numLines;
	final String indent;
	final String lineSeparator;

	/**
	 * @param name whether lines end with the attribute's keyword
	 * @param valueLength characters of a value shown
	 * @param numItems items of a sequence shown
	 * @param lineLength characters of a line
	 * @param numLines lines in all
	 * @param indent text before each line
	 * @param lineSeparator text after each line
	 */
	public DicomObjectToStringParam(boolean name, int valueLength, int numItems, int lineLength,
			int numLines, String indent, String lineSeparator) {
		this.name = name;
		this.valueLength = valueLength;
		this.numItems = numItems;
		this.lineLength = lineLength;
		this.numLines = numLines;
		this.indent = indent;
		this.lineSeparator = lineSeparator;
	}
}
