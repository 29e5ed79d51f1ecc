/*
 * Localised constants with lookup, whose locale() defaults to "en_EN".
 */
package com.dalvelia.web.maintenance.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface MaintenanceMsg extends ConstantsWithLookup {

  @DefaultStringValue( "en_EN" )
  String locale();


}
