package com.dalvelia.config;

public interface IConfigSource {
	
	/**
	 * @brief Extension Point for extension identification
	 */
	String ExtPt="com.dalvelia.config.ConfigSource";

	/**
	 * @brief Returns the Root Node of the Configuration
	 */
	IConfig getRoot();

	/**
	 * @brief Set the location where the configuration Files are read from and persisted
	 */
	void setLocation(final String location);

	/**
	 * 
	 * @return The location where the configuration Files are read from and persisted
	 */
	String getLocation();
}
