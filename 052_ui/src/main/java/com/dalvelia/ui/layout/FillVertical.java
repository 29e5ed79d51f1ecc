/*
 * Supplies a lookup table to the Fill base class through getOrder and ignores mode. It is the
 * horizontal table with the two Dims values swapped: the first value grows to 4, then the second
 * becomes 2.
 */
package com.dalvelia.ui.layout;

public class FillVertical extends Fill
{

    protected Dims[] fillOrder;

    public FillVertical()
    {
        // Covers indices 0 to 14; entry 9 is (5,2), product 10.
        fillOrder = new Dims[15];

        fillOrder[0] = new Dims(0,0);

        fillOrder[1] = new Dims(1,1);
        fillOrder[2] = new Dims(2,1);
        fillOrder[3] = new Dims(3,1);
        fillOrder[4] = new Dims(4,1);
        fillOrder[5] = new Dims(4,2);
        fillOrder[6] = new Dims(4,2);
        fillOrder[7] = new Dims(4,2);
        fillOrder[8] = new Dims(4,2);
        fillOrder[9] = new Dims(5,2);

        fillOrder[10] = new Dims(5,2);
	fillOrder[11] = new Dims(6,2);
        fillOrder[12] = new Dims(6,2);
        fillOrder[13] = new Dims(7,2);
        fillOrder[14] = new Dims(7,2);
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
        return "vertical";
    }

}
