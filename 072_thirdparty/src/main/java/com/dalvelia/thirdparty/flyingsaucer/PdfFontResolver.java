package com.dalvelia.thirdparty.flyingsaucer;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;

/**
 * Font resolver for PDF output of Flying Saucer.
 */
public class PdfFontResolver extends ITextFontResolver {

	public PdfFontResolver(SharedContext sharedContext) {
		super(sharedContext);
	}
}
