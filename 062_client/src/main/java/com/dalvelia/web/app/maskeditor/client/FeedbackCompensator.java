package com.dalvelia.web.app.maskeditor.client;

/**
 * Check the feedback from the server, if syncing used for display.
 */
public class FeedbackCompensator {

    /**
     * -2 means nothing pending; a user value of exactly -2 therefore counts as none.
     */
    protected double lastUserVal = -2;

    /**
     * Store last user interaction.
     * 
     * @param pos
     */
    public void setUserInteraction(double pos) {

        lastUserVal = pos;
    }

    /**
     * Check feedback for user interaction. If there is no pending user
     * interaction or the feedback matches it, return true.
     * 
     * @param pos
     * @return
     */
    public boolean update(double pos) {

        // no current user interaction
        if (lastUserVal == -2) {
            return true;
        }

        // no difference, so reset
        if (Math.abs(lastUserVal - pos) < 0.00001) {
            // Matches within 0.00001: user 0.5 with feedback 0.500003 clears the pending value;
            // 0.6 would not.
            lastUserVal = -2;
            return true;
        }

        return false;
    }
}
