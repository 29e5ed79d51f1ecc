/*
 * Makes the tokens panel produce CompareToken tiles, each using the panel itself as its tooltip
 * anchor.
 */
package com.dalvelia.web.app.compare.client.internal;

import com.dalvelia.web.app.compare.client.common.Tokens;

/**
 * The tokens panel.
 */
public class CompareTokens extends Tokens {
    @Override
    public CompareToken create(Tokens tokens) {
        return new CompareToken(tokens);
    }
}
