package com.ZenlaVan.USBeacon.Stub;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the stand-in beacon: as the real Bluetooth stack does, disconnect() reports the
 * disconnection later (on the main looper), once, and not after close().
 */
@Implements(BluetoothGatt.class)
public class ShadowBeaconGatt extends ShadowBluetoothGatt {
	@RealObject
	private BluetoothGatt mGatt;

	@Implementation
	@Override
	protected void disconnect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (isConnected()) {
				notifyDisconnection(mGatt.getDevice().getAddress());
			}
		});
	}
}
