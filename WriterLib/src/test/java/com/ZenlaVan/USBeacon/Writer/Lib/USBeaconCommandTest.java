/*
 * Checks USBeaconCommand's frame builders with an array of data, a single byte and no data: each
 * frame is 18 bytes with the command at index 1.
 */
package com.ZenlaVan.USBeacon.Writer.Lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class USBeaconCommandTest {
	@Test
	public void framesAre18BytesWithCmdAt1AndDataFrom2() {
		byte[] data = {1, 2, 3, 4, 5, 6, 7};
		byte[] frame = USBeaconCommand.genCmdData(USBeaconCommand.CMD_W_BUZZER, data);
		assertEquals(18, frame.length);
		assertEquals(USBeaconCommand.CMD_W_BUZZER, frame[1]);
		// The seven data bytes sit at indices 2 to 8; the end 9 is exclusive.
		assertArrayEquals(data, Arrays.copyOfRange(frame, 2, 9));

		frame = USBeaconCommand.genCmdData(USBeaconCommand.CMD_GET_INFO, (byte)0x55);
		assertEquals(18, frame.length);
		assertEquals(USBeaconCommand.CMD_GET_INFO, frame[1]);
		assertEquals(0x55, frame[2]);

		// With no data the frame is still 18 bytes long.
		frame = USBeaconCommand.genCmd(USBeaconCommand.CMD_CHECK_ACC_UUID);
		assertEquals(18, frame.length);
		assertEquals(USBeaconCommand.CMD_CHECK_ACC_UUID, frame[1]);
	}
}
