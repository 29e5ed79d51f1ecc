package com.dalvelia.config.nodes;

/**
 * Base interface to allow storing nodes and values in one list
 */
public interface ICfg {

}
