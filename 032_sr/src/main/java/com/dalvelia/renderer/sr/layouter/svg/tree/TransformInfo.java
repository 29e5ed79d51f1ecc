package com.dalvelia.renderer.sr.layouter.svg.tree;

/**
 * The transformation factor for a container.
 */
public class TransformInfo {

    /** Contains one value for each transform element. */
    protected double[] vals;

    /** The explicite xml text for trransform. */
    protected String text;

    /** 
     *  Create new transform info.
     *  @param vals The values.
     */
    public TransformInfo(double[] vals) {
        // The array is stored as given, so later changes to it show in this object.
        this.vals = vals;
    }

    /**
     *  @return The values.
     */
    public double[] getValues() {
        return vals;
    }

    /**
     * @param text the transform text.
     */
    public void setText(String text) {
        this.text = text;
    }
    
    /**
     * @return the transform text.
     */
    public String getText() {
        return text;
    }
}
