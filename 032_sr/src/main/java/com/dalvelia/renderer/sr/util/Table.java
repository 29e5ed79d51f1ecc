package com.dalvelia.renderer.sr.util;

import java.util.ArrayList;

/**
 * Utility that can be used to create a HTML table with style.
 */
public class Table
{
	////////////
	// Inners //
	////////////
	
	public static enum Align
	{
		LEFT,
		RIGHT;
	}
	
	public static enum Model
	{
		MULTIPLE_HEADERS,
		MULTIPLE_VALUES,
		SPAN;
	}
	
	public static enum Orientation
	{
		/** vertical column layout. */
		VER,
		/** horizontal column layout. */
		HOR;
	}
	
	/**
	 * One table cell or header; a null entry in data marks an empty cell.
	 */
	class AlignedString
	{
		public Align align;
		public String id;
		public String val;
		public String addOn; // shown in an extra cell after the value, may be null
		
		public AlignedString(Align align, String id, String val, String addOn)
		{
			this.align = align;
			this.id = id;
			this.val = val;
			this.addOn = addOn;
		}
	}
	
	/////////////
	// Members //
	/////////////
	
	protected String name;
	protected Orientation orientation;
	protected Model model;
	
	// base style class names, create appends an orientation postfix
	protected String styleTable = "r-table";
	protected String styleTableHeader = "r-th";
	protected String styleTableData = "r-td";
	
	protected ArrayList<AlignedString> headers = new ArrayList<>();
	protected ArrayList<ArrayList<AlignedString>> data = new ArrayList<>();
	/**
	 * Per column, the number of filled rows; the next entry for a column goes to that row.
	 */
	protected ArrayList<Integer> dataRowCounts = new ArrayList<>();
	
	//////////////////
	// Construction //
	//////////////////
	
	public Table(String name, Orientation orientation, Model model)
	{
		this.name = name;
		this.orientation = orientation;
		this.model = model;
	}
	
	/////////////
	// Getters //
	/////////////
	
	public String getName()
	{
		return name;
	}
	
	public Orientation getOrientation()
	{
		return orientation;
	}
	
	public Model getModel()
	{
		return model;
	}
	
	///////////////
	// Interface //
	///////////////
	
	public void clear()
	{
		headers.clear();
		data.clear();
		dataRowCounts.clear();
	}
	
	/**
	 * Sets the base style class names.
	 */
	public void setStyles(String styleTable, String styleTableHeader, String styleTableData)
	{
		this.styleTable = styleTable;
		this.styleTableHeader = styleTableHeader;
		this.styleTableData = styleTableData;
	}
	
	public boolean isEmpty()
	{
		if(headers.isEmpty() && data.isEmpty()) return true;
		return false;
	}
	
	/**
	 * Adds an entry to the column of the given header.<br>
	 * <ul>
	 * <li>MULTIPLE_HEADERS: every call creates a new column.</li>
	 * <li>MULTIPLE_VALUES: entries with the same header are collected in the same column.</li>
	 * <li>SPAN: the header is ignored, all entries are collected in a single column.</li>
	 * </ul>
	 * @param header the name of the header to add the entry for.
	 * @param id the id of the entry's cell.
	 * @param val the value of the entry.
	 * @param addOn shown in an extra cell after the value. may be null.
	 */
	public void add(Align align, String header, String id, String val, String addOn)
	{
		// All SPAN entries share the empty header and therefore a single column.
		if(model == Model.SPAN) header = "";
		
		int col = addHeader(align, header);
		final int row = dataRowCounts.get(col);
		// A column can only be one row ahead of the row count, so at most one row is added per
		// call.
		if(row == data.size()) addEmptyRow();
		dataRowCounts.set(col, row+1);
		
		AlignedString s = new AlignedString(align, id, val, addOn);
		set(col, row, s);
	}
	
	private void set(int col, int row, AlignedString val)
	{
		data.get(row).set(col, val);
	}
	
	/**
	 * Sets the name of the header at the given index.
	 */
	public void setHeaderName(int index, String headerName)
	{
		AlignedString s = headers.get(index);
		s.val = headerName;
		// The header object is modified in place, so this set stores the same instance again.
		headers.set(index, s);
	}
	
	/**
	 * Sets the name and alignment of the header at the given index.
	 */
	public void setHeaderName(int index, Align align, String headerName)
	{
		AlignedString s = headers.get(index);
		s.align = align;
		s.val = headerName;
		headers.set(index, s);
	}
	
	/**
	 * Changes the name of all headers with the given name.
	 */
	public void changeHeaderName(String oldHeaderName, String newHeaderName)
	{
		final int[] cols = header2cols(oldHeaderName);
		
		for(int i = 0; i < cols.length; i++)
		{
			AlignedString header = headers.get(cols[i]);
			header.val = newHeaderName;
		}
	}
	
	private int addHeader(Align align, String headerName)
	{
		int col = header2col(headerName);
		if(col != -1) return col;
		
		// New columns get null cells in all existing rows so every row keeps the same width as
		// headers.
		headers.add(new AlignedString(align, "", headerName, null));
		addEmptyCol();
		return headers.size()-1;
	}
	
	/**
	 * Changes the alignment of all columns with the given header name.
	 */
	public void setAlign(String headerName, Align align)
	{
		final int[] cols = header2cols(headerName);
		
		for(int i = 0; i < cols.length; i++)
		{
			setAlign(cols[i], align);
		}
	}
	
	/**
	 * Changes the alignment of a column.
	 */
	public void setAlign(int col, Align align)
	{
		headers.get(col).align = align;
		
		for(int i = 0; i < data.size(); i++)
		{
			AlignedString val = data.get(i).get(col);
			if(val != null) val.align = align;
		}
	}
	
	private int header2col(String header)
	{
		// In MULTIPLE_HEADERS every add creates a new column, so each column holds one entry in
		// row 0.
		if(model == Model.MULTIPLE_HEADERS) return -1; // always add new header, do not reuse old
		for(int i = 0; i < headers.size(); i++)
		{
			if(headers.get(i).val.equals(header)) return i;
		}
		return -1;
	}
	
	private int[] header2cols(String header)
	{
		ArrayList<Integer> cols = new ArrayList<Integer>();
		
		for(int i = 0; i < headers.size(); i++)
		{
			if(headers.get(i).val.equals(header)) cols.add(i);
		}
		
		int[] ret = new int[cols.size()];
		
		for(int i = 0; i < ret.length; i++)
		{
			ret[i] = cols.get(i);
		}
		
		return ret;
	}

	private void addEmptyCol()
	{
		dataRowCounts.add(0);
		for(int i = 0; i < data.size(); i++)
		{
			data.get(i).add(null);
		}
	}
	
	private void addEmptyRow()
	{
		int nCols = headers.size();
		ArrayList<AlignedString> row = new ArrayList<>();
		for(int i = 0; i < nCols; i++)
		{
			row.add(null);
		}
		data.add(row);
	}
	
	/**
	 * Creates the table html.
	 */
	public void create(StringBuilder sb)
	{
		// SPAN always renders vertically, since its single column is joined into one row.
		if(orientation == Orientation.VER || model == Model.SPAN) createVer(sb);
		else createHor(sb);
	}
	
	private void createHor(StringBuilder sb)
	{
		String stylePostFix = "-hor";
		
		String styleTable = this.styleTable+stylePostFix;
		String styleTableHeader = this.styleTableHeader+stylePostFix;
		String styleTableData = this.styleTableData+stylePostFix;
		
		sb.append("<table class='"+styleTable+"'>");
		sb.append("<tr>");
		
		for(int i = 0; i < headers.size(); i++)
		{
			AlignedString header = headers.get(i);
			
			sb.append("<th class='"+styleTableHeader+"' "+"align='"+header.align+"'>");
			sb.append(header.val);
			sb.append("</th>");
		}
		
		sb.append("</tr>");
		
		for(int i = 0; i < data.size(); i++)
		{
			sb.append("<tr>");
			ArrayList<AlignedString> a = data.get(i);
			
			for(int j = 0; j < a.size(); j++)
			{
				AlignedString val = a.get(j);
				
				if(val != null)
				{
					sb.append("<td id='"+val.id+"' class='"+styleTableData+"' "+"align='"+val.align+"'>");
					sb.append(val.val);
					sb.append("</td>");
					
					if(val.addOn != null)
					{
						// The add-on cell id is the value id with an "a" suffix.
						sb.append("<td id='"+val.id+"a' class='"+styleTableData+"' "+"align='"+val.align+"'>");
						sb.append(val.addOn);
						sb.append("</td>");
					}
				}
				else
				{
					sb.append("<td class='"+styleTableData+"'>");
					// Empty cells are left blank.
					sb.append("");
					sb.append("</td>");
				}
			}
			
			sb.append("</tr>");
		}
		
		sb.append("</table>");
	}
	
	private void createVer(StringBuilder sb)
	{
		String stylePostFix = "-ver";
		
		String styleTable = this.styleTable+stylePostFix;
		String styleTableHeader = this.styleTableHeader+stylePostFix;
		String styleTableData = this.styleTableData+stylePostFix;
		
		sb.append("<table class='"+styleTable+"'>");
		
		// In vertical layout each header becomes a row and the data rows become columns.
		for(int i = 0; i < headers.size(); i++)
		{
			sb.append("<tr>");
			if(model != Model.SPAN)
			{
				sb.append("<th class='"+styleTableHeader+"' "+"align='left'>");
				AlignedString header = headers.get(i);
				sb.append(header.val);
				sb.append("</th>");
			}
			
			if(model != Model.SPAN)
			{
				for(int j = 0; j < data.size(); j++)
				{
					AlignedString val = data.get(j).get(i);
					
					if(val != null)
					{
						sb.append("<td id='"+val.id+"' class='"+styleTableData+"' "+"align='"+val.align+"'>");
						sb.append(val.val);
						sb.append("</td>");
						
						if(val.addOn != null)
						{
							sb.append("<td id='"+val.id+"a' class='"+styleTableData+"' "+"align='"+val.align+"'>");
							sb.append(val.addOn);
							sb.append("</td>");
						}
					}
					else
					{
						sb.append("<td class='"+styleTableData+"'>");
						sb.append("");
						sb.append("</td>");
					}
				}
			}
			else // span
			{
				StringBuilder span = new StringBuilder();
				
				for(int j = 0; j < data.size(); j++)
				{
					AlignedString val = data.get(j).get(i);
					
					if(val != null)
					{
						// Span values are separated by non-breaking spaces and written into a
						// single td of the row.
						if(span.length() > 0) span.append("&nbsp;");
						span.append(val.val);
					}
				}
				
				sb.append("<td class='"+styleTableData+"'>");
				sb.append(span);
				sb.append("</td>");
			}
			sb.append("</tr>");
		}
		
		sb.append("</table>");
	}
}
