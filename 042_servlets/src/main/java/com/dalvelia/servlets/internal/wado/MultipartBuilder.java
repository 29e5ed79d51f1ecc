/*
 * Assembles a multipart body in memory. Callers add parts and set their headers and content; build
 * then writes the preamble, each part between boundary lines, the closing boundary and the
 * epilogue into one byte buffer. That buffer is read back through toByteArray or toString. Parts
 * are written in the order addPart was called.
 */
package com.dalvelia.servlets.internal.wado;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class MultipartBuilder {

    private static final String CRLF = "\r\n";
    private static final String BOUNDARY = "****BOUNDARY_YRADNUOB****";

    private String boundary = BOUNDARY;
    private String preamble;
    private String epilogue;

    private ArrayList<Part> parts = new ArrayList<Part>();
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public String getBoundary() {
        return boundary;
    }

    public void setBoundary(String boundary) {
        this.boundary = boundary;
    }

    public String getPreamble() {
        return preamble;
    }

    /**
     * The eol is appended to the stored text, and build adds a further CRLF after it, so the
     * preamble ends with eol followed by CRLF.
     */
    public void setPreamble(String preamble, String eol) {
        this.preamble = preamble + eol;
    }

    public String getEpilogue() {
        return epilogue;
    }

    public void setEpilogue(String epilogue) {
        this.epilogue = epilogue;
    }

    public Part addPart() {
        Part part = new Part();
        parts.add(part);
        return part;
    }

    /**
     * Each call appends to the same buffer without clearing it, so a second call writes the whole
     * body again after the first.
     */
    public void build() {

        if (preamble != null) {
            append(preamble);
            append(CRLF);
        }

        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);

            // Part layout: --boundary CRLF, then the header lines each ending in CRLF, a blank
            // CRLF, the content, and a final CRLF. Example with boundary b and one header: --b
            // CRLF Content-Type: text/plain CRLF CRLF body CRLF.
            append("--");
            append(boundary);
            append(CRLF);

            // Header
            for (int j = 0; j < part.getHeaderCount(); j++) {
                append(part.getHeader(j));
            }
            append(CRLF);

            // Content
            if (part.getContent() != null) {
                append(part.getContent());
            }

            // Write CRLF
            append(CRLF);
        }

        // Write closing boundary
        append("--");
        // The closing delimiter is --boundary-- followed by CRLF; the epilogue follows with no
        // line end added.
        append(boundary);
        append("--");
        append(CRLF);

        if (epilogue != null) {
            append(epilogue);
        }

        return;
    }

    private void append(String s) {
        // Uses the platform default charset, as do the one-argument String overload of setContent
        // and toString.
        append(s.getBytes());
    }

    private void append(byte[] b) {

        try {
            // ByteArrayOutputStream.write is declared to throw IOException; any failure is only
            // printed and the build goes on.
            out.write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return new String(out.toByteArray());
    }

    public static class Part {

        private ArrayList<String> headers = new ArrayList<String>();
        private byte[] content;

        public int getHeaderCount() {
            return headers.size();
        }

        public String getHeader(int index) {
            return headers.get(index);
        }

        public void addHeader(String key, String val) {
            // Each stored header already ends in CRLF, so build writes them back to back.
            headers.add(key + ": " + val + CRLF);
        }

        public byte[] getContent() {
            return content;
        }

        public void setContent(byte[] content) {
            this.content = content;
        }

        public void setContent(String content) {
            setContent(content.getBytes());
        }

        public void setContent(String content, Charset charset) {
            setContent(content.getBytes(charset));
        }

    }

}
