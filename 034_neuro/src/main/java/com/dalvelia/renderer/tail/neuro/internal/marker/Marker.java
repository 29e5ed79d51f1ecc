/*
 * Base for all neuro markers: each holds a string id and exposes its content plus a begin and end
 * time in milliseconds, which subclasses compute. The id prefix characters let subclasses build
 * ids that tell marker kinds apart. The shared field codings name the children that subclasses
 * read from and write to structured report containers.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Coding;

public abstract class Marker
{

    public static final char IdPrefixAll            = '0';
    public static final char IdPrefixSeizure        = '1';
    public static final char IdPrefixPattern        = '2';
    public static final char IdPrefixAeeg           = '3';
    public static final char IdPrefixFrequency      = '4';
    public static final char IdPrefixBurstSuppression = '5';
    public static final char IdPrefixBpm            = '6';
    public static final char IdPrefixUser           = '7';
    public static final char IdPrefixSleepStage    = '8';

    public static final MarkerField FieldTime       = new MarkerField(new Coding("VA", "100050", "Time"));
    public static final MarkerField FieldTimeStep   = new MarkerField(new Coding("VA", "100051", "Time Step"));
    public static final MarkerField FieldType       = new MarkerField(new Coding("VA", "100052", "Type"));
    public static final MarkerField FieldTypes      = new MarkerField(new Coding("VA", "100053", "Types"));
    public static final MarkerField FieldComment    = new MarkerField(new Coding("VA", "100054", "Comment"));

    protected String id;

    /**
     * Puts the prefix character in front of the decimal number, so createId(IdPrefixAeeg, 12)
     * gives "312".
     */
    protected static final String createId(char idPrefix, int id)
    {
        return new StringBuilder(Character.toString(idPrefix)).append(id).toString();
    }

    /**
     * Linear search that returns the index of the first coding whose code equals the given string,
     * or -1 when the array is null or nothing matches.
     */
    protected static final int indexOf(Coding[] array, String code)
    {
        if (array == null)
            return -1;
        for (int i = 0; i < array.length; i++)
            if (array[i].code.equals(code))
                return i;
        return -1;
    }


    public Marker(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public abstract Object getContent();
    public abstract long getBegin();
    public abstract long getEnd();

}
