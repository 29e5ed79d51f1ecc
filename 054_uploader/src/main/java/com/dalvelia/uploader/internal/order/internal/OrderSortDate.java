package com.dalvelia.uploader.internal.order.internal;

import com.dalvelia.uploader.internal.order.Order;

import java.util.Comparator;

/**
 * Sorts orders by their creation date, oldest first when ascending, else newest first.
 */
public class OrderSortDate implements Comparator<Order>
{
	protected boolean ascending ;

	public OrderSortDate( final boolean ascending )
	{
		this.ascending = ascending ;
	}

	@Override
	public int compare( final Order o1, final Order o2 )
	{
		final int c = o1.creation.compareTo( o2.creation ) ;
		return this.ascending ? c : -c ;
	}
}
