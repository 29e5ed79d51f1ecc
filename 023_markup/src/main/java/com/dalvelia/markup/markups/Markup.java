/*
 * Base markup holding the uid and scope path, with defaults of not mandatory in secondary capture,
 * ignored visibility settings and always visible.
 */
package com.dalvelia.markup.markups;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.event.EventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Markup implements IMarkup {
    // ---------------------------------------------------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------------------------------------------------
    private static final Logger Log = LoggerFactory.getLogger(Markup.class);

    /**
     * Shared by all markups and filled lazily by generateSR; null means the config has not been
     * read yet.
     */
    protected static Boolean generateSR = null;

    protected int uid;
    /**
     * Not assigned in this class, so getScopePath returns null until a subclass sets it.
     */
    protected String scopePath;

    public Markup(int uid) {
        this.uid = uid;
    }

    public int getUid() {
        return uid;
    }

    public String getScopePath() {
        return scopePath;
    }

    @Override
    public boolean isMandatoryInSecondaryCapture() {
        return false;
    }

    @Override
    public void setVisibility(Dmgr dmgr, Anno user) {
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    protected boolean generateSR() {
        // Reads the config once. Only the exact string "true" enables generation, and any
        // Throwable while reading logs a warning with the session id and caches false.
        if (generateSR == null) {
            try {
                String generate = ConfigAccess.getConfig().getString("markups.sr.generate");
                generateSR = generate != null && "true".equals(generate);
            } catch (Throwable th) {
                Log.warn("{" + EventManager.getCurrentSessionId() + "} Structured Report generation not configured at \"markups.sr.generate\"! using \"false\" by default. ");
                generateSR = false;
            }
        }
        return generateSR;
    }
}
