package com.dalvelia.web.app.host.client.wigs;

/**
 * Mark interface for HostPage wig that should not be removed in HostPage.
 */
public interface IHPNoRemove
{
}
