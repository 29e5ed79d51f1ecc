/*
 * Base for montages that map one cached WaveCacheEntry to another. Each has a name and output
 * channel labels that subclasses set through setChannelNames in their constructors.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

public abstract class MontageProcessor
{
    private String name;
    private String[] channelNames;

    public MontageProcessor(String name)
    {
        this.name = name;
    }

    protected void setChannelNames(String[] channelNames)
    {
        this.channelNames = channelNames;
    }

    public String getName()
    {
        return name;
    }

    public String[] getChannelNames()
    {
        return channelNames;
    }

    /**
     * index must lie within the names that have been set.
     */
    public String getChannelName(int index)
    {
        return channelNames[index];
    }

    public abstract WaveCacheEntry process(WaveCacheEntry in);
}
