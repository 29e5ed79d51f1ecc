/*
 * Provides the start and end dates that bound a diagram's period.
 */
package com.dalvelia.maintenance.internal.client.sta;

import java.time.LocalDate;

public interface IDiagramInfoSource {

	LocalDate getStartDate();
	LocalDate getEndDate();

}
