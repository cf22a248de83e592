/*
 * Checks the two report URLs built by USBeaconHttpCommandWriter, both sent to the addViewdTimes
 * action, with values URL-encoded.
 */
package com.ZenlaVan.USBeacon.Writer.Lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class USBeaconHttpCommandWriterTest {
	@Test
	public void reportUrlsNameTheirValuesEncoded() {
		USBeaconHttpCommandWriter writer = new USBeaconHttpCommandWriter("http://localhost:8080/api");
		String uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
		// '/' encodes as %2F and ':' as %3A; the UUID's letters, digits and hyphens pass
		// unchanged.
		assertEquals("http://localhost:8080/api/addViewdTimes?id=" + uuid + "&time=0001%2F0002",
				writer.getViewedCountUrl(uuid, "0001/0002"));
		assertEquals("http://localhost:8080/api/addViewdTimes?id=" + uuid
				+ "&status=OK&mac=00%3A11%3A22%3AAA%3ABB%3ACC",
				writer.getWriteBeaconUrl(uuid, "OK", "00:11:22:AA:BB:CC"));
	}
}
