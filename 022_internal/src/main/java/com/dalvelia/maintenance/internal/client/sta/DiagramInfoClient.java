/*
 * Supplies the diagram period, running from an ISO date string (null when none is passed) up to
 * today's date on the system clock.
 */
package com.dalvelia.maintenance.internal.client.sta;

import java.time.LocalDate;

public class DiagramInfoClient implements IDiagramInfoSource {

	protected LocalDate oldestSer;

	public DiagramInfoClient( String oldestSeries ) {
		oldestSer = oldestSeries != null ? LocalDate.parse( oldestSeries ) : null;
	}

	@Override
	public LocalDate getStartDate() {
		return oldestSer;
	}

	@Override
	public LocalDate getEndDate() {
		return LocalDate.now();
	}

}
