/*
 * Keeps one structured report under the key "SR" in an SRBuilder and an SRDocumentSource, and
 * answers events that set, replace, edit, delete or export it. Set and update events give the
 * builder a DICOM base report, edit events give it measured values, and delete events remove
 * values by cid and uid. With live reporting on, the event that first creates the source map asks
 * the GUI to add a report extension, and later events mark the renderer dirty. Access events write
 * the report into the result as HTML, PDF or DICOM bytes.
 */
package com.dalvelia.renderer.sr;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.sr.cfg.SRHandlerCfg;
import com.dalvelia.renderer.sr.formatter.SRCreator;
import com.dalvelia.sr.SRBuilder;
import com.dalvelia.sr.ValueSource;
import com.dalvelia.sr.source.SRDocumentSource;
import com.dalvelia.thirdparty.flyingsaucer.ChainingReplacedElementFactory;
import com.dalvelia.thirdparty.flyingsaucer.PdfFontResolver;
import com.dalvelia.thirdparty.flyingsaucer.SVGReplacedElementFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomOutputStream;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class SRHandler implements IDynamicEventHandler {

	/**
	 * Ids are looked up by name once, at class load; handleEvent picks its branch by comparing
	 * against them.
	 */
	protected static final int eventSetSRSrc = EventManager.getEventId("setSRSrc");
	protected static final int eventUpdateSR = EventManager.getEventId("updateSR");
	protected static final int eventUpdateEl = EventManager.getEventId("updateSREle");
	protected static final int eventDeleteEl = EventManager.getEventId("deleteSREle");
	protected static final int eventAccessSR = EventManager.getEventId("accessSR");
	protected static final int eventAddExtension = EventManager.getEventId("addExtension");
	protected static final int eventRendererDirty = EventManager.getEventId("rendererDirty");
	
	/**
	 * Used to build the destination addresses in createExtension and updateRenderer, so
	 * setSharedInfo has to run before any live-reporting event; the shared map is ignored.
	 */
	protected String chan;
	
	public void setSharedInfo(String chan, Map<String, Object> shared) {
		this.chan = chan;
	}

	/**
	 * Stays null until the first set, update or edit event; that null state is how assureSources
	 * knows the extension has not been requested yet.
	 */
	protected Map<String,SRDocumentSource> sources;
	protected Map<String,SRBuilder> builders = new HashMap<>();
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventSetSRSrc) {
			SRDocumentSource source = (SRDocumentSource)event.getPayload();
			
			// True only on the call that creates the map, so the extension is requested at most
			// once per handler.
			boolean addExt = assureSources();
			
			// Created lazily with the no-argument constructor; an edit event arriving first builds
			// it from a study instead.
			SRBuilder builder = builders.get("SR"); if (builder == null) builders.put("SR", builder=new SRBuilder());
			builder.setBaseReport(source.getSR().getDicomObject());
			// Only the first source is stored; a later setSRSrc only changes the builder's base
			// report.
			SRDocumentSource src = sources.get("SR"); 
			if (src == null) {
				sources.put("SR", src=source);
				src.setSR(builder.getReport());
			}
			// First call (addExt true) adds the extension; every later call just sends
			// rendererDirty.
			if (SRHandlerCfg.getInstance().doLiveReporting()) {
				if (addExt) createExtension(src);
				else updateRenderer();
			}
		}
		else if (event.getEventId() == eventUpdateSR) {
			// Only index 1, the DicomObject, is read from the payload.
			Object[] payload = (Object[]) event.getPayload();
			
			DicomObject dcm = (DicomObject)payload[1];

			boolean addExt = assureSources();

			SRBuilder builder = builders.get("SR"); if (builder == null) builders.put("SR", builder=new SRBuilder());
			builder.setBaseReport(dcm);
			SRDocumentSource source = sources.get("SR"); 
			if (source == null) {
				sources.put("SR", source=new SRDocumentSource());
			}
			source.setSR(builder.getReport());

			if (SRHandlerCfg.getInstance().doLiveReporting()) {
				if (addExt) createExtension(source);
				else updateRenderer();
			}
		}
		
		else if (event.getEventId() == eventUpdateEl) {
			// Each row holds cid, uid, concept, a boxed Double value (the cast unboxes it) and
			// unit; row 0 also carries the instance at index 5, so an empty array fails at the
			// instance lookup.
			Object[][] payloads = (Object[][])event.getPayload();
			
			ValueSource[] markupSources = new ValueSource[payloads.length];
			for (int i=0;i<payloads.length;++i) {
				Object[] payload = payloads[i];

				String cid = (String)payload[0];
				String uid = (String)payload[1];
				String con = (String)payload[2];
				double val = (double)payload[3];
				String unit = (String)payload[4];

				markupSources[i] = new ValueSource(cid, uid, con, val, unit);
			}
			
			IInstance inst = (IInstance)payloads[0][5];
			
			boolean addExt = assureSources();
			
			// A new builder uses the study of the first row's instance and template "TID 2000"; an
			// existing builder keeps whatever it was built with.
			SRBuilder builder = builders.get("SR"); if (builder == null) builders.put("SR", builder=new SRBuilder(inst.getSeries().getStudy(), "TID 2000"));
			builder.setValueSources(markupSources);
			SRDocumentSource source = sources.get("SR"); 
			if (source == null) {
				sources.put("SR", source=new SRDocumentSource());
			}
			source.setSR(builder.getReport());

			if (SRHandlerCfg.getInstance().doLiveReporting()) {
				if (addExt) createExtension(source);
				else updateRenderer();
			}
		}

		else if (event.getEventId() == eventDeleteEl) {
			Object[][] payloads = (Object[][])event.getPayload();

			for (int i=0;i<payloads.length;++i) {
				Object[] payload = payloads[i];
				
				String cid = (String)payload[0];
				String uid = (String)payload[1];
				
				// Before any builder exists, deletes do nothing; this branch never requests the
				// extension, only a renderer refresh.
				SRBuilder builder = builders.get("SR"); 
				if (builder != null)
					builder.delValueSource(cid, uid);
			}
			// The source map is absent if no earlier event has created it.
			SRDocumentSource source = sources != null ? sources.get("SR") : null; 
			if (source != null)
				source.markModified();
			if (SRHandlerCfg.getInstance().doLiveReporting())
				updateRenderer();
		}
		
		else if (event.getEventId() == eventAccessSR) {
			// Without a result, a source map or an "SR" source, the event returns without writing
			// anything.
			if (result == null) return;
			if (sources == null) return;
			SRDocumentSource src = sources.get("SR");
			if (src == null) return;
			String contentType = (String)event.getPayload();
			if ("text/html".equals(contentType)) {
				String html = new SRCreator(src.getSR().getDicomObject(),SRCreator.ContentType.HTML).convert();
				// getBytes() here uses the platform default charset, while "srhandler.res" keeps
				// the String itself.
				result.put("srhandler", html.getBytes());
				result.put("srhandler.res", html);
			}
			else if ("application/pdf".equals(contentType)) {
				try {
					SRCreator srCreator = new SRCreator(src.getSR().getDicomObject(),SRCreator.ContentType.PDF);
					String html = srCreator.convert();
					// The PDF-flavoured HTML is parsed as namespace-aware XML, so SRCreator has to
					// produce well-formed markup for ITextRenderer to lay it out.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					DocumentBuilder builder = factory.newDocumentBuilder();
					
					InputStream stream = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
					Document inputDoc = builder.parse(stream);
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					
					ITextRenderer renderer = new ITextRenderer();
					renderer.getSharedContext().setFontResolver(new PdfFontResolver(renderer.getSharedContext()));
					ChainingReplacedElementFactory chainingReplacedElementFactory = new ChainingReplacedElementFactory();
					// The SVG factory receives the creator's style so replaced elements it draws
					// match the report's styling.
					SVGReplacedElementFactory replaceFactory = new SVGReplacedElementFactory();
					replaceFactory.setStyle(srCreator.getStyle());
					chainingReplacedElementFactory.addReplacedElementFactory(replaceFactory);
					renderer.getSharedContext().setReplacedElementFactory(chainingReplacedElementFactory);
					renderer.setDocument(inputDoc, "");
					renderer.layout();
					renderer.createPDF(output);
					
					byte[] data = output.toByteArray();
					result.put("srhandler", data);
					result.put("srhandler.res", data);
				}
				catch (Throwable th) {
					// On any failure "srhandler" gets the message bytes, or toString() when the
					// message is null, and "srhandler.res" stays unset.
					th.printStackTrace();
					String msg = th.getMessage();
					if (msg == null) result.put("srhandler", th.toString().getBytes());
					else result.put("srhandler", msg.getBytes());
				}
			}
			else if ("application/dicom".equals(contentType)) {
				try {
					DicomObject dcm = src.getSR().getDicomObject();
					
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
		            DicomOutputStream dout = new DicomOutputStream(bout);
		            
		            // writeDicomFile writes a complete DICOM file; its bytes go to "srhandler" and
		            // the DicomObject itself to "srhandler.res".
		            dout.writeDicomFile(dcm);
		            dout.close();
		            
					result.put("srhandler", bout.toByteArray());
					result.put("srhandler.res", dcm);
				}
				catch (Throwable th) {
					th.printStackTrace();
					String msg = th.getMessage();
					if (msg == null) result.put("srhandler", th.toString().getBytes());
					else result.put("srhandler", msg.getBytes());
				}
			}
		}
	}

	/**
	 * Creates the map on first use and reports whether it did so.
	 */
	protected boolean assureSources() {
		if (sources == null) {
			sources = new HashMap<>();
			return true;
		}
		return false;
	}
	
	/**
	 * Sends the GUI handler of this channel an add-extension event whose payload carries both the
	 * report and its source.
	 */
	protected void createExtension(SRDocumentSource source) {
		Map<String,Object> params = new HashMap<>();
		params.put("ext.id", "ex.sr");
		params.put("ext.ui", "ExtStructRep");
		
		params.put("inst", source.getSR());
		params.put("sr.src", source);
		
		IEvent add = EventManager.getInstance().createEvent(eventAddExtension);
		add.setPayload(params);
		add.setDestination(null, "ch."+chan+".gui.handler");
		add.sendAsync();
	}
	
	protected void updateRenderer() {
		IEvent update = EventManager.getInstance().createEvent(eventRendererDirty);
		update.setDestination(null, "ch."+chan+".ds.30000.back");
		update.setDiscardInfo(EventDiscardInfo.Progress);
		update.sendAsync();
	}

	/**
	 * Undo is not supported; the method does nothing.
	 */
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}
	
	/**
	 * One discard control per handler, returned on every call.
	 */
	protected IDiscardControl discard = EventManager.createDiscardControl();
	public IDiscardControl provideAccessControl() {
		return discard;
	}
}
