package com.dalvelia.web.updater.internal;

import com.dalvelia.web.updater.internal.devices.DevicesRegistry;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;

import org.json.JSONObject;

public class SystemTelemetry
{

	/**
	 * Returns null when no pool is named Metaspace, so callers must check before use.
	 */
	public static MemoryPoolMXBean getMetaSpace( )
	{
		final List<MemoryPoolMXBean> mBeans = ManagementFactory.getMemoryPoolMXBeans( );
		for ( int i = 0 ; i < mBeans.size( ) ; i++ )
		{
			final MemoryPoolMXBean mBean = mBeans.get( i );
			if ( "Metaspace".equals( mBean.getName( ) ) )
			{
				return mBean;
			}
		}

		return null;
	}

	protected long maxMemory = Runtime.getRuntime( ).maxMemory( ) / 1024;

	protected MemoryPoolMXBean metaSpace = SystemTelemetry.getMetaSpace( );
	protected OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean( );
	protected List<FilesysTelemetry.FilesysRoot> filesys = FilesysTelemetry.getRoots( );

	protected boolean isSunAvailable;

	public SystemTelemetry( )
	{
		try
		{
			// Catching NoClassDefFoundError covers runtimes without the com.sun management
			// classes.
			isSunAvailable = this.osBean instanceof com.sun.management.OperatingSystemMXBean;
		}
		catch ( NoClassDefFoundError ndf )
		{
			isSunAvailable = false;
		}
	}

	/**
	 * Returns the system load average, or the CPU load scaled by the number of
	 * processors if no load average is available.
	 */
	public double getCPULoad( )
	{
		double load = this.osBean.getSystemLoadAverage( );

		// A negative load average means the platform does not provide one.
		if ( load < 0 )
		{
			// try SUN dependent method
			if ( isSunAvailable )
			{
				// Scales the 0..1 CPU fraction to processor units, e.g. 0.5 on 4 CPUs gives 2.0,
				// comparable to a load average.
				load = ((com.sun.management.OperatingSystemMXBean)this.osBean).getSystemCpuLoad( ) * getCPUAvail( );
			}
			// else keep negative value
		}

		return load;
	}

	protected int availCpu = -1;

	public int getCPUAvail( )
	{
		// Cached after the first call; -1 marks "not yet read".
		if ( availCpu == -1 )
		{
			availCpu = this.osBean.getAvailableProcessors( );
		}

		return availCpu;
	}

	public JSONObject getInfo( final JSONObject params )
	{
		{
			final long freeMemory = Runtime.getRuntime( ).freeMemory( ) / 1024;
			final long totalMemory = Runtime.getRuntime( ).totalMemory( ) / 1024;
			// Reports headroom in KiB: max minus used heap, e.g. 1048576 - (524288 - 131072) =
			// 655360.
			params.put( "mem" , this.maxMemory - (totalMemory - freeMemory) );
		}

		if ( metaSpace != null )
		{
			params.put( "met" , metaSpace.getUsage( ).getUsed( ) / 1024 );
		}

		params.put( "cpu" , getCPULoad( ) );

		params.put( "dsk" , FilesysTelemetry.getUsedSpace( filesys ) );

		params.put( "dev" , DevicesRegistry.getInstance( ).getTelemetry( ) );

		return params;
	}

}
