/*
 * Renders a pattern section by filling a bundled SVG template with values from this node and
 * metrics of the document root. The template is read from the classpath as UTF-8, and the result
 * is wrapped in a div. childsToHtml is empty, so children produce no output of their own.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.renderer.sr.layouter.svg.SVGTemplateLayouter;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.InputStream;

public class LytContainerPatternsSVG extends LytContainer {

	public LytContainerPatternsSVG(){
		super();
	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerPatternsSVG();
	}
	
	@Override
	protected void contentToHtml(StringBuilder sb){
		InputStream in = getClass().getResourceAsStream("/svgs/templatePatternsBar.svg");
		final String svgImage = new String(FileUtils.readFile(in), ChS.UTF8);
		sb.append("<div>");
		sb.append( (new SVGTemplateLayouter( svgImage, node, new Metrics(node.getRoot()) )).getSVG() );
		sb.append("</div>");
	}
	
	@Override
	protected void childsToHtml(StringBuilder sb){
		// ignore childs
	}
	
}
