/*
 * Renders a sleep-stage section by filling a bundled SVG template with data from this node and
 * metrics of the document root. The template is read from the classpath as UTF-8, and the result
 * is wrapped in a div. childsToHtml does nothing, so children add no output.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.renderer.sr.layouter.svg.SVGTemplateLayouter;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.InputStream;

public class LytContainerSleepStages extends LytContainer {
	
	public LytContainerSleepStages(){
		super();
	}

	@Override
	public ILayouter getInstance() {
		return new LytContainerSleepStages();
	}
	
	@Override
	protected void contentToHtml(StringBuilder sb){
		InputStream in = getClass().getResourceAsStream("/svgs/templateSleepstagesLine.svg");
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
