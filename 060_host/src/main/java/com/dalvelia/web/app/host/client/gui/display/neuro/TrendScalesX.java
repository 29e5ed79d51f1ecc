/*
 * Offers time spans per screen as list items. Each item's value is the span in milliseconds as a
 * decimal string, so 5 mins is stored as "300000". setSelected skips work when asked for the span
 * it last handled, and getSelectedMsPerScreen parses the selected value back to a long.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

public class TrendScalesX extends NeuroListBoxExt
{

	
	///////////////////////////////////////////////////////////////////////////
	// Member
	///////////////////////////////////////////////////////////////////////////
	protected long  msPerScreen = -1;
	
	
	///////////////////////////////////////////////////////////////////////////
	// Ctor
	///////////////////////////////////////////////////////////////////////////
	public TrendScalesX()
	{
		addItems();
	}

	///////////////////////////////////////////////////////////////////////////
	// Methods, Widgets
	///////////////////////////////////////////////////////////////////////////
	public void clear()
	{
		// Resetting the cache ensures the next setSelected after a clear always searches the
		// items.
		msPerScreen = -1;
		super.clear();
	}
	
	public void addItems()
	{
		long min = 60000;
		long hour = 60 * min;
		long day = 24 * hour;
		
		addItem( 5*min, "5 mins" );
		addItem( 8*min, "8 mins" );
		addItem( 12*min, "12 mins" );
		addItem( 18*min, "18 mins" );
		addItem( 30*min, "30 mins" );
		addItem( 40*min, "40 mins" );
		addItem( 60*min, "60 mins" );
		addItem( 90*min, "90 mins" );
		addItem( 2*hour, "2 hours" );
		addItem( 3*hour, "3 hours" );
		addItem( 4*hour, "4 hours" );
		addItem( 6*hour, "6 hours" );
		addItem( 8*hour, "8 hours" );
		addItem( 12*hour, "12 hours" );
		addItem( 18*hour, "18 hours" );
		addItem( 24*hour, "24 hours" );
		addItem( 36*hour, "36 hours" );
		addItem( 48*hour, "48 hours" );
		// 2 days equals 48 hours, so both items hold "172800000", and setSelected always picks the
		// earlier "48 hours" item.
		addItem( 2*day, "2 days" );
		addItem( 3*day, "3 days" );
		addItem( 4*day, "4 days" );
		addItem( 5*day, "5 days" );
		addItem( 7*day, "7 days" );
	}
	
	private void addItem(long ms, String s)
	{
		super.addItem( s, ms + "" );
	}
	
	public boolean setSelected(long msPerScreen)
	{
		// The cache updates even when no item matches, so repeating that same unmatched value
		// returns false without searching.
		if( this.msPerScreen == msPerScreen )
			return false;
		else
			this.msPerScreen = msPerScreen;
		
		final String  s = msPerScreen + "";
		
		for(int i=0; i<getItemCount(); i++)
		{
			String  n = getValue(i);
			if( n.equals(s) )
			{
				super.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}
	
	public long getSelectedMsPerScreen()
	{
		return Long.parseLong( super.getSelectedValue() );
	}
}
