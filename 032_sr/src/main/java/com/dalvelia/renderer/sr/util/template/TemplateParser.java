/*
 * Splits template text into a ParsedTemplate made of literal HTML runs and placeholder elements
 * written as HTML comments. Each comment body is handed to ElementParser. Scanning resumes after
 * the comment and after any trailing text up to the next quote, apostrophe, '<' or line break.
 */
package com.dalvelia.renderer.sr.util.template;

public class TemplateParser {

	private static final String ElementStartTag = "<!--";
	private static final String ElementEndTag = "-->";

	private ElementParser elementParser = new ElementParser();

	public TemplateParser () {
	}

	public ParsedTemplate parse (String s) throws Exception {
		ParsedTemplate template = new ParsedTemplate();

		// htmlStart marks the first character not yet emitted as HTML, and elementStart is where
		// the next comment search begins.
		int htmlStart = 0;
		int elementStart = 0;
		int elementEnd = 0;

		while (true) {

			elementStart = s.indexOf(ElementStartTag, elementStart);
			if (elementStart == -1) {

				//No more 'elements' - this could be the remaining html
				if (htmlStart < s.length())
					addHtml (template,s,htmlStart,s.length());
				break;
			}

			elementEnd = s.indexOf(ElementEndTag, elementStart);
			// An unclosed comment aborts the whole parse, and no partial template is returned.
			if (elementEnd == -1)
				throw new Exception("missing end tag '"+ElementEndTag+"'");
			elementEnd += ElementEndTag.length();

			//Is there some html before the placeholder that needs handling?
			if (htmlStart < elementStart)
				addHtml (template,s,htmlStart,elementStart);

			elementEnd = addElement (template,s,elementStart,elementEnd);

			//Continue after the element (and any skipped placeholder text)
			elementStart = elementEnd;
			htmlStart = elementEnd;
		}

		return template;
	}

	private void addHtml (ParsedTemplate template, String s, int start, int end)
											throws Exception {

		String seg = s.substring(start, end);

		ParsedTemplateElementHtml e = new ParsedTemplateElementHtml(seg);
		template.add(e);
	}

	private int addElement (ParsedTemplate template, String s, int start, int end)
											throws Exception {

		// Text after the comment up to the next quote, apostrophe, '<', CR or LF is skipped and
		// never emitted. For example, in <!--x-->abc<p> the abc is dropped and scanning resumes at
		// <p>. If no such character follows, nothing is skipped and the rest of the text becomes
		// HTML.
		int absEnd = indexOfEolOrLtOrQuot (s, end);

		// The body excludes both markers, because end already includes the closing marker's
		// length; <!--x--> yields x.
		String seg = s.substring(start+ElementStartTag.length(),
									end-ElementEndTag.length());

		ParsedTemplateElement e = elementParser.parse(seg);
		template.add(e);

		//absEnd is outside the selected segment
		if (absEnd != -1)
			return absEnd;

		//no eol/<>
		return end;
	}

	protected void log(Object o) {
		System.out.println(getClass().getSimpleName()+": "+o);
	}

	private static final int indexOfEolOrLtOrQuot (String s, int ind) {
		int len = s.length();

		for (; ind < len; ind++) {
			char c = s.charAt(ind);
			if (c == '\'' || c == '"' || c == '<' || c == '\r' || c == '\n')
				return ind;
		}
		return -1;
	}
}
