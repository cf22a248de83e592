/*
 * Runs BLEManager against StubBeacon under Robolectric, recording every handler Message in
 * messages and every listener callback as a string in events. Connections and disconnections
 * arrive as tasks posted to the main looper, so tests call settle to let them run or idleFor to
 * jump the looper clock past retry delays, then assert on the two lists.
 */
package com.ZenlaVan.USBeacon.Writer.Lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ZenlaVan.USBeacon.Stub.ShadowBeaconGatt;
import com.ZenlaVan.USBeacon.Stub.StubBeacon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBeaconGatt.class)
public class BLEManagerTest {
	private static final String MAC = "00:11:22:AA:BB:CC";
	/**
	 * XOR key the manager is expected to use when the version has no key part, as V1.3 below.
	 */
	private static final byte DEFAULT_KEY = (byte)0x86;

	private final List<Message> messages = new ArrayList<Message>();
	private final List<String> events = new ArrayList<String>();
	private BLEManager ble;

	@Before
	public void setUp() {
		ble = new BLEManager(RuntimeEnvironment.getApplication());
		ble.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles the original once handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		});
		ble.setOnBLEListener(new BLEManager.onBLEListener() {
			public void onErrorAck(String str) {
				events.add(str);
			}

			public void onActionFinished() {
				events.add("finished");
			}
		});
	}

	// lets the beacon's later callbacks and BLEManager's write loop run
	private void settle() throws InterruptedException {
		// About 750 ms of real time; idle alone runs only tasks already queued.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * Clearing first keeps earlier messages out, so messages.get(0) is the one this answer
	 * produced.
	 */
	private Message ack(byte[] raw) throws InterruptedException {
		messages.clear();
		ble.onAck(raw);
		settle();
		assertEquals(BLEManager.MSG_BLE_ACK, messages.get(0).what);
		return messages.get(0);
	}

	/**
	 * Each connection attempt to mac, first or retry, adds one recorded gatt.
	 */
	private int gattsAt(String mac) {
		return Shadow.<ShadowBluetoothDevice>extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
				.getBluetoothGatts().size();
	}

	// a beacon without f000 gets no write, so it stays connected
	private StubBeacon connectToBeaconWithoutCommandService() throws InterruptedException {
		StubBeacon beacon = new StubBeacon(MAC, false);
		ble.connectBLE(MAC, 1, 1, 1, 1);
		settle();
		return beacon;
	}

	@Test
	public void beepWritesTheBuzzerFrameThenFinishes() throws Exception {
		StubBeacon beacon = new StubBeacon(MAC, true);
		ble.connectBLE(MAC, 0x0BB8, 0x0102, 300, 5);
		settle();
		// After the write the manager finishes and drops the connection.
		assertEquals(Arrays.asList("finished"), events);
		assertFalse(ble.isBLEConnected());

		byte[] frame = beacon.getLastFrame();
		assertEquals(18, frame.length);
		Message m = ack(frame);
		assertEquals(USBeaconCommand.CMD_W_BUZZER, m.arg1);
		// The first three values go out little-endian in two bytes, the count in one: 0x0BB8 as B8
		// 0B, 0x0102 as 02 01, 300 = 0x012C as 2C 01, then 05.
		assertArrayEquals(new byte[] {(byte)0xB8, 0x0B, 0x02, 0x01, 0x2C, 0x01, 5},
				Arrays.copyOf((byte[])m.obj, 7));
	}

	@Test
	public void badMacFinishesWithoutConnecting() throws Exception {
		// Five octets only, so the address is invalid.
		ble.connectBLE("00:11:22:AA:BB", 1, 1, 1, 1);
		settle();
		assertEquals(BLEManager.MSG_BLE_CONNECTED_FINISH, messages.get(0).what);
		assertNull(ble.mBLEGatt);
	}

	@Test
	public void silentBeaconIsRetriedThreeTimesThenReported() throws Exception {
		ble.connectBLE(MAC, 1, 1, 1, 1);
		// A second call while the first is pending opens no further gatt.
		ble.connectBLE(MAC, 1, 1, 1, 1);
		assertEquals(1, gattsAt(MAC));
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}
		// Four gatts are the first attempt plus three retries; then onErrorAck gets disconnected.
		assertEquals(4, gattsAt(MAC));
		assertEquals(Arrays.asList("disconnected"), events);
	}

	@Test
	public void beaconWithoutCommandServiceIsReported() throws Exception {
		connectToBeaconWithoutCommandService();
		assertEquals(Arrays.asList("get UUID Service failed"), events);
	}

	@Test
	public void versionKeySetsTheCipherKeyAndPlainVersionTheDefault() throws Exception {
		StubBeacon beacon = connectToBeaconWithoutCommandService();
		beacon.setVersion("V1.2-18");
		ble.readVer();
		assertEquals("V1.2", ble.ver);
		// "18": ~0x18 = 0xE7, nibbles swapped: key 0x7E
		Message m = ack(new byte[] {0x00, (byte)(0x80 ^ 0x7E), (byte)(0x07 ^ 0x7E)});
		// Byte 0 is 0x00, so the bytes are only XORed: 0x80 ^ 0x7E ^ 0x7E gives ACK_SUCCESS back
		// and 0x07 the payload.
		assertEquals(USBeaconCommand.ACK_SUCCESS, m.arg1);
		assertArrayEquals(new byte[] {0x07}, (byte[])m.obj);

		beacon.setVersion("V1.3");
		ble.readVer();
		assertEquals("V1.3", ble.ver);
		assertEquals(USBeaconCommand.ACK_SUCCESS, ack(new byte[] {0x00, (byte)(0x80 ^ DEFAULT_KEY)}).arg1);
	}

	@Test
	public void beaconAnswerIsDecipheredToTheHandler() throws Exception {
		// The answer set here reaches the handler after connecting, with no direct onAck call.
		StubBeacon beacon = new StubBeacon(MAC, true);
		// the two low bits of byte 0 choose the cipher: 1 is the inverted XOR with the key
		beacon.setAnswer(new byte[] {0x01, (byte)~(0x80 ^ DEFAULT_KEY), (byte)~(0x07 ^ DEFAULT_KEY)});
		ble.connectBLE(MAC, 1, 1, 1, 1);
		settle();
		Message m = messages.get(0);
		assertEquals(BLEManager.MSG_BLE_ACK, m.what);
		assertEquals(USBeaconCommand.ACK_SUCCESS, m.arg1);
		assertArrayEquals(new byte[] {0x07}, (byte[])m.obj);
	}

	@Test
	public void rssiIsTheMeanOfTheLast30() throws Exception {
		connectToBeaconWithoutCommandService();
		ShadowBluetoothGatt gatt = Shadow.extract(ble.mBLEGatt);
		gatt.setRssi(-100);
		ble.mBLEGatt.readRemoteRssi();
		gatt.setRssi(-50);
		// After -100 come 30 readings of -50: the mean of the last 30 is -50, of all 31 it would
		// be about -51.6.
		for (int i = 0; i < 30; i++) {
			ble.mBLEGatt.readRemoteRssi();
		}
		assertEquals(-50, ble.current_rssi);
		assertEquals(-50, ble.realrssi);
	}

	@Test
	public void listServiceLogsEachUuid() throws Exception {
		connectToBeaconWithoutCommandService();
		ShadowLog.clear();
		// With no f000 service, 180A is logged first and its 2A26 characteristic next.
		ble.listService(ble.mBLEGatt);
		assertEquals("serv uuid: 0000180A-0000-1000-8000-00805F9B34FB", ShadowLog.getLogsForTag("blem").get(0).msg);
		assertEquals("char uuid: 00002A26-0000-1000-8000-00805F9B34FB", ShadowLog.getLogsForTag("blem").get(1).msg);
	}

	@Test
	public void debugLogReachesAndroidLog() throws Exception {
		connectToBeaconWithoutCommandService();
		assertTrue(ShadowLog.getLogsForTag("blem").stream().anyMatch(l -> "STATE_CONNECTED".equals(l.msg)));
	}

	@Test
	public void finishStopsRetriesAndEndsTheSession() throws Exception {
		String silent = "00:11:22:AA:BB:DD";
		// Nothing answers at this address; finish must cancel the pending retries, so 1 gatt
		// remains after 40 s.
		ble.connectBLE(silent, 1, 1, 1, 1);
		ble.finish();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals(1, gattsAt(silent));

		connectToBeaconWithoutCommandService();
		assertTrue(ble.isBLEConnected());
		assertEquals(MAC, ble.getBLEAddress());
		ShadowBluetoothGatt gatt = Shadow.extract(ble.mBLEGatt);
		// ShadowBeaconGatt reports no disconnection after close, so the listener hears nothing
		// from this finish.
		ble.finish();
		assertFalse(ble.isBLEConnected());
		assertTrue(gatt.isClosed());
		assertTrue(events.isEmpty());
	}
}
