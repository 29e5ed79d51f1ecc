package com.dalvelia.renderer.sr.util;

import java.io.File;
import java.nio.file.Files;

/**
 * Utility for setting html template values and styles.
 * Assumes template is correctly formatted (not very thorough error checking).<br>
 * <ul>
 * <li>value tag: &lt;!--name--&gt;, replaced together with the text up to the next EOL or '&lt;'</li>
 * <li>style tag: /&#42;name&#42;/</li>
 * </ul>
 * <ul>
 * <li>array start tag: &lt;!--name[--&gt;, with the outer array indices inserted before --&gt;</li>
 * <li>array end tag: &lt;!--name]--&gt;, with the outer array indices inserted before --&gt;</li>
 * <li>value and style tags within an array get the array index appended, e.g. &lt;!--name[i][j]--&gt;</li>
 * </ul>
 */
public class HtmlTemplate
{
	/////////////
	// Members //
	/////////////
	
	private String template;
	
	//////////////////
	// Construction //
	//////////////////
	
	/**
	 * Constructor from a template file.
	 */
	public HtmlTemplate(File file) throws Exception
	{
		template = new String(Files.readAllBytes(file.toPath()));
	}
	
	/**
	 * Constructor from a template string.
	 */
	public HtmlTemplate(String template)
	{
		this.template = template;
	}
	
	///////////////
	// Interface //
	///////////////
	
	/**
	 * Gets the resulting html.
	 */
	public String toHtml()
	{
		return template;
	}
	
	/**
	 * Sets a single placeholder value.
	 */
	public void setValue(String valName, String val) throws Exception
	{
		// The tag is the name wrapped in an html comment, e.g. "Title" gives "<!--Title-->"; every
		// occurrence is replaced.
		String startTag = toValueTag(valName);
		int startInd = 0;
		int endInd = 0;
		
		while((startInd = template.indexOf(startTag, startInd)) != -1)
		{
			endInd = startInd+startTag.length();
			// The replaced span runs from the tag up to, but not including, the next '<', CR or
			// LF, so any previous value after the tag is overwritten too.
			endInd = indexOfEolOrLt(template, endInd);
			if(endInd == -1) throw new Exception("missing EOL or '<' after "+startTag);
			template = replace(template, startInd, endInd, val);
			// Resumes after the inserted value so a value that itself contains the tag is not
			// replaced again.
			startInd += val.length();
		}
		
		// endInd stays 0 only when no occurrence was found, so an absent tag is reported as an
		// error.
		if(endInd == 0) throw new Exception("value not found: "+startTag);
	}
	
	/**
	 * Sets a single style value.
	 */
	public void setStyle(String styleName, String val) throws Exception
	{
		String tag = toStyleTag(styleName);
		int startInd = 0;
		int endInd = 0;
		
		while((startInd = template.indexOf(tag, startInd)) != -1)
		{
			endInd = startInd+tag.length();
			template = replace(template, startInd, endInd, val);
			startInd += val.length();
		}
		
		if(endInd == 0) throw new Exception("style not found: "+tag);
	}
	
	/**
	 * Sets the array length by repeating the array template section.
	 */
	public void setArrayLength(String arrayName, int len) throws Exception
	{
		setArrayLength(arrayName, len, null);
	}
	
	/**
	 * Sets the array length of an array that is within another array context,
	 * by repeating the array template section.
	 */
	public void setArrayLength(String arrayName, int len, int... outerArrayIndices) throws Exception
	{
		// With outer indices {2} the tags become "<!--name[[2]-->" and "<!--name][2]-->", matching
		// the indices that an enclosing array appended.
		String startTag = toArrayStartTag(arrayName, outerArrayIndices);
		String endTag = toArrayEndTag(arrayName, outerArrayIndices);
		int arrayStartInd = 0;
		int arrayEndInd = 0;
		
		while((arrayStartInd = template.indexOf(startTag, arrayStartInd)) != -1)
		{
			// The end tag is searched from the start tag on, so an array section must not contain
			// another array of the same name.
			arrayEndInd = template.indexOf(endTag, arrayStartInd);
			if(arrayEndInd == -1) throw new Exception("missing array end: "+endTag);
			
			String arrayTemplate = template.substring(arrayStartInd+startTag.length(), arrayEndInd);
			StringBuilder replacement = new StringBuilder();
			
			for(int i = 0; i < len; i++)
			{
				String arrayEntry = arrayTemplate;
				int valueEndInd = 0;
				
				while(true)
				{
					// Every html comment in the section gets the entry index appended, including
					// nested array tags, e.g. "<!--Inner[-->" in entry 1 becomes
					// "<!--Inner[[1]-->".
					int valueStartInd = arrayEntry.indexOf("<!--", valueEndInd);
					if(valueStartInd == -1) break;
					
					valueEndInd = arrayEntry.indexOf("-->", valueStartInd);
					if(valueEndInd == -1) break;
					
					String valueReplacement = arrayEntry.substring(valueStartInd+4, valueEndInd);
					valueReplacement = "<!--"+valueReplacement+"["+i+"]"+"-->";
					arrayEntry = arrayEntry.substring(0, valueStartInd)+valueReplacement+arrayEntry.substring(valueEndInd+3);
					// This value is never read; the scan resumes from valueEndInd, which points
					// into the rewritten text near the end of the new tag.
					valueStartInd += valueReplacement.length();
				}
				
				int styleEndInd = 0;
				
				while(true)
				{
					int styleStartInd = arrayEntry.indexOf("/*", styleEndInd);
					if(styleStartInd == -1) break;
					
					styleEndInd = arrayEntry.indexOf("*/", styleStartInd);
					if(styleEndInd == -1) break;
					
					String styleReplacement = arrayEntry.substring(styleStartInd+2, styleEndInd);
					styleReplacement = "/*"+styleReplacement+"["+i+"]"+"*/";
					arrayEntry = arrayEntry.substring(0, styleStartInd)+styleReplacement+arrayEntry.substring(styleEndInd+2);
					styleStartInd += styleReplacement.length();
				}
				
				replacement.append(arrayEntry);
				// Entries are joined with newlines so each value's EOL terminator stays intact; a
				// length of 0 removes the section including both tags.
				if(i < len-1) replacement.append('\n');
			}
			
			template = template.substring(0, arrayStartInd)+replacement.toString()+template.substring(arrayEndInd+endTag.length());
			arrayStartInd += replacement.length();
		}
		
		// arrayEndInd stays 0 only when no start tag was found.
		if(arrayEndInd == 0) throw new Exception("array not found: "+startTag);
	}
	
	/**
	 * Sets a single value within an array context.
	 * <p>
	 * The indices are the indices of the arrays and sub-arrays.
	 */
	public void setArrayValue(String valName, String val, int... arrayIndices) throws Exception
	{
		// Index-less names would address top-level tags, so at least one index is required here.
		if(arrayIndices == null || arrayIndices.length == 0) throw new IllegalArgumentException("at least one array index is required");
		// Indices {1, 4} turn "Left" into "Left[1][4]", giving the tag "<!--Left[1][4]-->".
		valName = toArrayValueName(valName, arrayIndices);
		setValue(valName, val);
	}

	/**
	 * Sets a single style within an array context.
	 * <p>
	 * The indices are the indices of the arrays and sub-arrays.
	 */
	public void setArrayStyle(String styleName, String style, int... arrayIndices) throws Exception
	{
		if(arrayIndices == null || arrayIndices.length == 0) throw new IllegalArgumentException("at least one array index is required");
		styleName = toArrayStyleName(styleName, arrayIndices);
		setStyle(styleName, style);
	}
	
	/////////////
	// Private //
	/////////////
	
	private static final String replace(String template, int startInd, int endInd, String replacement)
	{
		return template.substring(0, startInd)+replacement+template.substring(endInd);
	}
	
	private static final int indexOfEolOrLt(String template, int ind)
	{
		final int len = template.length();
		
		while(ind < len)
		{
			char c = template.charAt(ind);
			// CR is included so templates with CRLF line ends end values before the CR.
			if(c == '<' || c == '\r' || c == '\n') return ind;
			ind++;
		}
		
		return -1;
	}
	
	private static final String toValueTag(String name)
	{
		return "<!--"+name+"-->";
	}
	
	private static final String toStyleTag(String name)
	{
		return "/*"+name+"*/";
	}
	
	private static final String toArrayStyleName(String name, int... arrayIndices)
	{
		String s = "";
		
		for(int i = 0; arrayIndices != null && i < arrayIndices.length; i++)
		{
			s += "["+arrayIndices[i]+"]";
		}
		
		return name+s;
	}
	
	private static final String toArrayStartTag(String name, int... outerArrayIndices)
	{
		String s = "";
		
		for(int i = 0; outerArrayIndices != null && i < outerArrayIndices.length; i++)
		{
			s += "["+outerArrayIndices[i]+"]";
		}
		
		return "<!--"+name+"["+s+"-->";
	}
	
	private static final String toArrayEndTag(String name, int... outerArrayIndices)
	{
		String s = "";
		
		for(int i = 0; outerArrayIndices != null && i < outerArrayIndices.length; i++)
		{
			s += "["+outerArrayIndices[i]+"]";
		}
		
		return "<!--"+name+"]"+s+"-->";
	}
	
	private static final String toArrayValueName(String name, int... arrayIndices)
	{
		String s = "";
		
		for(int i = 0; arrayIndices != null && i < arrayIndices.length; i++)
		{
			s += "["+arrayIndices[i]+"]";
		}
		
		return name+s;
	}
}
