/*
 * Prints each step of a beep session: the handler keeps the last MSG_BLE_ACK code as two hex
 * digits and prints its payload, the listener echoes its callbacks, and the kept code becomes the
 * status in the write-beacon URL.
 */
package com.ZenlaVan.USBeacon.Example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ZenlaVan.USBeacon.Stub.ShadowBeaconGatt;
import com.ZenlaVan.USBeacon.Stub.StubBeacon;
import com.ZenlaVan.USBeacon.Writer.Lib.BLEManager;
import com.ZenlaVan.USBeacon.Writer.Lib.USBeaconHttpCommandWriter;
import com.ZenlaVan.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's example: beeps the stand-in beacon from stubs/ through BLEManager, reads its version,
 * and builds both report URLs. Robolectric is the Android host; values come from system properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBeaconGatt.class)
public class BeepExample {
	@Test
	public void run() throws InterruptedException {
		// Each value here and below can be set with a -D system property; the default is used
		// otherwise.
		String mac = System.getProperty("beacon.mac", "00:11:22:AA:BB:CC");
		StubBeacon beacon = new StubBeacon(mac, true);
		beacon.setVersion(System.getProperty("beacon.version", "V1.2"));
		// the beacon answers ACK_SUCCESS (0x80), enciphered by XOR with the default key 0x86
		beacon.setAnswer(new byte[] {0x00, (byte)(0x80 ^ 0x86)});

		// A one-element array lets the anonymous handler assign the code; it stays empty if no
		// MSG_BLE_ACK arrives.
		final String[] code = {""};
		BLEManager ble = new BLEManager(RuntimeEnvironment.getApplication());
		ble.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (BLEManager.MSG_BLE_ACK == msg.what) {
					byte[] data = (byte[])msg.obj;
					// arg1 cast to a byte prints as two digits, so ACK_SUCCESS 0x80 shows as 80.
					code[0] = Util.toHexString((byte)msg.arg1);
					System.out.println("handler: MSG_BLE_ACK code " + code[0] + ", bytes [" + Util.toHexString(data, 0, data.length) + "]");
				}
			}
		});
		ble.setOnBLEListener(new BLEManager.onBLEListener() {
			public void onErrorAck(String str) {
				System.out.println("listener: onErrorAck(" + str + ")");
			}

			public void onActionFinished() {
				System.out.println("listener: onActionFinished()");
			}
		});

		// Encoded as BLEManagerTest's beep frame shows: 3000 = 0x0BB8 as B8 0B, 200 as C8 00, 100
		// as 64 00, then 03.
		ble.connectBLE(mac, Integer.getInteger("beacon.freq", 3000), Integer.getInteger("beacon.on", 200),
				Integer.getInteger("beacon.off", 100), Integer.getInteger("beacon.count", 3));
		shadowOf(Looper.getMainLooper()).runOneTask();	// the connection: the beep is written
		ble.readVer();	// still connected: the disconnection comes later
		// Lets the remaining posted work run, including the disconnection, with 50 ms pauses for
		// work off the looper.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		byte[] frame = beacon.getLastFrame();
		// An 18-byte frame prints as 36 hex digits.
		System.out.println("frame the beacon received: " + Util.toHexString(frame, 0, frame.length));
		System.out.println("ver: " + ble.ver);

		USBeaconHttpCommandWriter writer = new USBeaconHttpCommandWriter(System.getProperty("server", "http://localhost:8080/api"));
		String uuid = System.getProperty("uuid", "e2c56db5-dffb-48d2-b060-d0f5a71096e0");
		// The default needs no encoding, so it appears unchanged in the URL.
		System.out.println(writer.getViewedCountUrl(uuid, System.getProperty("major2minor", "00010002")));
		System.out.println(writer.getWriteBeaconUrl(uuid, code[0], mac));
	}
}
