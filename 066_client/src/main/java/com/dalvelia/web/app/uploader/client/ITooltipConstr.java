/*
 * A factory that builds a tooltip anchored at a given x and y position.
 */
package com.dalvelia.web.app.uploader.client;

public interface ITooltipConstr
{
	public ITooltip createTooltip(int mouseX, int mouseY);
}
