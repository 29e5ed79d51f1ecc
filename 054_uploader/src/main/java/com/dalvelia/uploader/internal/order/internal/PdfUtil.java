/*
 * Turns an ODF text template into PDF. The archive is unzipped, its content.xml has its $va$ keys
 * filled through PdfReplacer, the images used are added, and the archive is zipped again and
 * converted with odfdom. The four-argument form puts the first page of a cover PDF ahead of the
 * first page of the generated PDF.
 */
package com.dalvelia.uploader.internal.order.internal;

import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.stream.FlexByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.odftoolkit.odfdom.converter.pdf.PdfConverter;
import org.odftoolkit.odfdom.converter.pdf.PdfOptions;
import org.odftoolkit.odfdom.doc.OdfTextDocument;

public class PdfUtil {

    public static void createPdf(InputStream cover, InputStream in, OutputStream out, PdfReplacer repl) throws Exception {
        PDDocument allDoc = new PDDocument();
        PDDocument coverDoc = PDDocument.load(cover);
        // Only page 0 of each source is used; the source documents are closed after allDoc is
        // saved because the added pages still read from them.
        allDoc.addPage(coverDoc.getPage(0));

        FlexByteArrayOutputStream buf = new FlexByteArrayOutputStream();
        createPdf(in, buf, repl);
        PDDocument stickerDoc = PDDocument.load(new ByteArrayInputStream(buf.getBytes()));
        allDoc.addPage(stickerDoc.getPage(0));

        allDoc.save(out);
        coverDoc.close();
        stickerDoc.close();
        allDoc.close();
    }

    public static void createPdf(InputStream in, OutputStream out, PdfReplacer repl) throws Exception {
        InputStream rIn = replacePdf(in, repl);
        createPdf(rIn, out);
    }

    /**
     * Conversion errors are rethrown as an unchecked exception.
     */
    public static void createPdf(InputStream in, OutputStream out) {
        try {
            OdfTextDocument document = OdfTextDocument.loadDocument(in);
            // PDF fonts are written with the windows-1250 encoding.
            PdfOptions options = PdfOptions.create().fontEncoding("windows-1250");
            PdfConverter.getInstance().convert(document, out, options);
        } catch (Throwable th) {
            throw new RuntimeException(th);
        }
    }

    public static InputStream replacePdf(InputStream in, PdfReplacer repl) throws Exception {
        Map<String, byte[]> content = new HashMap<String, byte[]>();
        // Fills content with one byte array per archive entry path.
        FileUtils.unzip(in, content);

        byte[] cont = content.get("content.xml");
        cont = replace(cont, repl);
        content.put("content.xml", cont);

        // Must come after replace, since only the img calls made there record which images to add.
        repl.putUsedResources(content);

        FlexByteArrayOutputStream out = new FlexByteArrayOutputStream();
        FileUtils.zip(content, out);
        return new ByteArrayInputStream(out.getBytes());
    }

    /**
     * Splitting on the $va$ marker gives literals at even indexes and keys at odd indexes, so a
     * balanced template yields an odd count. For "A$va$name$va$B" the parts are ["A","name","B"]
     * and the result is "A" + get("name") + "B". An even count means an unmatched marker and
     * throws.
     */
    public static byte[] replace(byte[] content, PdfReplacer repl) {
        String cont = new String(content, StandardCharsets.UTF_8);
        StringBuffer buff = new StringBuffer();
        String[] toks = cont.split("\\$va\\$");
        if (toks.length % 2 != 1) {
            throw new RuntimeException("Error int template file");
        }
        boolean varSpan = false;
        for (int i = 0; i < toks.length; i++) {
            if (!varSpan) {
                buff.append(toks[i]);
            } else {
                buff.append(repl.get(toks[i]));
                // With an odd count, i+1 exists for every key, and the literal after a key can
                // have its picture reference rewritten before it is appended.
                toks[i+1] = repl.img(toks[i], toks[i+1]);
            }
            varSpan = !varSpan;
        }
        return buff.toString().getBytes(StandardCharsets.UTF_8);
    }
}
