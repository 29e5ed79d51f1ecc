package com.dalvelia.sr;

/**
 * SR templates.
 */
public interface ITid {}
