/*
 * One-character prefixes that begin each marker's "id" and, combined with a type number, form
 * MarkerFilter's lookup keys.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

public class MarkerIds
{
  public static final char IdPrefixAll = '0';
  public static final char IdPrefixSeizure = '1';
  public static final char IdPrefixPattern = '2';
  public static final char IdPrefixAeeg = '3';
  public static final char IdPrefixFrequency = '4';
  public static final char IdPrefixBurstSuppression = '5';
  public static final char IdPrefixBpm = '6';
  public static final char IdPrefixUser = '7';
  public static final char IdPrefixSleepStage = '8';
}
