/*
 * Reads an order's XML file into an Order through SAX callbacks and writes an Order back in the
 * same layout. Each element's text is collected between startElement and endElement and, if
 * non-empty, assigned to the Order field matching the element name; unknown elements and
 * containers such as codes and order change nothing. writeFile emits one element per field, with
 * dates as epoch milliseconds and the codes nested inside a codes element.
 */
package com.dalvelia.uploader.internal.order;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrderFileParser
extends DefaultHandler
{

	protected static final String TagDate = "creation" ;
	protected static final String TagType = "offer" ;
	protected static final String TagMeth = "paymethod" ;
	protected static final String TagInfo = "payinfo" ;
	protected static final String TagPack = "package" ;
	protected static final String TagUsed = "usedup" ;
	protected static final String TagCods = "codes" ;
	protected static final String TagCode = "code" ;
	protected static final String TagPers = "personalization" ;
	protected static final String TagAudi = "audience" ;
	protected static final String TagPrnt = "printdate" ;
	
	/**
	 * Start and end tags are only used by writeFile; parsing matches the bare names.
	 */
	protected static final String TagStartDate = "<"+TagDate+">" ;
	protected static final String TagStartType = "<"+TagType+">" ;
	protected static final String TagStartMeth = "<"+TagMeth+">" ;
	protected static final String TagStartInfo = "<"+TagInfo+">" ;
	protected static final String TagStartPack = "<"+TagPack+">" ;
	protected static final String TagStartUsed = "<"+TagUsed+">" ;
	protected static final String TagStartCods = "<"+TagCods+">" ;
	protected static final String TagStartCode = "<"+TagCode+">" ;
	protected static final String TagStartPers = "<"+TagPers+">" ;
	protected static final String TagStartAudi = "<"+TagAudi+">" ;
	protected static final String TagStartPrnt = "<"+TagPrnt+">" ;

	protected static final String TagEndDate = "</"+TagDate+">" ;
	protected static final String TagEndType = "</"+TagType+">" ;
	protected static final String TagEndMeth = "</"+TagMeth+">" ;
	protected static final String TagEndInfo = "</"+TagInfo+">" ;
	protected static final String TagEndPack = "</"+TagPack+">" ;
	protected static final String TagEndUsed = "</"+TagUsed+">" ;
	protected static final String TagEndCods = "</"+TagCods+">" ;
	protected static final String TagEndCode = "</"+TagCode+">" ;
	protected static final String TagEndPers = "</"+TagPers+">" ;
	protected static final String TagEndAudi = "</"+TagAudi+">" ;
	protected static final String TagEndPrnt = "</"+TagPrnt+">" ;

	protected Order order ;
	
	/**
	 * Name of the element whose text is being collected, or null between elements so that
	 * whitespace outside a leaf element is not gathered.
	 */
	protected String tag ;
	
	protected StringBuilder text = new StringBuilder() ;
	
	public OrderFileParser( final Order order, final String filename )
	{
		this.order = order ;
		// The id is the file name minus its last four characters, e.g. 1234.xml gives 1234; a name
		// shorter than four characters throws.
		this.order.orderId = filename.substring( 0, filename.length() - ".xml".length() ) ;
	}
	
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
    {
    	this.tag = qName ;
    	// Resetting here drops any text gathered for an enclosing element, such as the whitespace
    	// after the codes start tag.
    	this.text.setLength( 0 ) ;
    }

    @Override
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {
    	// the parser may hand one text in several pieces (e.g. around an escaped '&')
    	if ( this.tag != null ) this.text.append( ch, start, length ) ;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
    	// Elements without text, and closing tags of containers like codes whose tag was already
    	// cleared by the inner code element, change nothing.
    	if ( this.tag == null || this.text.length() == 0 ) { this.tag = null ; return ; }
    	
    	String value = this.text.toString() ;
    	// Dates must be decimal epoch milliseconds, and a malformed one throws
    	// NumberFormatException out of the parse; usedup is true only for the text true in any
    	// letter case, and each code element appends to the codes list.
    	if (this.tag.equals( TagDate ))
    		this.order.creation = new Date( Long.parseLong(value) ) ;
    	else if (this.tag.equals( TagType ))
    		this.order.offer = value ;
    	else if (this.tag.equals( TagMeth ))
    		this.order.paymethod = value ;
    	else if (this.tag.equals( TagInfo ))
    		this.order.payinfo = value ;
    	else if (this.tag.equals( TagPack ))
    		this.order.pack = value ;
    	else if (this.tag.equals( TagUsed ))
    		this.order.usedup = Boolean.parseBoolean( value ) ;
    	else if (this.tag.equals( TagCode ))
    		this.order.codes.add( value ) ;
    	else if (this.tag.equals( TagPers ))
    		this.order.personalization = value ;
    	else if (this.tag.equals( TagAudi ))
    		this.order.audience = value ;
    	else if (this.tag.equals( TagPrnt ))
    		this.order.printDate = new Date( Long.parseLong(value) ) ;
    	this.tag = null ;
    }
	public void writeFile( final OutputStream cusFile )
	throws java.io.IOException
	{
        // creation must be set, since its getTime is called unconditionally, while printdate is
        // written only when present.
        StringBuilder b = new StringBuilder() ;
        b.append( "<order>" + "\n" ) ;
        b.append( "  "+TagStartDate+this.order.creation.getTime()+TagEndDate+"\n" ) ;
        // String fields are escaped; a null field is written as the text null and reads back as
        // that string.
        b.append( "  "+TagStartType+escape(this.order.offer)+TagEndType+"\n" ) ;
        b.append( "  "+TagStartMeth+escape(this.order.paymethod)+TagEndMeth+"\n" ) ;
        b.append( "  "+TagStartInfo+escape(this.order.payinfo)+TagEndInfo+"\n" ) ;
        b.append( "  "+TagStartPack+escape(this.order.pack)+TagEndPack+"\n" ) ;
        b.append( "  "+TagStartPers+escape(this.order.personalization)+TagEndPers+"\n" ) ;
        b.append( "  "+TagStartAudi+escape(this.order.audience)+TagEndAudi+"\n" ) ;
        b.append( "  "+TagStartUsed+this.order.usedup+TagEndUsed+"\n" ) ;
        if ( this.order.printDate != null )
        	b.append( "  "+TagStartPrnt+this.order.printDate.getTime()+TagEndPrnt+"\n" ) ;
        b.append( "  "+TagStartCods+"\n" ) ;
        for ( int i=0; i<this.order.codes.size(); i++ )
        {
            b.append( "    "+TagStartCode+this.order.codes.get(i)+TagEndCode+"\n" ) ;
        }
        b.append( "  "+TagEndCods+"\n" ) ;
        b.append( "</order>" + "\n" ) ;
        // The bytes use the platform default charset.
        cusFile.write( b.toString().getBytes() ) ;
	}

	private static String escape( final Object value )
	{
		// Ampersands are replaced first so the entities added next are not escaped again: a<b&c
		// becomes a&lt;b&amp;c.
		return String.valueOf( value ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) ;
	}
	
}
