package com.dalvelia.common.servlets.telemetry;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;

/**
 * Load of the machine and of the Java VM: CPU, heap and Metaspace.
 */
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

	/**
	 * @return the heap in use as a fraction of the heap the VM may use, 0..1
	 */
	public double getMemLoad( )
	{
		final Runtime rt = Runtime.getRuntime( );
		return (double) (rt.totalMemory( ) - rt.freeMemory( )) / rt.maxMemory( );
	}

	/**
	 * @return the heap the VM may use, in bytes
	 */
	public long getMemAvail( )
	{
		return Runtime.getRuntime( ).maxMemory( );
	}

	/**
	 * @return the Metaspace in use as a fraction of its limit (of the committed space when it has
	 *         none), -1 without Metaspace
	 */
	public double getMetLoad( )
	{
		if ( metaSpace == null )
		{
			return -1;
		}
		final MemoryUsage usage = metaSpace.getUsage( );
		final long max = (usage.getMax( ) > 0) ? usage.getMax( ) : usage.getCommitted( );
		return (double) usage.getUsed( ) / max;
	}
}
