package com.dalvelia.data;

import static com.dalvelia.data.DataTestSupport.load;
import static com.dalvelia.data.DataTestSupport.response;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.thirdparty.json.Rsp;

import org.junit.jupiter.api.Test;

public class LoadRequestHandlerTest {

	/**
	 * A protocol no data handler is registered for fails the load.
	 */
	@Test
	public void unknownProtocolFails() throws Exception {
		assertEquals("Unknown loading protocol", Rsp.getReasonTitle(response(load("unknown-protocol", "nosuch://somewhere"))));
	}
}
