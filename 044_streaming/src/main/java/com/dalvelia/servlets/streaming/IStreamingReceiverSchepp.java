package com.dalvelia.servlets.streaming;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Callback target for Schepp streaming data; each sample arrives as one JSON object.
 */
public interface IStreamingReceiverSchepp 
{
	boolean getDebugMode();
	void addSamples(ArrayList<JSONObject> samples);
}
