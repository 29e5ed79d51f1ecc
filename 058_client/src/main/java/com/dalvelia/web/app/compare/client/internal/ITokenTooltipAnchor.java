package com.dalvelia.web.app.compare.client.internal;

/** Something that has a tool tip. */
public interface ITokenTooltipAnchor {
    /**
     * Holds at most one tooltip; null means none is showing.
     */
    public void setTootip(TokenTooltip ttip);
    public TokenTooltip getTootip();
}
