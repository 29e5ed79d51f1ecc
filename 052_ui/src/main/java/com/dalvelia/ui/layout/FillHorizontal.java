/*
 * Supplies a fixed lookup table to the Fill base class through getOrder, with no modes. Entry k
 * holds a Dims pair whose two values multiply to at least k, with the second value growing first.
 */
package com.dalvelia.ui.layout;

public class FillHorizontal extends Fill
{

    protected Dims[] fillOrder;

    public FillHorizontal()
    {
        // Covers indices 0 to 14; slot 0 is an empty 0x0 grid.
        fillOrder = new Dims[15];

        fillOrder[0] = new Dims(0,0);

        fillOrder[1] = new Dims(1,1);
        fillOrder[2] = new Dims(1,2);
        fillOrder[3] = new Dims(1,3);
        fillOrder[4] = new Dims(1,4);
        fillOrder[5] = new Dims(2,4);
        fillOrder[6] = new Dims(2,4);
        fillOrder[7] = new Dims(2,4);
        fillOrder[8] = new Dims(2,4);
        fillOrder[9] = new Dims(2,5);

        fillOrder[10] = new Dims(2,5);
	fillOrder[11] = new Dims(2,6);
	fillOrder[12] = new Dims(2,6);
	fillOrder[13] = new Dims(2,7);
	fillOrder[14] = new Dims(2,7);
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
        return "horizontal";
    }

}
