/*
 * Keeps six prebuilt grid tables and passes the active one to the Fill base class through
 * getOrder. mode strips the strategy-name prefix and switches fillCur among them, starting from
 * 2x2.
 */
package com.dalvelia.ui.layout;

public class FillFixed extends Fill
{

    protected Dims[] fill1x1,fill1x2,fill2x1,fill2x2,fill2x3,fill3x3;

    protected Dims[] fillCur;

    public FillFixed()
    {
        fill1x1 = new Dims[2];
        // Every slot of a table points to one shared Dims object, and a table holds the grid's
        // cell count plus one slots, so 2x3 gives 7.
        fill1x1[0] = fill1x1[1] = new Dims(1,1);

        fill1x2 = new Dims[2+1];
        fill1x2[1] = fill1x2[2] = fill1x2[0] = new Dims(1,2);

        fill2x1 = new Dims[2+1];
        fill2x1[1] = fill2x1[2] = fill2x1[0] = new Dims(2,1);

        fill2x2 = new Dims[4+1];
        fill2x2[1] = fill2x2[2] = fill2x2[3] = fill2x2[4] = fill2x2[0] = new Dims(2,2);

        fill2x3 = new Dims[6+1];
        fill2x3[1] = fill2x3[2] = fill2x3[3] = fill2x3[4] = fill2x3[5] = fill2x3[6] = fill2x3[0] = new Dims(2,3);

        fill3x3 = new Dims[9+1];
        fill3x3[1] = fill3x3[2] = fill3x3[3] = fill3x3[4] = fill3x3[5] = fill3x3[6] = fill3x3[7] = fill3x3[8] = fill3x3[9] = fill3x3[0] = new Dims(3,3);

        // Default grid until mode picks another.
        fillCur = fill2x2;
    }

    @Override
    protected Dims[] getOrder()
    {
        return fillCur;
    }

    @Override
    public void mode(String type) //type is prefixed by the fill name and one separator character
    {
        // With the name "fixed" this drops six characters, so "fixed:3x3" becomes "3x3"; a string
        // shorter than six characters makes substring throw.
        type = type.substring(this.getName().length()+1);

        // A size that matches no branch leaves the current table in place.
        if(type.equals("1x1"))
        {
            this.fillCur = fill1x1;
        }
        else if(type.equals("1x2"))
        {
            this.fillCur = fill1x2;
        }
        else if(type.equals("2x1"))
        {
            this.fillCur = fill2x1;
        }
	else if(type.equals("2x2"))
        {
            this.fillCur = fill2x2;
        }
	else if(type.equals("2x3"))
        {
            this.fillCur = fill2x3;
        }
        else if(type.equals("3x3"))
        {
            this.fillCur = fill3x3;
        }
    }

    @Override
    public String getName()
    {
        return "fixed";
    }

}
