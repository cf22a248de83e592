package com.ZenlaVan.USBeacon.Stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the beacon, a Bluetooth LE device these machines lack, under Robolectric. It stands at
 * a MAC address; each BluetoothGatt connected there finds service f000 (f001 command, write; f002
 * answer, read) unless left out, and 180A (2A26 version, read), and is told of its connection later
 * on the main looper. It holds no cipher: it keeps what was written and answers what it was given.
 * Tests name ShadowBeaconGatt in their @Config so that disconnections come later too.
 */
public class StubBeacon implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	private final String mAddress;
	private final BluetoothGattService mCmdService = new BluetoothGattService(
			UUID.fromString("0000f000-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService mInfoService = new BluetoothGattService(
			UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic mAckChar = characteristic(mCmdService, "f002", BluetoothGattCharacteristic.PROPERTY_READ);
	private final BluetoothGattCharacteristic mVerChar = characteristic(mInfoService, "2A26", BluetoothGattCharacteristic.PROPERTY_READ);
	private final boolean mHasCmdService;
	private BluetoothGatt mGatt = null;

	public StubBeacon(String address, boolean hasCmdService) {
		mAddress = address;
		mHasCmdService = hasCmdService;
		characteristic(mCmdService, "f001", BluetoothGattCharacteristic.PROPERTY_WRITE);
		ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		device.setGattConnectionInterceptor(this);
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String id, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
				UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb"), properties, 0);
		service.addCharacteristic(c);
		return c;
	}

	public void setVersion(String version) {
		mVerChar.setValue(version.getBytes(StandardCharsets.US_ASCII));
	}

	// the raw answer on f002; null: no answer
	public void setAnswer(byte[] raw) {
		mAckChar.setValue(raw);
	}

	// the last frame written to f001, as it came
	public byte[] getLastFrame() {
		return (null == mGatt) ? null : Shadow.<ShadowBluetoothGatt>extract(mGatt).getLatestWrittenBytes();
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		mGatt = gatt;
		final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		if (mHasCmdService) {
			shadow.addDiscoverableService(mCmdService);
		}
		shadow.addDiscoverableService(mInfoService);
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mAddress));
	}
}
