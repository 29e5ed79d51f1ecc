/*
 * Contract for an item that writes itself to a servlet response and reports success.
 */
package com.dalvelia.maintenance.internal.client.res;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public interface IResource {

    boolean write( OutputStream out, HttpServletResponse resp ) throws IOException;

}
