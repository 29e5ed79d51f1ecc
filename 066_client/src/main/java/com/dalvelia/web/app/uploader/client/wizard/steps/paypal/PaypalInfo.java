package com.dalvelia.web.app.uploader.client.wizard.steps.paypal;

import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

/**
 * Contains information about the paypal payment success URL and parses it for ASYNCHRON transmission
 * to the payment servelt.
 */
public class PaypalInfo {
    protected String token;
    protected String payer;
    protected boolean sandbox;

    public PaypalInfo(String token, String payer, boolean sandbox) {
        this.token = token;
        this.payer = payer;
        this.sandbox = sandbox;
    }

    /**
     * Returns null unless both token and PayerID appear in the path. Anything other than exactly
     * "true" for sandbox, including a missing value, means live mode.
     */
    public static PaypalInfo parse(String path) {
        String token = ServletUtils.parseCommand(path, "token=");
        String payer = ServletUtils.parseCommand(path, "PayerID=");
        String sndbx = ServletUtils.parseCommand(path, "sandbox=");
        boolean sandbox = "true".equals(sndbx);

        if (token != null && payer != null) {
            return new PaypalInfo(token, payer, sandbox);
        }
        return null;
    }
}
