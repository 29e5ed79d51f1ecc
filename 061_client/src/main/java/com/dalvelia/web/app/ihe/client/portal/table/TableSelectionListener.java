/*
 * Callback that Table invokes on each selection change, passing itself.
 */
package com.dalvelia.web.app.ihe.client.portal.table;

public interface TableSelectionListener
{
    void handleTableSelection( Table table );
}
