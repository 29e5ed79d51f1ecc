/*
 * Stores a load context together with a map of IResolver keyed by string, which callers fill or
 * read through getResolvers. Its done method has an empty body, so completion triggers no
 * requests. The stored root, directive, channel and handlers are only kept as fields.
 */
package com.dalvelia.data;

import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.reference.IResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the resolvers for SOP classes; no resolving is done on completion.
 */
public class SopClassResolver {

	protected IRoot dataRoot;
	protected String hpHandlerDirective;
    protected String chan;

	protected DataManager dm = new DataManager();
	protected IDataHandler reusedHandler;
	protected Map<String, IResolver> resolvers = new HashMap<String, IResolver>();

    public SopClassResolver(IRoot dataRoot, String hpHandlerDirective, String chan) { this(dataRoot, hpHandlerDirective, chan, null); }
    public SopClassResolver(IRoot dataRoot, String hpHandlerDirective, String chan, IDataHandler reusedHandler) {
		super();

		this.dataRoot = dataRoot;
		this.hpHandlerDirective = hpHandlerDirective;
		this.reusedHandler = reusedHandler;
        this.chan = chan;
	}


	/**
	 * Returns the live map, so a caller's changes are seen by this object.
	 */
	public Map<String, IResolver> getResolvers() {
		return resolvers;
	}

	/**
	 * The dump handler and result are ignored.
	 */
	public void done(DumpHandler dumpHandler, SubOperationResult sub) {
	}
}
