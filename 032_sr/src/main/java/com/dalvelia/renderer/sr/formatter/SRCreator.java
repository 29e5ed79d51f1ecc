/*
 * Turns a DICOM structured report object into HTML, either a full page, the body markup alone, or
 * markup prepared for PDF. convert builds a node tree from the DICOM object and rewrites
 * continuous containers so their concept modifiers become numbered footnote containers with back
 * references. It then builds a matching tree of layouters, using an HTML template when one exists
 * for a node's concept-name code path and otherwise the layouter from LayouterProvider. Style
 * resource names are gathered from visible layouters afterwards and concatenated by getStyle, so
 * getStyle only reflects a document once convert has run on it. main registers layouters in the
 * shared providers, then converts each listed input file and writes an HTML file.
 */
package com.dalvelia.renderer.sr.formatter;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.LayouterProvider;
import com.dalvelia.renderer.sr.layouter.custom.CustomLayouterProvider;
import com.dalvelia.renderer.sr.layouter.custom.ICustomLayouter;
import com.dalvelia.renderer.sr.layouter.custom.braingait.CustomLayouterTest;
import com.dalvelia.renderer.sr.layouter.custom.braingait.GrfLayouter;
import com.dalvelia.renderer.sr.layouter.custom.braingait.SVGElementLayouter;
import com.dalvelia.renderer.sr.layouter.layouts.Lyt;
import com.dalvelia.renderer.sr.layouter.layouts.LytCode;
import com.dalvelia.renderer.sr.layouter.layouts.LytCodeContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytComposite;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.layouter.layouts.LytDate;
import com.dalvelia.renderer.sr.layouter.layouts.LytDateTime;
import com.dalvelia.renderer.sr.layouter.layouts.LytImage;
import com.dalvelia.renderer.sr.layouter.layouts.LytNum;
import com.dalvelia.renderer.sr.layouter.layouts.LytPName;
import com.dalvelia.renderer.sr.layouter.layouts.LytRoot;
import com.dalvelia.renderer.sr.layouter.layouts.LytScoord;
import com.dalvelia.renderer.sr.layouter.layouts.LytTcoord;
import com.dalvelia.renderer.sr.layouter.layouts.LytTemplate;
import com.dalvelia.renderer.sr.layouter.layouts.LytText;
import com.dalvelia.renderer.sr.layouter.layouts.LytTime;
import com.dalvelia.renderer.sr.layouter.layouts.LytUidref;
import com.dalvelia.renderer.sr.layouter.layouts.LytWaveform;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerAIEEG;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerFrequencyBands;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerNeuro;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerPatterns;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerSeizures;
import com.dalvelia.renderer.sr.layouter.layouts.neuro.LytContainerTemplateTest;
import com.dalvelia.renderer.sr.util.Resources;
import com.dalvelia.renderer.sr.util.template.RawTemplate;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Reference;
import com.dalvelia.sr.tree.Root;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;

public class SRCreator
{
	/**
	 * Injected into HTML output; gotoReference highlights the element whose id matches, scrolls it
	 * into view and clears the background of every other element.
	 */
	private static final String	Script						= "<script>function gotoReference( id ){var elems = document.all;for ( i = 0; i < elems.length; ++i ){var elem = elems[ i ];if ( elem.id === id ){elem.style.background = '#ceffc8';elem.scrollIntoView();}else{elem.style.background = '';}}}</script>";
	private static final String	HeaderHtmlPart1				= "<!DOCTYPE html><html><head>" + Script + "<style id=\"report-style\">";
	private static final String	HeaderHtmlPart2				= "</style>";
	/**
	 * The internal DTD subset declares nbsp, plusmn and several Greek letter entities, so these
	 * named entities still resolve when the markup is parsed as XML for PDF; unlike the HTML
	 * header it carries no script.
	 */
	private static final String	HeaderPdfPart1				= "<!DOCTYPE html[<!ENTITY nbsp \"&#160;\"><!ENTITY plusmn \"&#177;\"><!ENTITY alpha \"&#945;\"><!ENTITY beta \"&#946;\"><!ENTITY delta \"&#948;\"><!ENTITY theta \"&#952;\">]><html><head><style id=\"report-style\">";
	private static final String	HeaderPdfPart2				= "</style>";
	private static final String	BodyStart					= "</head><body>";
	private static final String	BodyEnd						= "</body></html>";
	private DicomObject			dcm;
	private ContentType			contentType;
	/**
	 * Filled during convert; names are kept in first-seen order, which is also the order getStyle
	 * concatenates them.
	 */
	private ArrayList<String>	styleResourceNames	= new ArrayList<String>();

	public static void main(String[] args)
	{
		try
		{

			// -- init LayouterProvider
			Object[] layouterConfig = new Object[] {
					"ROOT","",new LytRoot(),
					"CODE","",new LytCode(),
					"CODECONTAINER","",new LytCodeContainer(),
					"CONTAINER","",new LytContainer(),
					"DATE","",new LytDate(),
					"DATETIME","",new LytDateTime(),
					"TIME","",new LytTime(),
					"NUM","",new LytNum(),
					"PNAME","",new LytPName(),
					"TEXT","",new LytText(),
					"UIDREF","",new LytUidref(),
					"TCOORD","",new LytTcoord(),
					"SCOORD","",new LytScoord(),
					"IMAGE","",new LytImage(),
					"COMPOSITE","",new LytComposite(),
					"WAVEFORM","",new LytWaveform(),
					"CONTAINER","100000",new LytContainerNeuro(),
					"CONTAINER","100000\\111017\\100003",new LytContainerSeizures(),
					"CONTAINER","100000\\111017\\100004",new LytContainerPatterns(),
					"CONTAINER","100000\\111017\\100005",new LytContainerAIEEG(),
					"CONTAINER","100000\\111017\\100006",new LytContainerFrequencyBands(),
					"CONTAINER","109000\\null\\109001",new LytContainerTemplateTest()
			};

			// The config is read as triples of value type, concept code path and layouter, stored
			// in the provider's shared map keyed first by type and then by path; an existing
			// per-type map is extended, not replaced.
			Map<String, Map<String, ILayouter>> layouters = LayouterProvider.getInstance().getLayouters();
			// The index advances inside the body, three steps per entry, so the array length must
			// be a multiple of three.
			for ( int i = 0 ; i < layouterConfig.length ; )
			{
				String type = (String)layouterConfig[ i++ ];
				String path = (String)layouterConfig[ i++ ];
				ILayouter layouter = (ILayouter)layouterConfig[ i++ ];
				Map<String, ILayouter> map = layouters.get( type );
				if ( map == null )
					layouters.put( type, map = new HashMap<String, ILayouter>() );
				map.put( path, layouter );
			}

			// -- init CustomLayouterProvider
			Object[] customLayouterConfig = new Object[] {
				"VA^109003",new CustomLayouterTest(),
				"VA^109999\\VA^109001\\VA^109003",new CustomLayouterTest(),
				"VA^109003",new CustomLayouterTest(),
				"VA^109038",new GrfLayouter(),
				"VA^109033\\VA^109041",new SVGElementLayouter(),
				"VA^109033\\VA^109045",new SVGElementLayouter(),
				"VA^109033\\VA^109034",new SVGElementLayouter(),
				"VA^109033\\VA^109035",new SVGElementLayouter(),
				"VA^109033\\VA^109046",new SVGElementLayouter(),
				"VA^109033\\VA^109036",new SVGElementLayouter()
			};
			// The config is read as pairs of code path or id and layouter; a later put with the
			// same key replaces the earlier one.
			Map<String, ICustomLayouter> customLayouters = CustomLayouterProvider.getInstance().getLayouters();
			for ( int i = 0 ; i < customLayouterConfig.length ; )
			{
				String codePathOrId = (String)customLayouterConfig[ i++ ];
				ICustomLayouter layouter = (ICustomLayouter)customLayouterConfig[ i++ ];
				customLayouters.put( codePathOrId, layouter );
			}

			// ==================================================================
			// -- create & test

			// -- pairs of input file (optionally prefixed with LATEST: or FOLDER:) and output name
			Object[] filesToConvert = new Object[] {
				"D:\\ICT4EPILEPSY\\SR\\RADION_SR_03.dcm", "NeuroRadion03",
			};
			// The array holds input and output name pairs; the index advances twice per iteration.
			for ( int ii = 0 ; ii < filesToConvert.length ; )
			{
				String fnIn = (String)filesToConvert[ ii++ ];
				String fnOut = (String)filesToConvert[ ii++ ];

				if ( fnIn.startsWith( "LATEST:" ) )
				{
					// Both prefixes are seven characters long, so substring(7) leaves only the
					// directory path.
					File dir = new File( fnIn.substring( 7 ) );
					fnIn = getLatestFileName( dir );
				}
				else if ( fnIn.startsWith( "FOLDER:" ) )
				{
					File dir = new File( fnIn.substring( 7 ) );
					fnIn = getSingleFileNameFromFolder( dir );
					// With FOLDER: the output is named after the folder instead of the given name.
					fnOut = dir.getName();
				}

				File f = new File( fnIn );
				System.out.println( "\n\n*** PROCESSING " + f + " ***\n" );
				DicomObject dcm = new DicomInputStream( f ).readDicomObject();
				SRCreator src = new SRCreator( dcm, ContentType.HTML );

				// -- as html
				String html = src.convert();
				// The converted markup is wrapped with the script, two stylesheets read from disk
				// and the styles collected by convert, which must already have run for getStyle to
				// return them.
				html = "<html><head>" + Script + "<style id='renderer-style'>" +
						new String( Files.readAllBytes( new File( "D:\\VISUAPPS\\com.dalvelia.web.app.host\\WebContent\\renderer.css" ).toPath() ) ) + HeaderHtmlPart2 +
						"<style id='report-style'>" +
						new String( Files.readAllBytes( new File( "D:\\VISUAPPS\\com.dalvelia.renderer.sr\\resources\\report.css" ).toPath() ) ) + "\n\n" +
						src.getStyle() + "\n" + HeaderHtmlPart2 + BodyStart + html;
				html = html + BodyEnd;
				Files.write( new File( "C:\\tmp\\sr_" + fnOut + ".html" ).toPath(), html.getBytes() );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Picks the entry with the largest lastModified; on a tie the first one listed wins, and
	 * entries whose time is 0 are never picked.
	 */
	private static final String getLatestFileName( File dir )
	{
		File[] files = dir.listFiles();
		long maxMod = 0;
		File f = null;
		for ( int i = 0 ; i < files.length ; i++ )
			if ( files[ i ].lastModified() > maxMod )
			{
				maxMod = files[ i ].lastModified();
				f = files[ i ];
			}
		return f.getAbsolutePath();
	}

	/**
	 * Returns the first entry, in listFiles order, whose name does not end in .zip (directories
	 * included), or null when every entry is a zip.
	 */
	private static final String getSingleFileNameFromFolder( File dir )
	{
		File[] files = dir.listFiles();
		for ( int i = 0 ; i < files.length ; i++ )
		{
			String fn = files[ i ].getName();
			if ( !fn.endsWith( ".zip" ) )
				return files[ i ].getAbsolutePath();
		}
		return null;
	}

	// ==================================================================
	// ==================================================================
	// ==================================================================

	public SRCreator( DicomObject dcm, ContentType contentType )
	{
		this.dcm = dcm;
		this.contentType = contentType;
	}

	/**
	 * Produces the complete markup for the content type chosen at construction; any Throwable is
	 * caught, the full DICOM dump and stack trace are printed, and a fixed error div is returned
	 * instead.
	 */
	public String convert()
	{
		try
		{
			Root root = new Root( dcm );
			rearrange( root ); // -- move concept modifiers of continuous containers into footnotes

			Lyt lytRoot = (Lyt)convert( null, root );

			// Being added first, the default stylesheet is concatenated before any layouter or
			// template styles, so at equal specificity their rules override it.
			styleResourceNames.add( "/report.css" ); // -- add-in default style
			collectStyleResourceNames( lytRoot );

			StringBuilder buf = new StringBuilder();
			// HTML_BODY_CONTENT emits only the layouter markup, with no head, style or body tags.
			switch ( contentType )
			{
			case HTML_BODY_CONTENT:
				break;
			case HTML:
				buf.append( HeaderHtmlPart1 );
				buf.append( getStyle() );
				buf.append( HeaderHtmlPart2 );
				buf.append( BodyStart );
				break;
			case PDF:
				buf.append( HeaderPdfPart1 );
				buf.append( getStyle() );
				buf.append( HeaderPdfPart2 );
				buf.append( BodyStart );
				break;
			}

			lytRoot.toHtml( buf );

			switch ( contentType )
			{
			case HTML_BODY_CONTENT:
				break;
			case HTML:
				buf.append( BodyEnd );
				break;
			case PDF:
				buf.append( BodyEnd );
				break;
			}

			String content = buf.toString();
			if ( contentType == ContentType.PDF )
				content = toPdfCompatibleHtml( content );

			return content;
		}
		catch ( Throwable th )
		{
			System.out.println( DcmValue.fullDicomObject( dcm ) );
			System.out.println();
			th.printStackTrace();
		}
		return "<div class='r-main'>Error</div>";
	}

	/**
	 * Converts void br tags to the self-closing form and drops closing br tags so the result
	 * parses as XML; for example "a<br>b</br>" becomes "a<br/>b".
	 */
	private String toPdfCompatibleHtml( String s )
	{
		s = s.replace( "<br>", "<br/>" );
		s = s.replace( "</br>", "" );
		return s;
	}

	/**
	 * Walks the layouter tree depth first; an invisible layouter's whole subtree is skipped, so
	 * styles needed only by hidden parts are never loaded. Each name is added once.
	 */
	private void collectStyleResourceNames( ILayouter lyt )
	{
		if ( !lyt.isVisible() )
			return;

		String[] styleResourceNames = lyt.getStyleResourceNames();
		if ( styleResourceNames != null )
			for ( int i = 0 ; i < styleResourceNames.length ; i++ )
				if ( !this.styleResourceNames.contains( styleResourceNames[ i ] ) )
					this.styleResourceNames.add( styleResourceNames[ i ] );

		int nChilds = lyt.getChildCount();
		for ( int i = 0 ; i < nChilds ; i++ )
			collectStyleResourceNames( lyt.getChild( i ) );
	}

	/**
	 * Loads each collected resource in list order and joins them with no separator; any exception
	 * from loading propagates to the caller.
	 */
	public String getStyle() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for ( int i = 0 ; i < styleResourceNames.size() ; i++ )
		{
			String resourceName = styleResourceNames.get( i );
			sb.append( Resources.load( resourceName ) );
		}
		return sb.toString();
	}

	/**
	 * For each direct child of a continuous container, its HAS CONCEPT MOD items are moved into a
	 * new footnote container appended to the container, and the child gets an INFERRED FROM
	 * reference to it. For example, children A (modifier m1) and B (m2, m3) end up as A, B,
	 * Footnote 1 holding m1 and Footnote 2 holding m2 and m3, with A marked [1] and B marked [2].
	 * Recursion then visits every child.
	 */
	private void rearrange( Node node )
	{
		if ( "CONTAINER".equals( node.getType() ) && "CONTINUOUS".equals( node.getContinuity() ) )
		{
			List<Node> childs = node.children();
			// The count is taken before any footnote container is appended, so appended containers
			// are not scanned as children here.
			int nChildsUnmodified = childs.size();
			int modContainerCount = 0;
			for ( int i = 0 ; i < nChildsUnmodified ; i++ )
			{
				Container modContainer = null;
				Node child = childs.get( i );
				List<Node> subChilds = child.children();
				for ( int j = 0 ; j < subChilds.size() ; j++ )
				{
					Node subChild = subChilds.get( j );
					String rt = subChild.getRelationshipType();
					if ( "HAS CONCEPT MOD".equals( rt ) )
					{
						subChilds.remove( j );
						// After removal the next item shifts into index j, so j is stepped back to
						// avoid skipping it.
						j--;
						if ( modContainer == null )
						{
							// The counter is local to this container, so footnote numbers restart
							// at 1 in each continuous container.
							modContainerCount++;
							DicomObject dcm = new BasicDicomObject();
							dcm.putString( Tag.ValueType, VR.CS, "CONTAINER" );
							dcm.putString( Tag.RelationshipType, VR.CS, "CONTAINS" );
							// Marked SEPARATE, so when the recursion below reaches this footnote
							// container it is not rearranged again.
							dcm.putString( Tag.ContinuityOfContent, VR.CS, "SEPARATE" );
							DicomElement conceptNameCodeSeq = dcm.putSequence( Tag.ConceptNameCodeSequence );
							DicomObject conceptName = conceptNameCodeSeq.addDicomObject( new BasicDicomObject() );
							conceptName.putString( Tag.CodeValue, VR.SH, "001" );
							conceptName.putString( Tag.CodingSchemeDesignator, VR.SH, "VA" );
							conceptName.putString( Tag.CodeMeaning, VR.LO, "Footnote " + modContainerCount );
							// The empty content sequence is created now so the lookup that follows
							// can append the moved items to it.
							dcm.putSequence( Tag.ContentSequence );

							modContainer = new Container( dcm, subChild.getRoot() );
						}

						DicomElement modContentSeq = modContainer.getDcm().get( Tag.ContentSequence );
						// The modifier's own DICOM object is appended, after its node has already
						// been removed from the child's list.
						modContentSeq.addDicomObject( subChild.getDcm() );
					}
				}

				if ( modContainer != null )
				{
					node.addChild( modContainer );

					// -- create a reference
					int[] inds = new int[ modContainer.getDepth() + 1 ];
					inds[ 0 ] = 1;
					Node c = modContainer;
					int ii = inds.length - 1;
					Node p = node;
					while ( p != null )
					{
						int ind = p.children().indexOf( c );
						inds[ ii-- ] = ind + 1;
						c = p;
						p = p.getParent();
					}

					DicomObject refDcm = new BasicDicomObject();
					refDcm.putString( Tag.RelationshipType, VR.CS, "INFERRED FROM" );
					refDcm.putInts( Tag.ReferencedContentItemIdentifier, VR.UL, inds );

					Reference ref = new Reference( refDcm, child.getRoot() );
					// The reference is shown as the footnote number in superscript, such as [2].
					ref.setText( "<sup>[" + modContainerCount + "]</sup>" );
					ref.setRefType( Reference.ReferenceType.FootNode );
					child.addChild( ref );
				}

			}

		}

		List<Node> childs = node.children();
		for ( int i = 0 ; i < childs.size() ; i++ )
		{
			Node child = childs.get( i );
			rearrange( child );
		}
	}

	/**
	 * Builds the layouter for a node and, recursively, for its children. A Reference gets no
	 * layouter of its own; it is attached to the parent layouter and null is returned. A template
	 * for the concept-name code path takes priority over LayouterProvider, and a node with neither
	 * throws. Children are converted and added before this layouter is itself added to its parent.
	 */
	private ILayouter convert( ILayouter parent, Node node ) throws Throwable
	{
		ILayouter lyt;

		if ( node instanceof Reference )
		{
			parent.addReference( (Reference)node );
			return null;
		}

		lyt = null;

		// -- check for template
		RawTemplate template = SRCreatorTemplatesHtml.getInstance().getTemplate( node.getConceptNameSchemaAndCodePath() );
		if ( template != null )
		{
			lyt = new LytTemplate( template );
			// Template styles come from every prefix of the code path, from the root level down to
			// the node's own path.
			String[] styleResourceNames = SRCreatorTemplatesCss.getInstance().getTemplates( node.getConceptNameSchemaAndCodePath() );
			lyt.setStyleResourceNames( styleResourceNames );
		}
		else
			lyt = LayouterProvider.getInstance().getLayouter( node );

		if ( lyt == null )
			throw new Exception( "No ILayouter for node type: " + node.getType() + " node class: " + node.getClass().getSimpleName() );
		// init runs before any child is converted and added to this layouter.
		lyt.init( node, contentType );

		if ( node.getChildrenSize() > 0 )
		{
			Iterator<Node> itrNode = node.getChildren();
			while ( itrNode.hasNext() )
			{
				Node child = itrNode.next();
				convert( lyt, child );
			}
		}

		if ( parent != null )
			parent.add( lyt );

		return lyt;
	}

	/**
	 * Builds a Template from the TemplateIdentifier string of the element's nested DICOM object.
	 */
	protected Template resolve( DicomElement ele )
	{
		DicomObject dcm = ele.getDicomObject();
		String templateIdentifier = dcm.getString( Tag.TemplateIdentifier );
		return new Template( templateIdentifier );
	}

	// ==================================================================
	// ==================================================================
	// ==================================================================

	public enum ContentType
	{
		/**
		 * HTML is a full document with the script; HTML_BODY_CONTENT is the layouter markup only;
		 * PDF is a full document with the entity DTD and br tags rewritten.
		 */
		HTML,
		HTML_BODY_CONTENT,
		PDF;
	}

}
