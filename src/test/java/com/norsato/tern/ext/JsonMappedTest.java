/*
 * Checks that getIdArray on a JsonMapped field gives back a JSON string array's elements unchanged
 * and in their order.
 */
package com.norsato.tern.ext;

import static org.junit.Assert.assertArrayEquals;

import org.json.JSONObject;
import org.junit.Test;

public class JsonMappedTest {

	/** JSON记录里的标识数组，按标识读出 */
	@Test
	public void anArrayOfIds() throws Exception {
		JsonMapped m = new JsonMapped(new JSONObject("{\"ids\":[\"g1@RouteGroup@g1\",\"g2@RouteGroup@g2\"]}"), null);
		assertArrayEquals(new String[] { "g1@RouteGroup@g1", "g2@RouteGroup@g2" }, m.get("ids").getIdArray());
	}
}
