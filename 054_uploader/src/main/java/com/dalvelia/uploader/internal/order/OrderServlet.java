/*
 * Serves a customer's order operations over HTTP, dispatching on the method query parameter: list,
 * buy, codes, sticker and fetch on GET, update on POST. Every handler except doFetch first
 * resolves the customer from the session or supplied credentials and simply returns when that
 * fails, the status having already been set. A rendered order document is either returned at once
 * or parked in docs under a random uid, which a later fetch call, needing no credentials, removes
 * and returns.
 */
package com.dalvelia.uploader.internal.order;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.uploader.internal.customer.Customer;
import com.dalvelia.uploader.internal.customer.CustomerUtil;
import com.dalvelia.uploader.internal.order.internal.OrderSortDate;
import com.dalvelia.uploader.internal.repo.Account;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderServlet
extends DalveliaHttpServlet
{
	/**
	 * Documents rendered by doSticker and waiting for doFetch, keyed by uid.
	 */
	protected TimeoutMap<OrderDocument> docs = new TimeoutMap<OrderDocument>( 30000 ) ;
	
	private static final int OrdersPerPage = 10 ;

	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp )
	throws ServletException, IOException
	{
		final Map<String,String> commands = ServletUtils.parseCommands( req.getQueryString() ) ;
		final String method = commands.get("method") ;
		
		// An unknown or missing method writes nothing and sets no status.
		if ("list".equals( method ))
			this.doList( req, resp, commands ) ;
		else if ("buy".equals( method ))
			this.doBuy( req, resp, commands ) ;
		else if ("codes".equals( method ))
			this.doCodes( req, resp, commands ) ;
		else if ("sticker".equals( method ))
			this.doSticker( req, resp, commands ) ;
		else if ("fetch".equals( method ))
			this.doFetch( req, resp, commands ) ;
	}

	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse resp )
	throws ServletException, IOException
	{
		final Map<String,String> commands = ServletUtils.parseCommands( req.getQueryString() ) ;
		final String method = commands.get("method") ;
		
		if ("update".equals( method ))
			this.doUpdate( req, resp, commands ) ;
	}
	
	protected String getAttribute( final HttpServletRequest req, final Map<String,String> commands, final String attr )
	{
		// Query-string commands take precedence over request headers of the same name.
		String resolved = commands.get( attr ) ;
		if ( resolved == null )
			resolved = req.getHeader( attr ) ;
		return resolved ;
	}
	
	protected Customer resolveCus( final HttpServletRequest req, final HttpServletResponse resp, final Map<String,String>commands )
	{
		final HttpSession session = req.getSession() ;
		String usrName = null ;
		String usrPwd = null ;
		// Credentials stored in the session by an earlier successful resolve are reused; otherwise
		// both usr and pwd must be supplied, or the response gets 400.
		if ( session.getAttribute( "usr" ) == null )
		{
			usrName = this.getAttribute( req, commands, "usr" ) ;
			if ( usrName == null )
			{
				resp.setStatus( 400 ) ;
				return null ;
			}
			
			usrPwd  = this.getAttribute( req, commands, "pwd" ) ;
			if ( usrPwd == null )
			{
				resp.setStatus( 400 ) ;
				return null ;
			}
		}
		else
		{
			usrName = (String) session.getAttribute( "usr" ) ;
			usrPwd =  (String) session.getAttribute( "pwd" ) ;
		}
		try
		{
			final Customer cus = CustomerUtil.resolveCustomer( usrName, usrPwd ) ;
			// A failed lookup also clears any stored credentials and answers 403, while a success
			// stores them so later requests need not send them; on null the caller must return, as
			// the status is already set.
			if ( cus == null )
			{
				session.removeAttribute( "usr" ) ;
				session.removeAttribute( "pwd" ) ;
				resp.setStatus( 403 ) ;
			}
			else
			{
				session.setAttribute( "usr", usrName ) ;
				session.setAttribute( "pwd", usrPwd ) ;
			}
			return cus ;
		}
		catch ( IOException io )
		{
			// A lookup IOException answers 500 and, like every failure here, returns null.
			resp.setStatus( 500 ) ;
			return null ;
		}
	}

	protected void doList( HttpServletRequest req, HttpServletResponse resp, final Map<String,String>commands )
	throws IOException
	{
		final Customer cust = this.resolveCus( req, resp, commands ) ;
		if ( cust == null )
			return ;

		
		final String onlyUnprintedStr = commands.get( "onlyUnprinted" ) ;
		final String onlyUnusedStr = commands.get( "onlyUnused" ) ;
		
		// Only the exact text true turns a filter on; anything else, or its absence, leaves it
		// off.
		final boolean onlyUnprinted = "true".equals( onlyUnprintedStr ) ;
		final boolean onlyUnused = "true".equals( onlyUnusedStr ) ;
		final List<Order> orders = cust.getOrders( onlyUnprinted, onlyUnused ) ;
		if ( orders == null )
		{
			resp.setStatus( 500 ) ;
			return ;
		}
		
		Collections.sort( orders, new OrderSortDate(false) ) ;
		
		String pageStr = commands.get( "pg" ) ;
		if ( pageStr == null ) pageStr = "0" ;
		int page = 0 ;
		try
		{
			// A missing or non-numeric pg leaves page at 0.
			page = Integer.parseInt(pageStr) ;
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace(); // to be ignored
		}
		
		// Ceiling division: 23 orders give (23+9)/10 = 3 pages.
		final int pagesAvailable = (orders.size() + OrdersPerPage-1) / OrdersPerPage ;
		if ( page < 0 ) page = 0 ;
		// Page may equal pagesAvailable, one past the last page; with 23 orders page 3 gives pFrom
		// 30 above pTo 23, so the orders array comes out empty.
		if ( page > pagesAvailable ) page = pagesAvailable ;

		final boolean allowAudi = cust.mayChooseAudience() ;
		
		DateFormat formatDate = new SimpleDateFormat( "yyyy-MM-dd" ) ;
		
		final JSONObject respJson = new JSONObject() ;
		final JSONObject pages = new JSONObject() ;
		pages.put( "avail", pagesAvailable ) ;
		pages.put( "curr", page ) ;
		pages.put( "onlyUnprinted", onlyUnprinted ) ;
		pages.put( "onlyUnused", onlyUnused ) ;
		respJson.put( "pages", pages ) ;
		
		JSONArray ordersJson = new JSONArray() ;
		final int pFrom = page*OrdersPerPage ;
		final int pTo = Math.min( pFrom + OrdersPerPage, orders.size() ) ;
		for ( int i=pFrom; i<pTo; i++ )
		{
			final Order order = orders.get(i) ;
			JSONObject orderJson = new JSONObject() ;
			
			orderJson.put( "id",    order.orderId ) ;
			orderJson.put( "date",  formatDate.format( order.creation ) ) ;
			orderJson.put( "offer", order.offer ) ;
			orderJson.put( "meth",  order.paymethod ) ;
			orderJson.put( "info",  order.payinfo ) ;
			orderJson.put( "pack",  order.pack ) ;
			
			final int avail = OrderUtil.countAvailCodes( cust.getPath(), order ) ;
			orderJson.put( "avail", avail ) ;
			
			orderJson.put( "pers",  order.personalization ) ;
			// persI carries what the customer returns as the image for the order's
			// personalization; audi appears only when the customer may choose an audience.
			orderJson.put( "persI",  cust.getPersonalizationImage(order.personalization) ) ;
			if ( order.printDate != null )
				orderJson.put( "print",  formatDate.format( order.printDate ) ) ;
			if ( allowAudi )
				orderJson.put( "audi",  order.audience ) ;
			
			ordersJson.put( orderJson ) ;
		}
		respJson.put( "orders", ordersJson ) ;
		
		resp.getOutputStream().write( respJson.toString().getBytes() ) ;
		resp.setStatus( 200 ) ;
	}
	
	protected void doCodes( HttpServletRequest req, HttpServletResponse resp, final Map<String,String>commands )
	throws IOException
	{
		final Customer cust = this.resolveCus( req, resp, commands ) ;
		if ( cust == null )
			return ;
		
		final List<Order> orders = cust.getOrders() ;
		if ( orders == null )
			resp.setStatus( 500 ) ;
		else
		{
			JSONArray codesJson = new JSONArray() ;
			for ( int i=0; i<orders.size(); i++ )
			{
				final Order order = orders.get(i) ;
				for ( int c=0; c<order.codes.size(); c++ )
				{
					final String code = order.codes.get(c) ;
					JSONObject codeJson = new JSONObject() ;
					codeJson.put( "code", code ) ;
					// Used-up orders report data true for every code without asking Account;
					// otherwise each code is checked with Account.hasData.
					codeJson.put( "data", order.usedup?true:Account.hasData( code ) ) ;
					codesJson.put( codeJson ) ;
				}
			}
			resp.getOutputStream().write( codesJson.toString().getBytes() ) ;
			resp.setStatus( 200 ) ;
		}
	}
	
	protected void doBuy( HttpServletRequest req, HttpServletResponse resp, final Map<String,String>commands )
	throws IOException
	{
		final Customer cust = this.resolveCus( req, resp, commands ) ;
		if ( cust == null )
			return ;

		final String offer = commands.get( "offer" ) ;
		final String pack = commands.get( "package" ) ;
		final String info = commands.get( "info" ) ;

		// Every order bought here gets the payment method promo; the body of a successful reply is
		// the new order id as plain bytes.
		final String orderId = cust.buyOrder( offer, pack, "promo", info ) ;
		if ( orderId == null )
		{
			resp.setStatus( 500 ) ;
		}
		else
		{
			final OutputStream out = resp.getOutputStream() ;
			out.write( orderId.getBytes() ) ;
			out.close() ;
			resp.setStatus( 200 ) ;
		}
	}
	
	protected void doSticker( HttpServletRequest req, HttpServletResponse resp, final Map<String,String>commands )
	throws IOException
	{
		final Customer cust = this.resolveCus( req, resp, commands ) ;
		if ( cust == null )
			return ;

		final String id = commands.get( "id" ) ;
		// An id with no matching order of this customer answers 404.
		final Order order = cust.getOrder( id ) ;
		if ( order == null )
		{
			resp.setStatus( 404 ) ;
			return ;
		}
		
		try
		{
			final OrderDocument document = order.createDocument( commands.get("type") ) ;
			byte[] res = null ;
			// With fetch=true the document is sent at once as an attachment; otherwise it is
			// parked in docs and only its uid is returned as JSON, e.g. {"uid":"482913-77051"}.
			if ( "true".equals( commands.get("fetch") ) )
			{
			    resp.setContentType( document.contentType ) ;
			    resp.setHeader( "Content-Disposition", "attachment; filename=\"" + document.fileName + "\"" );
			    res = document.content ;
			}
			else
			{
				// the uid is the only key for the unauthenticated fetch, so it must not be guessable
				final Random gen = new SecureRandom() ;
				// Each half is 0 to 999999, written without padding.
				final String uid = ""+gen.nextInt(1000000)+"-"+gen.nextInt(1000000) ;
				this.docs.put( uid, document ) ;
				JSONObject re = new JSONObject() ;
				re.put( "uid", uid ) ;
				res = re.toString().getBytes() ;
			}
		    final OutputStream out = resp.getOutputStream();
		    out.write( res ) ;
		    out.close();
		    // In both branches the print date is stamped and the order saved only after the body
		    // is written; any failure on the way answers 500.
		    order.setPrintDate( new Date() ) ;
		    OrderUtil.writeOrder( cust, order ) ;
		    resp.setStatus( 200 ) ;
		}
		catch (Throwable th)
		{
			th.printStackTrace() ;
			resp.setStatus( 500 ) ;
		}
	}
	
	protected void doFetch( HttpServletRequest req, HttpServletResponse resp, final Map<String,String>commands )
	throws IOException
	{
		final String uid = commands.get( "uid" ) ;
        // remove makes each uid fetchable once; an unknown or already fetched uid answers 404.
        final OrderDocument document = this.docs.remove( uid ) ;
        if ( document == null )
        {
        	resp.setStatus( 404 ) ;
        	return ;
        }
        
	    resp.setContentType( document.contentType ) ;
	    resp.setHeader( "Content-Disposition", "attachment; filename=\"" + document.fileName + "\"" ) ;
	    resp.setStatus( 200 ) ;
	    final OutputStream out = resp.getOutputStream() ;
	    out.write( document.content ) ;
	    out.close() ;
	}
	
	protected void doUpdate( HttpServletRequest req, HttpServletResponse resp, final Map<String,String>commands )
	throws IOException
	{
		final Customer cust = this.resolveCus( req, resp, commands ) ;
		if ( cust == null )
			return ;
		
		final String id = commands.get( "id" ) ;
		final Order order = cust.getOrder( id ) ;
		if ( order == null )
		{
			resp.setStatus( 404 ) ;
			return ;
		}

		final String key = commands.get( "key" ) ;
		final String val = commands.get( "val" ) ;
		// pers is set with no check on the value, audience only when checkAudience accepts it; any
		// other key or a refused audience still rewrites the unchanged order and answers 200.
		if ( "pers".equals( key ) )
			order.setPersonalization( val ) ;
		else if ( "audience".equals( key ) && cust.checkAudience( val ) )
			order.setAudience( val ) ;
		
		OrderUtil.writeOrder( cust, order ) ;
		resp.setStatus( 200 ) ;
		
	}
	
}
