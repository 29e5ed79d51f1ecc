/*
 * Renders per-day data volumes as a stacked bar chart in SVG, served through the resource
 * interface. createSvg loads an SVG template resource, takes the period from the dimension source
 * and the peak daily volume from the JSON content. It then feeds the template its period, modality
 * legend, axis scale and one bar segment per modality per day. Modality order and colours come
 * from a fixed table, with unlisted modalities appended in alphabetical order. The vertical scale
 * is picked in binary units from the peak volume, and the finished bytes are stored in the svg
 * field.
 */
package com.dalvelia.maintenance.internal.client.sta;

import com.dalvelia.maintenance.internal.client.res.IResource;
import com.dalvelia.utils.file.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Diagram implements IResource {

	/**
	 * Read keys: maxBytesPerDay (number), daily (objects nested by year, month and day, holding
	 * arrays keyed by modality) and modality (object whose keys name the modalities).
	 */
	protected JSONObject content;
	protected IDiagramInfoSource dimensions;
	protected byte[] svg;


	public Diagram(JSONObject content, IDiagramInfoSource dimensions) {
		this.content = content;
		this.dimensions = dimensions;
	}

	/**
	 * Sets the SVG MIME type before writing the body, and always reports success.
	 */
	public boolean write( OutputStream out, HttpServletResponse resp ) throws IOException {
		resp.setContentType("image/svg+xml");
		out.write( getSvg() );
		return true;
	}

	public byte[] getSvg() {
		if( svg == null ) {
			createSvg();
		}
		createSvg();
		return svg;
	}

	protected synchronized void createSvg() {
		// Load template
		InputStream in = getClass().getResourceAsStream( "template_arc.svg" );
		// The template resource is resolved relative to the package of this object's class.
		DiagramTemplate template = new DiagramTemplate( FileUtils.readFile( in ) );
		// Resolve active period
		LocalDate from = dimensions.getStartDate();
		LocalDate to = dimensions.getEndDate();
		// Resolve maximum daily volume
		long maxBytesPerDay = content.getLong( "maxBytesPerDay" );
		svg = createSvg( template, from, to, maxBytesPerDay );
	}

	/**
	 * Gives each day a horizontal slot of width 1/maxDays and stacks its modality segments upward.
	 * A segment's height is its bytes divided by the byte count of the full axis, so all
	 * coordinates are fractions of the plot area. Days from 'from' inclusive to 'to' exclusive are
	 * visited; when both dates are equal the loop does not run.
	 */
	protected byte[] createSvg( DiagramTemplate template, LocalDate from, LocalDate to, long maxBytesPerDay ) {

		// Pre-numbers
		double maxDays = ChronoUnit.DAYS.between( from, to );

		JSONObject daily = content.getJSONObject( "daily" );
		JSONObject modality = content.getJSONObject( "modality" );

		// Fill template basics
		template.setPeriod( from, to );

		// Lookup modality colors order
		ModColor[] modCols = resolveModLookup( modality );
		template.setModalities( modCols );

		// Resolve scaling
		Scaling scaling = resolveScaling( maxBytesPerDay );
		template.setScaling( scaling.hrUnit, scaling.hrScale );

		double w = 1.0/maxDays;

		// Fill values
		int currDay = 0;

		for( LocalDate date=from; date.isBefore( to ); date=date.plusDays( 1 ) ) {

			int year = date.getYear();
			int month = date.getMonthValue();
			int day = date.getDayOfMonth();

			JSONObject currMods = resolveDay( daily, year, month, day );

			// A day without an entry draws nothing but still advances currDay below, which keeps
			// every later bar in its own slot.
			if( currMods != null ) {

				// Resolve day values and modalities
				double currPixX = currDay/maxDays;
				double currPixY = 0;

				// Iterating modCols rather than the day's keys keeps the stacking order equal to
				// the legend order.
				for( int m=0; m<modCols.length; m++ ) {
					ModColor modCol = modCols[m];
					JSONArray modVal = currMods.optJSONArray( modCol.mod );
					if( modVal != null ) {
						// The second element of the modality's array is taken as its byte count.
						long val = modVal.getLong( 1 );
						double currPixH = val / scaling.nuScale;
						template.addValue( modCol.col, currPixX, currPixY, w, currPixH );
						currPixY += currPixH;
					}
				}

			}

			currDay += 1;

		}

		return template.createFilledSvg();

	}


	protected static class ModColor {
		public String mod, col;
		public ModColor(String mod, int[] rgb) {
			this.mod = mod;
			// Colour as lowercase hex; for example, {128,128,128} becomes #808080.
			col = String.format( "#%02x%02x%02x", rgb[0], rgb[1], rgb[2] );
		}
	}

	/**
	 * Legend order and colour for every modality listed here.
	 */
	protected static final List<ModColor> KnownModalities;
	static {
		KnownModalities = new ArrayList<>();
		KnownModalities.add( new ModColor( "CT",     new int[] {  2, 63,165 } ) );
		KnownModalities.add( new ModColor( "CR",     new int[] {125,135,185 } ) );
		KnownModalities.add( new ModColor( "XA",     new int[] {190,193,212 } ) );
		KnownModalities.add( new ModColor( "DX",     new int[] {133,149,225 } ) );
		KnownModalities.add( new ModColor( "MG",     new int[] { 74,111,227 } ) );
		KnownModalities.add( new ModColor( "MR",     new int[] { 17,198, 56 } ) );
		KnownModalities.add( new ModColor( "NM",     new int[] {239,151,  8 } ) );
		KnownModalities.add( new ModColor( "PT",     new int[] {234,211,198 } ) );
		KnownModalities.add( new ModColor( "US",     new int[] { 15,207,192 } ) );
		KnownModalities.add( new ModColor( "IVUS",   new int[] {156,222,214 } ) );
		KnownModalities.add( new ModColor( "ECG",    new int[] {  0,  0,  0 } ) );
		KnownModalities.add( new ModColor( "EPS",    new int[] {  0,  0,  0 } ) );
		KnownModalities.add( new ModColor( "OT",     new int[] { 64, 64, 64 } ) );
		KnownModalities.add( new ModColor( "KO",     new int[] {247,156,212 } ) );
		KnownModalities.add( new ModColor( "PR",     new int[] {246,196,225 } ) );
		KnownModalities.add( new ModColor( "SR",     new int[] {243,225,235 } ) );
	}
	/**
	 * Builds one entry per key of the modality object: listed modalities first in table order,
	 * then the rest sorted by name and drawn in grey. Removing each match from the set places each
	 * key exactly once, so the array is filled exactly. Example: keys CT, ZZ, MR, AB give CT, MR,
	 * AB, ZZ.
	 */
	protected static ModColor[] resolveModLookup( JSONObject modalities ) {
		ModColor[] modLut = new ModColor[ modalities.length() ];
		int modPos = 0;
		Set<String> usedMods = new HashSet<>( modalities.length() );
		Iterator<String> itr = modalities.keys();
		while( itr.hasNext() ) {
			usedMods.add( itr.next() );
		}
		for( int i=0; i<KnownModalities.size(); i++ ) {
			if( usedMods.remove( KnownModalities.get( i ).mod ) ) {
				modLut[ modPos++ ] = KnownModalities.get( i );
			}
		}
		List<String> unknMods = new ArrayList<>( usedMods.size() );
		Iterator<String> itr1 = usedMods.iterator();
		while( itr1.hasNext() ) {
			unknMods.add( itr1.next() );
		}
		Collections.sort( unknMods );
		for( int i=0; i<unknMods.size(); i++ ) {
			modLut[ modPos++ ] = new ModColor( unknMods.get( i ), new int[] { 128, 128, 128 } );
		}
		return modLut;
	}

	/**
	 * Looks up daily[year][month][day] using unpadded decimal keys such as "2023", "3", "7"; a
	 * missing level at any depth yields null.
	 */
	protected static JSONObject resolveDay( JSONObject daily, int year, int month, int day ) {
		JSONObject y = daily.optJSONObject( Integer.toString( year ) );
		if( y == null ) {
			return null;
		}
		JSONObject m = y.optJSONObject( Integer.toString( month ) );
		if( m == null ) {
			return null;
		}
		return m.optJSONObject( Integer.toString( day ) );
	}

	protected static class Scaling {
		public String hrUnit;
		public int hrScale;
		public double nuScale;
		public Scaling(String hrUnit, int hrScale, double nuScale) {
			this.hrUnit = hrUnit;
			this.hrScale = hrScale;
			this.nuScale = nuScale;
		}
	}

	/**
	 * Divides by 1024 until fewer than 1024 whole units remain, multiplying s at each step so that
	 * s stays 1024 units' worth of bytes. Example: 5,000,000 passes the Bytes step (4882 KiB) and
	 * the KiB step (4 MiB), then reaches fineTune("MiB", 1073741824, 4).
	 */
	protected static Scaling resolveScaling( long v ) {
		double s = 1024;
		if( (v/1024) == 0 ) return fineTune( "Bytes", s, v );
		v /= 1024;
		s *= 1024;

        if( (v/1024) == 0 ) return fineTune( "KiB", s, v );
        v /= 1024;
        s *= 1024;
        if( (v/1024) == 0 ) return fineTune( "MiB", s, v );
        v /= 1024;
        s *= 1024;
        if( (v/1024) == 0 ) return fineTune( "GiB", s, v );
        v /= 1024;
        s *= 1024;
        if( (v/1024) == 0 ) return fineTune( "TiB", s, v );
        v /= 1024;
        s *= 1024;
        return new Scaling( "Bytes", -1, v );
	}
	/**
	 * Picks the top of the axis as 1024, 128 or 16 units of the given size and returns its byte
	 * count as nuScale. With v = 4 MiB the value is not over 16, so the axis shows 16 MiB and
	 * nuScale is 1073741824/64 = 16777216 bytes.
	 */
	protected static Scaling fineTune( String unit, double scale, long v ) {
		if( v > 128 ) return new Scaling( unit,  1024, scale );
		if( v >  16 ) return new Scaling( unit,   128, scale / 8 );
		return new Scaling( unit, 16, scale / 64 );
	}

}
