package com.dalvelia.common.servlets;

/**
 * Marks a servlet that answers only requests whose credentials pass the access check of
 * {@link SecureServlet}.
 */
public interface ISecureServlet {
}
