package com.dalvelia.config;

import com.dalvelia.config.nodes.ICfgNode;

import java.util.Iterator;

/**
 * @brief IConfig represents a configuration node.
 *        <br>
 *        A hierarchical approach is implemented here, therefore every IConfig is a node
 *        that can be traversed.
 */
public interface IConfig extends ICfgNode {

	/**
	 * @brief Config Key for Version of the build
	 */
	String BUILD_NUMBER = "buildNumber";

	/**
	 * @brief Config Key for Date of the build
	 */
	String BUILD_DATE = "buildDate";

	/**
	 * @brief Config Key for version of the release
	 */
	String RELEASE_NUMBER = "releaseNumber";

	/**
	 * @brief Config Key for date of the release
	 */
	String RELEASE_DATE = "releaseDate";

	/**
	 * @brief Config Key for specifying the program has been released
	 */
	String IsRelease = "isRelease";

	/**
	 * @brief Key for retrieving the application class
	 */
	String ApplicationClass = "class";

	/**
	 * @brief value of {@link #ApplicationClass} for diagnostic applications
	 */
	String ClassDiag = "DIAG";

	/**
	 * @brief value of {@link #ApplicationClass} for viewers
	 */
	String ClassView = "VIEW";

	/**
	 * @brief value of {@link #ApplicationClass} for demo mode
	 */
	String ClassDemo = "DEMO";

	/**
	 * Narrows the inherited lookup to return IConfig so traversal stays within this type.
	 */
	@Override
	IConfig getConfig(final String key);

	Iterator<? extends IConfig> getChildren();

	/**
	 * Plain string write, distinct from the typed put overloads inherited from the node type.
	 */
	void putString(final String key, final String value);

	/**
	 * The prefix is prepended per line for indented dumps of the tree.
	 */
	String toString(final String prefix);

}
