package com.dalvelia.thirdparty.flyingsaucer;

import com.dalvelia.thirdparty.svg.batik.BufferedImageTranscoder;

import java.awt.image.BufferedImage;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.FSImage;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.ReplacedElementFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextImageElement;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.simple.extend.FormSubmissionListener;

import com.lowagie.text.Image;

/**
 * Renders inline svg elements of the document (with Batik) into images of the PDF. The style
 * sheet set with setStyle is put into each SVG, so its classes are styled as in the HTML view.
 */
public class SVGReplacedElementFactory implements ReplacedElementFactory {

	protected static final String SvgNS = "http://www.w3.org/2000/svg";

	protected String style;

	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Null for any element but svg, and when the SVG can not be rendered.
	 */
	@Override
	public ReplacedElement createReplacedElement(LayoutContext c, BlockBox box, UserAgentCallback uac, int cssWidth, int cssHeight) {
		Element el = box.getElement();
		if (el == null || !"svg".equals(el.getLocalName() != null ? el.getLocalName() : el.getNodeName())) {
			return null;
		}
		try {
			Document svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = (Element) svg.importNode(el, true);
			svg.appendChild(root);
			if (style != null) {
				Element st = svg.createElementNS(SvgNS, "style");
				st.setAttribute("type", "text/css");
				st.appendChild(svg.createCDATASection(style));
				root.insertBefore(st, root.getFirstChild());
			}

			// Given sizes are in dots; rendering at twice their pixels keeps the print sharp.
			float dotsPerPixel = c.getSharedContext().getDotsPerPixel();
			BufferedImageTranscoder t = new BufferedImageTranscoder(null);
			if (cssWidth > 0) {
				t.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, 2f * cssWidth / dotsPerPixel);
			}
			if (cssHeight > 0) {
				t.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, 2f * cssHeight / dotsPerPixel);
			}
			t.transcode(new TranscoderInput(svg), null);
			BufferedImage img = t.getBufferedImage();

			FSImage fsImage = new ITextFSImage(Image.getInstance(img, null));
			if (cssWidth > 0 || cssHeight > 0) {
				fsImage.scale(cssWidth, cssHeight);
			} else {
				fsImage.scale((int) (img.getWidth() * dotsPerPixel), (int) (img.getHeight() * dotsPerPixel));
			}
			return new ITextImageElement(fsImage);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public void remove(Element e) {
	}

	@Override
	public void setFormSubmissionListener(FormSubmissionListener listener) {
	}
}
