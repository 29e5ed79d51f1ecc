/*
 * Standalone driver that renders a template against a DICOM structured report and writes the
 * result as an HTML page. It first registers test layouters in CustomLayouterProvider, standing in
 * for plugin registration. It then loads and parses the template, reads the DICOM file with
 * dcm4che2, and wraps it in a Root tree. After rendering into a builder it writes the output, or
 * an escaped error block, to disk inside a page that links stylesheets.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.renderer.sr.layouter.custom.CustomLayouterProvider;
import com.dalvelia.renderer.sr.layouter.custom.ICustomLayouter;
import com.dalvelia.renderer.sr.layouter.custom.braingait.CustomLayouterTest;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class NewHtmlTemplateTest {

    public static void main(String[] args) {
        // Must run before rendering so that custom-layouter elements can resolve their extension
        // ids or code paths.
        initOSGI(); // simulate OSGI plugin
        StringBuilder sb = new StringBuilder();
        try {
            String fn = "_test01.html";
            String templateSrc = Resources.loadTestTemplate(fn);
            // Paths are normalised to forward slashes before being attached to the template.
            String path = fn.replace('\\', '/');
            RawTemplate template = new RawTemplate(templateSrc, path);
            template.parse();
            
            File dcmFile = new File("C:\\tmp\\gait_report.dcm");
            DicomInputStream din = new DicomInputStream(dcmFile);
            DicomObject dcm = din.readDicomObject();
            // The Root built from the DICOM object is the tree that code paths are resolved
            // against.
            Root root = new Root(dcm);
            
            log(root);
            System.out.println("ROOT");
            System.out.println(root);
            sb = new StringBuilder();
            template.toHtml(root, sb);
        } catch(Exception e) {
            // Whatever was rendered before the failure stays in the builder, and the message
            // follows with < and > escaped so it shows as text.
            e.printStackTrace();
            sb.append("<p style=\"color:red;\"><b>");
            sb.append("Exception<br>");
            String msg = e.toString();
            msg = msg.replace("<", "&lt;");
            msg = msg.replace(">", "&gt;");
            sb.append(msg);
            sb.append("</b></p>");
        }
        try {
            System.out.println(sb.toString());
            // The rendered fragment is wrapped in a minimal HTML page with stylesheet links so the
            // output file can be opened directly.
            String html =  "<html><head><link rel='stylesheet' href='file://D:\\VISUAPPS\\com.dalvelia.web.app.host\\WebContent\\renderer.css'></link>\n"+
                    "<link rel='stylesheet' href='file://D:\\VISUAPPS\\com.dalvelia.renderer.tail.sr\\resources\\report.css'></link>\n"+
                    "<link rel='stylesheet' href='file://D:\\VISUAPPS\\com.dalvelia.renderer.sr\\resources\\templates\\html\\examples\\_example.css'></link>\n"+
                    "</head><body>\n" +
                     sb.toString()+ "\n"+
                    "</body></html>";
            Files.write(new File("C:\\tmp\\_test01.out.html").toPath(), html.getBytes());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries come in key and layouter pairs. The first key is an extension id, and the second is
     * a three-segment backslash code path that CustomLayouterResolver uses when an element has no
     * class name.
     */
    private static final void initOSGI() {
        Object cfg[] = new Object[] {
            "VA^109003", new CustomLayouterTest(),
            "VA^109999\\VA^109001\\VA^109003", new CustomLayouterTest()
        };
        Map<String,ICustomLayouter> layouters = CustomLayouterProvider.getInstance().getLayouters();
        // The counter steps by two per pair, so the array length must be even.
        for(int i=0; i<cfg.length;) {
            String codePathOrId = (String)cfg[i++];
            ICustomLayouter layouter = (ICustomLayouter)cfg[i++];
            layouters.put(codePathOrId, layouter);
        }
    }
    
    protected static final void log(Node node) {
        log(node.getType()+" "+node.getConceptName().getSchema()+":"+node.getConceptName().getCode());
    }
    protected static final void log(Object o) {
        System.out.println(NewHtmlTemplateTest.class.getSimpleName()+": "+o);
    }
}
