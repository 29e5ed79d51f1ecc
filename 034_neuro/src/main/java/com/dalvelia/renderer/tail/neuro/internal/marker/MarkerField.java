/*
 * Pairs the coding that names a value with an optional coding for its unit. The constructors
 * without unit arguments leave the unit null, and the string constructors just build the codings
 * from schema, code and meaning.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker;

import com.dalvelia.sr.tree.Coding;

public class MarkerField
{

    private Coding codingValue;
    private Coding codingUnit;


    public MarkerField(String valSchema, String valCode, String valMeaning, String uniSchema, String uniCode, String uniMeaning)
    {
        this(new Coding(valSchema, valCode, valMeaning), new Coding(uniSchema, uniCode, uniMeaning));
    }

    public MarkerField(String valSchema, String valCode, String valMeaning)
    {
        this(new Coding(valSchema, valCode, valMeaning));
    }

    /**
     * Either coding may be null, since neither is checked.
     */
    public MarkerField(Coding codingValue, Coding codingUnit)
    {
        this.codingValue = codingValue;
        this.codingUnit = codingUnit;
    }

    public MarkerField(Coding codingValue)
    {
        this(codingValue, null);
    }


    public Coding getCodingValue()
    {
        return codingValue;
    }

    public Coding getCodingUnit()
    {
        return codingUnit;
    }

}
