/*
 * Prepares SVG markup for rendering: it drops everything before the first "<svg", adds a style
 * that scales the image to the full width, and keeps the result as UTF-8 bytes. Each getSVG call
 * parses those bytes with a new SVGParser and renders the resulting tree against the report node
 * and metrics given to the constructor.
 */
package com.dalvelia.renderer.sr.layouter.svg;

import com.dalvelia.renderer.sr.layouter.svg.tree.SvgElement;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.utils.string.ChS;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SVGTemplateLayouter
{
// ================================================================================================
// Member
// ================================================================================================
  
  SAXParserFactory    spf = SAXParserFactory.newInstance();

  protected String    svgImage;
  protected byte[]    svgTemplate;
  protected Node      node;
  protected Metrics   metrics;
  
// ================================================================================================
// Construction
// ================================================================================================
  
  public SVGTemplateLayouter(String svgImage, Node node, Metrics metrics)
  {
    // If the text has no "<svg", indexOf returns -1 and substring throws, so construction fails.
    int      svgStart = svgImage.indexOf("<svg");
    String   style = " style=\"width: 100%; height: auto;\" ";
    String   cropped = svgImage.substring(svgStart);
    // The style goes just before the first '>'; for example "<svg width='10'>" becomes "<svg
    // width='10' style=...>".
    int      svgInsert = cropped.indexOf ('>');
    this.svgImage = cropped.substring(0, svgInsert) + style + cropped.substring(svgInsert);

    svgTemplate = this.svgImage.getBytes(ChS.UTF8);
    
    this.node    = node;
    this.metrics = metrics;
  } // SVGTemplateLayouter ()

// ================================================================================================
// Access
// ================================================================================================
  
  public String  getSVG()
  {
    try
    {
      ByteArrayInputStream    in = new ByteArrayInputStream (svgTemplate);

      // Do not resolve external entities or DTDs
      spf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      SAXParser               sp = spf.newSAXParser ();
      // A new handler for every parse, because SVGParser keeps its stack and text buffer as
      // fields.
      SVGParser               dh = new SVGParser();

      sp.parse (in, dh);
      
      SvgElement    root    = dh.getSVGTree();
      StringBuilder procBuf = new StringBuilder ();
      // The whole tree is rendered starting from the sentinel root.
      root.apply (procBuf, metrics, node);
      
      return procBuf.toString();
    } // try
    
    catch (Throwable th)
    {
      // Any failure, errors included, returns the throwable's text in place of SVG, so the caller
      // always receives a string.
      th.printStackTrace();
      return th.toString();
    }
  } // getSVG ()

} // class SVGTemplateLayouter
