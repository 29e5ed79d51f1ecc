/*
 * Token container whose factory builds an ImageSetToken, passing itself as the tooltip anchor.
 */
package com.dalvelia.web.app.compare.client.imagesets;

import com.dalvelia.web.app.compare.client.common.Token;
import com.dalvelia.web.app.compare.client.common.Tokens;

public class ImageSetsTokens extends Tokens
{
	@Override
	public			Token	create(Tokens tokens)
					{	return new ImageSetToken(tokens);
					}
}
