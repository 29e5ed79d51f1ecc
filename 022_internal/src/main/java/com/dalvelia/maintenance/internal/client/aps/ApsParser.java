package com.dalvelia.maintenance.internal.client.aps;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.maintenance.internal.util.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the client's ApsInfo from apsinf.xml, one flat element per field.
 */
public class ApsParser extends DefaultHandler {

  protected static final String TagJBoss = "jboss";
  protected static final String TagJava = "java";

  protected static final String TagJavaMem = "mem.java";
  protected static final String TagMetaMem = "mem.meta";

  protected ApsInfo info;
  protected String tag;

  public ApsParser(ClientInfo.AppSrvInfo client) {
    // Reuses an existing ApsInfo so values from other sources survive and only tags present in the
    // file overwrite them.
    if (client.infAps == null)
      client.infAps = new ApsInfo();
    this.info = client.infAps;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // The root element also sets tag, but its name matches no branch below, so text inside it is
    // ignored.
    this.tag = qName;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Whitespace between elements arrives after tag was cleared and is skipped here.
    if (tag == null)
      return;
    String value = new String(ch, start, length);
    // Only the first characters() chunk of an element is used; a value split across chunks would
    // keep just its first part.
    if (tag.equals(TagJava))
      this.info.jv = value;
    else if (tag.equals(TagJBoss))
      this.info.jb = value;
    else if (tag.equals(TagJavaMem))
      this.info.maxJavaMem = Long.parseLong(value);
    else if (tag.equals(TagMetaMem))
      this.info.maxMetaMem = Long.parseLong(value);
    // Clearing the tag stops later whitespace or closing text from overwriting the value just
    // stored.
    tag = null;
  }

  protected static final String ApsInfFile = "apsinf.xml";

  public void readFile(File cFolder) throws Exception {
    File sFile = new File(cFolder + File.separator + ApsInfFile);
    // A missing file is not an error; the info keeps its current values.
    if (!sFile.exists())
      return;      

    Parser.getParser().parse(sFile, this);
  }

  public void writeFile(File cFolder) throws IOException {
    File sFile = new File(cFolder + File.separator + ApsInfFile);
    FileOutputStream fOut = new FileOutputStream(sFile);
    writeFile(fOut);
    fOut.close();
  }

  /**
   * Values are written without XML escaping, and a null version string is written as the text
   * "null".
   */
  public void writeFile(OutputStream fOut) throws IOException {
    StringBuilder buf = new StringBuilder();
    buf.append("<apsinf>\n");
    buf.append("  <java>").append(this.info.jv).append("</java>\n");
    buf.append("  <jboss>").append(this.info.jb).append("</jboss>\n");
    buf.append("  <mem.java>").append(this.info.maxJavaMem).append("</mem.java>\n");
    buf.append("  <mem.meta>").append(this.info.maxMetaMem).append("</mem.meta>\n");
    buf.append("</apsinf>\n");

    // Uses the platform default charset for the bytes.
    fOut.write(buf.toString().getBytes());
  }
}
