/*
 * Declares an IconSource subclass that adds no members of its own.
 */
package com.dalvelia.servlets.internal.icon;

import com.dalvelia.common.icons.IconSource;

public class LogoIconSource extends IconSource
{
}
