/*
 * Declares an empty class with no fields, methods or state.
 */
package com.dalvelia.web.app.host.client.gui;

public class ClientGUIFactory
{

}
