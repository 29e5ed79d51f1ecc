/*
 * List of Deployment rows, kept in arrival order; each row gets the list's lookup values so one
 * selection can lock all rows.
 */
package com.dalvelia.web.maintenance.client.internal.deployments;

import com.dalvelia.web.maintenance.client.internal.Lines;

public class Deployments
    extends Lines<Deployment>
{
    @Override
    protected void sortedAdd(
        Deployment c )
    {
        this.add( c );
    }
    
    @Override
    protected Deployment create()
    {
        return new Deployment( this.lookup.values() );
    }
}
