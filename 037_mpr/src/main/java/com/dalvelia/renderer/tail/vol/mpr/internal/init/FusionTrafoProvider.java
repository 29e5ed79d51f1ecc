/*
 * Passes a transform stack from one renderer to another. The provider's setTrafo stores the stack
 * in its nested consumer and wakes any waiting threads. The consumer's getTrafo blocks until a
 * stack arrives. The provider's getTrafo always returns null, and its setTrafo returns false while
 * the consumer's returns true.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal.init;

import com.dalvelia.renderer.trafo.TrafoStack;

/**
 * Provides a push-pull-mechanism to share trafo stack of other renderer
 */
public class FusionTrafoProvider implements IFusionTrafoExchanger
{
	protected class FusionTrafoConsumer implements IFusionTrafoExchanger
	{
		protected TrafoStack tStack = null;

		@Override
		public TrafoStack getTrafo()
		{
			synchronized(this)
			{
				if(tStack == null)
				{
					// A single wait of at most ten minutes. After a timeout, an interrupt or a
					// spurious wakeup, null is returned.
					try { wait(10 * 60 * 1000L); } catch(Throwable t) {}
				}
				return tStack;
			}
		}

		@Override
		public boolean setTrafo(TrafoStack trafo)
		{
			return true;
		}
	}

	protected FusionTrafoConsumer consumer = new FusionTrafoConsumer();

	public IFusionTrafoExchanger getConsumer()
	{
		return consumer;
	}

	@Override
	public TrafoStack getTrafo()
	{
		return null;
	}

	@Override
	public boolean setTrafo(TrafoStack trafo)
	{
		synchronized (consumer)
		{
			consumer.tStack = trafo;
			consumer.notifyAll();
		}

		return false;
	}
}
