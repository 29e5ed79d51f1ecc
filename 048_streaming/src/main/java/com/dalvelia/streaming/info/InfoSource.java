/*
 * Base for info sources; it keeps the configuration string given at construction and returns it
 * from getCfg.
 */
package com.dalvelia.streaming.info;

public abstract class InfoSource implements IInfoSource {
    protected String cfg;

    public InfoSource(String cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getCfg() {
        return cfg;
    }
}
