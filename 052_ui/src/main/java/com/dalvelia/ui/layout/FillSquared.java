/*
 * Supplies a lookup table to the Fill base class through getOrder and ignores mode. Entry k is a
 * Dims pair whose product is at least k, with the two values never more than one apart, from 1x1
 * up to 4x4.
 */
package com.dalvelia.ui.layout;

public class FillSquared extends Fill
{

    protected Dims[] fillOrder;

    public FillSquared()
    {
        // Sixteen entries for indices 1 to 16, plus the 0x0 slot.
        fillOrder = new Dims[1+8*2];

        fillOrder[0] = new Dims(0,0);

        fillOrder[1] = new Dims(1,1);
        fillOrder[2] = new Dims(1,2);
        fillOrder[3] = new Dims(2,2);
        fillOrder[4] = new Dims(2,2);
        fillOrder[5] = new Dims(2,3);
        fillOrder[6] = new Dims(2,3);
        fillOrder[7] = new Dims(3,3);
        fillOrder[8] = new Dims(3,3);
        fillOrder[9] = new Dims(3,3);
        fillOrder[10] = new Dims(3,4);
	fillOrder[11] = new Dims(3,4);
	fillOrder[12] = new Dims(3,4);
        fillOrder[13] = new Dims(4,4);
	fillOrder[14] = new Dims(4,4);
	fillOrder[15] = new Dims(4,4);
	fillOrder[16] = new Dims(4,4);

    }

    @Override
    protected Dims[] getOrder()
    {
        return fillOrder;
    }

    @Override
    public void mode(String type)
    {
        //NONE!
    }

    @Override
    public String getName()
    {
        return "squared";
    }

}
