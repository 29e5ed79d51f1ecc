/*
 * Holds one voucher order of a customer and renders it as a downloadable document. createDocument
 * builds card images from an SVG template, an optional offer-specific overlay and an optional
 * personalization image, then hands them to createPdf, which merges a cover PDF and an ODT form
 * with the codes and images, or to createPng, which zips the images.
 */
package com.dalvelia.uploader.internal.order;

import com.dalvelia.uploader.internal.customer.Customer;
import com.dalvelia.uploader.internal.customer.Personalization;
import com.dalvelia.uploader.internal.order.internal.ImageResource;
import com.dalvelia.uploader.internal.order.internal.PdfReplacer;
import com.dalvelia.uploader.internal.order.internal.PdfUtil;
import com.dalvelia.uploader.internal.order.internal.SvgUtil;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.stream.FlexByteArrayOutputStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Order
{
	protected Customer cus ;
	
	public String orderId ;
	public Date creation ;
	public String offer ;
	public String pack ;
	public String paymethod ;
	public String payinfo  ;
	public List<String> codes = new ArrayList<String>() ;
	public String personalization ;
	/**
	 * Defaults to Radiologist; createDocument picks the cover from it.
	 */
	public String audience = "Radiologist" ;
	public boolean usedup ;
	public Date printDate ;

	Order( final Customer cus )
	{
		this.cus = cus ;
	}
	
	public Order(
		Customer cus,
		String orderId,
		Date creation,
		String offer,
		String pack,
		String paymethod,
		String payinfo,
		List<String> codes,
		String personalization,
		boolean usedup )
	{
		this.cus = cus ;
		this.orderId = orderId ;
		this.creation = creation ;
		this.offer = offer ;
		this.pack = pack ;
		this.paymethod = paymethod ;
		this.payinfo = payinfo ;
		// The list passed in is kept as is, not copied, so later changes to it show in this order.
		this.codes = codes ;
		this.personalization = personalization ;
		this.usedup = usedup ;
	}
	
	public OrderDocument createDocument( final String type )
	throws Exception
	{
		// An offer without its own overlay resource leaves oImg null, and a personalization of
		// null or None leaves sIn null.
		InputStream oIn = getClass().getResourceAsStream( "overlay"+offer+".svg" ) ;
		BufferedImage oImg = oIn != null ?  SvgUtil.create( oIn, null ) : null ;
		Personalization pers = personalization == null || personalization.equals("None") ? null : Personalization.getPersonalization( cus.getPath(), personalization ) ;
		InputStream sIn = pers != null ? new ByteArrayInputStream(pers.image) : null ;
		InputStream tIn = getClass().getResourceAsStream( "plainCardKaroMono.svg" ) ;
	    List<ImageResource> resis = SvgUtil.create( tIn, sIn, oImg, codes ) ;
	    
	    String cover = null ;
		// Radiologist selects coverRad.pdf, Patient2 selects coverPat2.pdf, and any other audience
		// falls back to coverPat.pdf.
		if (this.audience.equals("Radiologist")) cover = "coverRad.pdf" ;
		else if (this.audience.equals("Patient2")) cover = "coverPat2.pdf" ;
		else cover = "coverPat.pdf" ;
	    
	    // Only png yields a zip; pdf, null or any unknown type gives the PDF.
	    if (type != null)
	    {
	    	if (type.equals( "pdf" ))
	    		return this.createPdf( resis, cover ) ;
	    	else if (type.equals( "png" ))
	    		return this.createPng( resis ) ;
	    }
	    return this.createPdf( resis, cover ) ;
	}
	
	private OrderDocument createPdf( List<ImageResource> resis, final String cover )
	throws Exception
	{
	    PdfReplacer repl = new PdfReplacer() ;
	    // The replacer maps the key code to the code strings and code-img to the rendered images,
	    // and is passed to PdfUtil.createPdf along with the cover and form streams.
	    repl.add( "code", codes ) ;
	    repl.addImg( "code-img", resis ) ;
	    
	    InputStream cIn = getClass().getResourceAsStream( cover ) ;
	    InputStream fIn = getClass().getResourceAsStream( "order_24.odt" ) ;
	    FlexByteArrayOutputStream fOut = new FlexByteArrayOutputStream() ;
	    PdfUtil.createPdf( cIn, fIn, fOut, repl ) ;
	    byte[] document = fOut.getBytes() ;
	    return new OrderDocument( "application/pdf", "voucher.pdf", document ) ;
	}
	
	private OrderDocument createPng( final List<ImageResource> resis )
	throws Exception
	{
		// Images are keyed by name, so two resources with the same name keep only the later one in
		// the zip.
		Map<String,byte[]> imgs = new HashMap<String, byte[]>() ;
		for ( int i=0; i<resis.size(); i++ )
			imgs.put( resis.get(i).name, resis.get(i).content ) ;
		FlexByteArrayOutputStream fOut = new FlexByteArrayOutputStream() ;
		FileUtils.zip( imgs, fOut ) ;
	    byte[] document = fOut.getBytes() ;
		return new OrderDocument( "application/zip", "voucher.zip", document ) ;
	}

	public void setPersonalization( final String pers )
	{
		this.personalization = pers ;
	}
	
	public void setAudience( final String audi )
	{
		this.audience = audi ;
	}
	
	public void setPrintDate( final Date printDate )
	{
		this.printDate = printDate ;
	}

}
