/*
 * Runs one short Bluetooth LE session with a beacon. connectBLE opens a GATT connection, and
 * service discovery finds the command, acknowledgement and version characteristics. A buzzer
 * command is then encrypted with a one-byte key and queued, and a background loop thread writes
 * queued commands to the command characteristic while connected. A finished write requests a
 * disconnect and a read of the acknowledgement characteristic, whose decrypted bytes are posted to
 * the caller's Handler. A 10-second timeout on the internal handler, or a disconnect with a
 * failure status, leads to retryConnection, while isCommanding stops a second connectBLE from
 * starting mid-cycle.
 */
package com.ZenlaVan.USBeacon.Writer.Lib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEManager {
	/**
	 * The command characteristic receives encrypted commands and the acknowledgement
	 * characteristic is read after each write; onServicesDiscovered looks up both under
	 * UUID_SERVICE.
	 */
	public static final UUID UUID_SERVICE = UUID.fromString("0000f000-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CMD_CHAR = UUID.fromString("0000f001-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_ACK_CHAR = UUID.fromString("0000f002-0000-1000-8000-00805f9b34fb");

	// ver
	public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	/**
	 * Version characteristic under the Device Information service; reading it through readVer can
	 * replace SECURITY_KEY in onCharacteristicRead.
	 */
	public static final UUID VER_CHAR = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");

	/**
	 * Codes posted to the caller's mHandler: MSG_BLE_CONNECTED_FINISH when the MAC address is
	 * rejected, MSG_BLE_ACK with the command byte in arg1 and the acknowledgement payload in obj.
	 */
	public static final int MSG_BLE_CONNECTED_FINISH = 10000;
	public static final int MSG_BLE_ACK = 11000;
	public static final int MSG_BLE_CONNECT_FAIL = 12000;
	public static final int MSG_BLE_DISCONNECTED = 13000;

	/**
	 * Internal timer message: each connect attempt schedules it TIME_OUT ms ahead, and it is
	 * removed on successful service discovery or when a retry starts.
	 */
	private final int MSG_CONNECT_TIME_OUT = 1000;

	/**
	 * Key for encryptData and decryptData. Being static, a key derived from one device's version
	 * string applies to every instance until the next version read replaces it.
	 */
	private static byte SECURITY_KEY = (byte)0x86;

	private Context mContext = null;

	private Handler mHandler = null;
	BluetoothAdapter mBTAdapter = null;
	public volatile String mBLEAddress = "";
	/**
	 * Overwritten by every onConnectionStateChange whatever the status; isBLEConnected, and so
	 * command queuing and loop writes, depend on it.
	 */
	public volatile int mBLEConnectState = BluetoothGatt.STATE_DISCONNECTED;
	public volatile BluetoothDevice mBLEDevice = null;
	public volatile BluetoothGatt mBLEGatt = null;
	public volatile BluetoothGattService mBLEService = null;
	public volatile BluetoothGattCharacteristic mBLECmdChar = null;
	public volatile BluetoothGattCharacteristic mBLEAckChar = null;

	public volatile BluetoothGattCharacteristic mBLEVerChar = null;

	/**
	 * With a 50 ms tick and a 30 ms write period, the loop writes at most one queued command per
	 * tick.
	 */
	final short TIME_THREAD_SLEEP_TIME = 50;  // thread sleep time OR precision time
	final short TIME_READ_PERIOD = 10;  // read cycle
	short mTimeLastReadPeriod = 0;
	final short TIME_DATA_WRITE_PERIOD = 30;  // write cycle
	short mTimeLastKeyWritePeriod = 0;
	Thread mThreadLoop = null;
	volatile boolean mIsContinue = false; // thread continue flag

	/**
	 * Filled by cmdData on the GATT callback thread and drained by the loop thread; both lock on
	 * the list itself.
	 */
	List<byte[]> mCmdDataList = new ArrayList<byte[]>();
	List<byte[]> mAckDataList = new ArrayList<byte[]>();
	
	public int current_rssi=-1;
	public int realrssi=-1; // average of the last (up to 30) rssi values
	public int rssitotal=0;
	public List<Integer> rssiList=new ArrayList<Integer>();
	

	public String ver="";
	private final int RETRY_TIMES = 3;
	private final int TIME_OUT = 10000;
	/**
	 * Cleared only by finish, after which a failed connection reports an error instead of
	 * reconnecting.
	 */
	private boolean bAutoRetry = true;
	private onBLEListener mBLECallBack=null;

	private int buzzerFreq=0;
	private int buzzerOn=0;
	private int buzzerOff=0;
	private int buzzerCount=0;

	/**
	 * Reconnect attempts in the current cycle; with RETRY_TIMES at 3, one connectBLE leads to at
	 * most four connectGatt calls unless a clean disconnect resets the count.
	 */
	private int u32Retry=0;
	/**
	 * True while a connect cycle is running, from connectBLE until service discovery, a clean
	 * disconnect, a rejected address or exhausted retries.
	 */
	private boolean isCommanding=false;
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	/**
	 * If the system has no BluetoothManager or no adapter, it returns early and mBTAdapter stays
	 * null.
	 */
	public BLEManager(Context context) {
		mContext = context;
		BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (null == btManager) {
			THLLog.d("blem", "get BluetoothManager failed.");
			return;
		}
		mBTAdapter = btManager.getAdapter();
		if (null == mBTAdapter) {
			THLLog.d("blem", "getAdapter failed.");
			return;
		}
		buzzerOff = 0;
	}

	/**
	 * Hands one encrypted packet to the GATT stack; does nothing when the command characteristic
	 * was not found during discovery.
	 */
	private void __cmdData(byte[] data) {
		if (null != mBLECmdChar) {
			if (mBLECmdChar.setValue(data)) {
				if (!mBLEGatt.writeCharacteristic(mBLECmdChar)) {
					THLLog.d("blem", "mBLEGatt.writeCharacteristic() failed");
				}
			} else {
				THLLog.d("blem", "mBLECmdChar.setValue() failed");
			}
		}
	}

	/**
	 * Starts a connect cycle and stores the buzzer parameters that onServicesDiscovered sends once
	 * services are found; a call made while a cycle runs is only logged.
	 */
	public void connectBLE(String address,int freq,int on,int off,int count) {

		if(isCommanding==false) {
			u32Retry=0;

			// Closes any previous GATT and stops the loop before the fields are reused for the new
			// device.
			disconnectBLE();

			isCommanding = true;
			// The timeout is armed before the address check, so the rejection path below has to
			// remove it again.
			handler.sendEmptyMessageDelayed(MSG_CONNECT_TIME_OUT, TIME_OUT);

			buzzerFreq=freq;
			buzzerOn=on;
			buzzerOff=off;
			buzzerCount=count;
			// check mac address valid
			if (!BluetoothAdapter.checkBluetoothAddress(address)) {
				Log.d("blem", "MAC address is wrong.");
				handler.removeMessages(MSG_CONNECT_TIME_OUT);
				if (null != mHandler) {
					mHandler.obtainMessage(MSG_BLE_CONNECTED_FINISH).sendToTarget();
				}
				isCommanding = false;
				return;
			}

			mBLEAddress = address;
			mBLEDevice = mBTAdapter.getRemoteDevice(address);
			mBLEGatt = mBLEDevice.connectGatt(mContext, false, mGattCallback);
		}
		else{
			Log.d("blem", "command is processing.");
		}

	}

	/**
	 * Stops the write loop first, so it cannot write through a GATT object that is being closed,
	 * then closes and drops the GATT and marks the state disconnected.
	 */
	public void disconnectBLE() {
		stopBLELoop();
		if (null != mBLEGatt) {
			mBLEGatt.disconnect();
			mBLEGatt.close();
			mBLEGatt = null;
		}
		mBLEConnectState = BluetoothGatt.STATE_DISCONNECTED;
	}

	/**
	 * Makes the manager final: no more automatic retries and no more listener callbacks.
	 */
	public void finish() {
		disconnectBLE();
		bAutoRetry = false;
		mBLECallBack=null;
	}

	/**
	 * Called after a timeout or a failed disconnect. It cancels the pending timer, waits 500 ms,
	 * then reconnects to the stored device with a fresh timer, or ends the cycle with onErrorAck
	 * once retries run out.
	 */
	private void retryConnection(){

		Log.d("blem", "retryConnection");
		handler.removeMessages(MSG_CONNECT_TIME_OUT);

		try {
			// Blocks the calling thread, which is either the internal handler's thread or the GATT
			// callback thread.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(bAutoRetry&&u32Retry < RETRY_TIMES){

			handler.sendEmptyMessageDelayed(MSG_CONNECT_TIME_OUT,TIME_OUT);
			u32Retry++;
			mBLEGatt = mBLEDevice.connectGatt(mContext, false, mGattCallback);

		}else{
			isCommanding=false;
			if(mBLECallBack!=null)
				mBLECallBack.onErrorAck("disconnected");
		}

	}

	public String getBLEName() {
		return mBLEDevice.getName();
	}

	public String getBLEAddress() {
		return mBLEAddress;
	}

	/**
	 * Replaces any running loop with a new thread that ticks every TIME_THREAD_SLEEP_TIME ms and,
	 * while connected, sends the oldest queued command.
	 */
	private void startBLELoop() {
		stopBLELoop();

		mIsContinue = true;
		mThreadLoop = new Thread(new Runnable() {
			@Override
			public void run() {
				long timeLast = 0;
				long timeCurr = System.currentTimeMillis();
				long timeElapsed = 0;
				while (mIsContinue) {
					// thread sleep
					try {
						Thread.sleep(TIME_THREAD_SLEEP_TIME);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					timeLast = timeCurr;
					timeCurr = System.currentTimeMillis();
					timeElapsed = timeCurr - timeLast;
					// BLE connection is success
					if (isBLEConnected()) {					
					
						// Data write only when it is connected
						mTimeLastKeyWritePeriod -= timeElapsed;
						// The subtraction narrows to short; e.g. 30 - 50 = -20 is not positive, so
						// the period resets to 30 and one command is sent.
						if (0 >= mTimeLastKeyWritePeriod) {
							mTimeLastKeyWritePeriod = TIME_DATA_WRITE_PERIOD;
							// Size is checked without the lock to skip locking on idle ticks, then
							// checked again inside the lock before removing.
							if (0 < mCmdDataList.size()) {
								byte[] data = null;
								synchronized (mCmdDataList) {
									if (0 < mCmdDataList.size()) {
										data = mCmdDataList.remove(0);
									}
								}
								if (null != data) {
									__cmdData(data);
								}
							}
						}
					}
				}
			}
		});

		mIsContinue = true;
		mThreadLoop.start();
		THLLog.d("blem", "startBLELoop()");
	}

	/**
	 * Waits at most 300 ms for the loop to notice the cleared flag, then drops the reference even
	 * if the thread is still alive.
	 */
	private void stopBLELoop() {
		mIsContinue = false;
		if (null != mThreadLoop) {
			if (mThreadLoop.isAlive()) {
				try {
					mThreadLoop.join(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mThreadLoop = null;
		}
	
	}

	public boolean isBLEConnected() {
		return (mBLEConnectState == BluetoothGatt.STATE_CONNECTED);
	}

	/**
	 * Expects the command byte at index 1 and the payload from index 2. It queues an encrypted
	 * copy only while connected, and only for the four command types below; any other command is
	 * dropped.
	 */
	private void cmdData(byte[] data) {
		if (null != data) {
			if (2 >= data.length) {
				THLLog.d("blem", "cmd(" + Util.toHexString(data[1]) + ")");
			} else {
				THLLog.d("blem", "cmd(" + Util.toHexString(data[1]) + "), "
						+ "Data(" + Util.toHexString(data, 2, data.length - 2)  + ")");
			}

			if (isBLEConnected()) {
				byte[] newData = null;
				// The second argument is how many leading bytes get encrypted; for CHECK/SET ACC
				// UUID it is the full buffer, for the others the remaining bytes up to BUF_LEN
				// become random padding.
				switch (data[1]) {
				case USBeaconCommand.CMD_CHECK_ACC_UUID:
				case USBeaconCommand.CMD_SET_ACC_UUID:
					newData = encryptData(data, USBeaconCommand.BUF_LEN);
					break;
				case USBeaconCommand.CMD_GET_INFO:
					newData = encryptData(data, 7);
					break;
				case USBeaconCommand.CMD_W_BUZZER:	// beep

					// Nine bytes cover the header byte, the command byte and the seven-byte buzzer
					// payload built in onServicesDiscovered.
					newData = encryptData(data, 9);
					break;
				default:
					break;
				}
				if (null != newData) {
					synchronized (mCmdDataList) {
						mCmdDataList.add(newData);
					}
				}
			}
		} else {
			THLLog.d("blem", "Command is Null");
		}
	}

	public void clearAllCmd() {
		synchronized (mCmdDataList) {
			mCmdDataList.clear();
		}
	}

	// Command(encrypt)
	private static byte[] encryptData(byte[] data, int len) {
		// Index 0 becomes a random header whose low two bits choose one of four reversible byte
		// transforms. Bytes 1 to len-1 are transformed and the rest, up to BUF_LEN, are
		// randomized, so the input must hold at least BUF_LEN bytes.
		byte[] newData = data.clone();
		Random rand = new Random();
		newData[0] = (byte)(0xFF & rand.nextInt());
		// Unsigned form of the key, used only in the log: 0x86 is -122 as a byte, giving -122 +
		// 256 = 134.
		int sk = (SECURITY_KEY < 0) ? (0xFF + 1 + SECURITY_KEY) : SECURITY_KEY;
		THLLog.d("blem", "sk: " + sk);
		// E.g. a header of 0x4D has low bits 01, so with key 0x86 a byte 0x01 becomes ~(0x01 ^
		// 0x86) = ~0x87 = 0x78.
		switch (newData[0] & 0x03) {
		case 0x00:
			for (int i = (len - 1); 0 < i; i--){
				newData[i] = (byte)(0xFF & (data[i] ^ SECURITY_KEY));
			}
			break;
		case 0x01:
			for (int i = (len - 1); 0 < i; i--){
				newData[i] = (byte)(0xFF & (~(data[i] ^ SECURITY_KEY)));
			}
			break;
		case 0x02:
			for (int i = (len - 1); 0 < i; i--){
				// Rotates each byte left by two bits, e.g. 0x81 becomes 0x06; the sign-extended
				// high bits are masked away.
				newData[i] =  (byte)(0xFF & ( ((byte)(0xFD & (data[i] << 2)) | (byte)(0x03 & (data[i] >>> 6 )) )));
			}
			break;
		case 0x03:
			for (int i = (len - 1); 0 < i; i--){
				// Rotates each byte right by two bits, e.g. 0x81 becomes 0x60.
				newData[i] =  (byte)(0xFF & ( ((byte)(0xC0 & (data[i] << 6)) | (byte)(0x3F & (data[i] >>> 2 )) )));
			}
			break;
		default:
			break;
		}
		// Fills the bytes after the encrypted part with random values, so repeated commands do not
		// send identical packets.
		if (len < USBeaconCommand.BUF_LEN) {
			newData[len] = (byte)(0xFF & rand.nextInt());
			for (int i = USBeaconCommand.BUF_LEN - 1; len < i; i--) {
				newData[i] = (byte)(0xFF & rand.nextInt());
			}
		}
		return newData;
	}

	// ACK(decrypt)
	private static byte[] decryptData(byte[] data) {
		// Reverses encryptData using the mode in the header byte, which encryption leaves
		// untransformed. Modes 0 and 1 reapply the same XOR, while modes 2 and 3 swap the rotation
		// direction, so a mode-2 byte 0x06 is restored to 0x81.
		byte[] newData = data.clone();
		switch (data[0] & 0x03) {
		case 0x00:
			for (int i = data.length - 1; 0 < i; i--) {
				newData[i] = (byte)(data[i] ^ SECURITY_KEY);
			}
			break;
		case 0x01:
			for (int i = data.length - 1; 0 < i; i--) {
				newData[i] = (byte)(~(data[i] ^ SECURITY_KEY));
			}
			break;
		case 0x02:
			for (int i = data.length - 1; 0 < i; i--) {
				newData[i] = (byte)((byte)(0xC0 & (data[i] << 6)) | (byte)(0x3F & (data[i] >>> 2)));
			}
			break;
		case 0x03:
			for (int i = data.length - 1; 0 < i; i--) {
				newData[i] = (byte)((byte)(0xFD & (data[i] << 2)) | (byte)(0x03 & (data[i] >>> 6)));
			}
			break;
		default:
			break;
		}

		return newData;
	}
	
	// Gatt Callback
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// A successful status drives the normal path: connected starts the loop and service
		// discovery, and disconnected ends the cycle with onActionFinished. A failure status that
		// reaches disconnected starts a retry instead.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d("blem", "onConnectionStateChange(" + status + ", " + newState + ")");
			if (BluetoothGatt.GATT_SUCCESS == status) {
				mBLEConnectState = newState;
				switch(mBLEConnectState) {
				case BluetoothProfile.STATE_DISCONNECTED:
						Log.d("blem", "Connection finish. STATE_DISCONNECTED");

						// Runs on the callback thread and joins the loop thread for up to 300 ms.
						disconnectBLE();

						isCommanding=false;
						u32Retry=0;
						if(mBLECallBack!=null)
						{
							mBLECallBack.onActionFinished();
						}
					break;
				case BluetoothProfile.STATE_CONNECTING:
					THLLog.d("blem", "StateChange(" + status + ", STATE_CONNECTING)");
					break;
				case BluetoothProfile.STATE_CONNECTED:
					THLLog.d("blem", "STATE_CONNECTED");
					// The loop starts before discovery so it is ready to drain the buzzer command
					// queued in onServicesDiscovered.
					startBLELoop();
					gatt.discoverServices();
				
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					THLLog.d("blem", "StateChange(" + status + ", STATE_DISCONNECTING)");
					break;
				}
			} else {
				mBLEConnectState = newState;
				switch(mBLEConnectState) {
				case BluetoothProfile.STATE_DISCONNECTED:
					Log.d("blem", "Operation fail, STATE_DISCONNECTED");
					disconnectBLE();
					// Keeps connectBLE blocked while the retry decides whether to reconnect or
					// give up.
					isCommanding=true;
					retryConnection();
					break;
				case BluetoothProfile.STATE_CONNECTING:
					THLLog.d("blem", status + ":StateChange(" + status + ", STATE_CONNECTING)");
					break;
				case BluetoothProfile.STATE_CONNECTED:
					THLLog.d("blem", status + ":STATE_CONNECTED");
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					THLLog.d("blem", status + ":StateChange(" + status + ", STATE_DISCONNECTING)");
					break;
				}
			}
			super.onConnectionStateChange(gatt, status, newState);
		}

		// Clears isCommanding whatever the status. On success it cancels the timeout, stores the
		// characteristics and queues the buzzer command built from the values given to connectBLE.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d("blem", "onServicesDiscovered(" + status + ")");
			isCommanding=false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handler.removeMessages(MSG_CONNECT_TIME_OUT);
				THLLog.d("blem", "onServicesDiscovered(GATT_SUCCESS)");
				BluetoothGattService gattService = gatt.getService(DEVICE_INFO_SERVICE);
				if (null != gattService) {

					mBLEVerChar = gattService.getCharacteristic(VER_CHAR);


				}
				gattService = gatt.getService(UUID_SERVICE);

				if (null != gattService) {
					mBLECmdChar = gattService.getCharacteristic(UUID_CMD_CHAR);
					if (null != mBLECmdChar) {
						THLLog.d("blem", "getCharacteristic(UUID_CMD_CHAR)");
						mBLECmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					} else {
						THLLog.d("blem", "getCharacteristic(UUID_CMD_CHAR) - failed");
					}

					mBLEAckChar = gattService.getCharacteristic(UUID_ACK_CHAR);
					if (null != mBLEAckChar) {
						THLLog.d("blem", "getCharacteristic(UUID_ACK_CHAR)");
					} else {
						THLLog.d("blem", "getCharacteristic(UUID_ACK_CHAR) - failed");
					}

				} else {
					Log.d("blem", "onServicesDiscovered(failed)");
					if(mBLECallBack!=null){
						mBLECallBack.onErrorAck("get UUID Service failed");
					}
				}


				// Little-endian payload, two bytes each for frequency, on time and off time, plus
				// one byte for count; e.g. freq 2000 (0x07D0) gives D0 07.
				byte[] byte_buzzer = new byte[7];
				byte_buzzer[0] =(byte) (buzzerFreq & 0xFF);
				byte_buzzer[1] =(byte) (buzzerFreq >>> 8 & 0xFF);
				byte_buzzer[2] =(byte) (buzzerOn & 0xFF);
				byte_buzzer[3] =(byte) (buzzerOn >>> 8 & 0xFF);
				byte_buzzer[4] =(byte) (buzzerOff & 0xFF);
				byte_buzzer[5] =(byte) (buzzerOff >>> 8 & 0xFF);
				byte_buzzer[6] =(byte) (buzzerCount & 0xFF);

				cmdData(USBeaconCommand.genCmdData(USBeaconCommand.CMD_W_BUZZER, byte_buzzer));
		
				try {
					// Holds the callback thread for 500 ms after queuing, during which the loop
					// thread can write the command.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				Log.d("blem", "Status(service): " + status);
			}
			super.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.d("blem", "onCharacteristicChanged()");
			characteristic.getValue();
			
			super.onCharacteristicChanged(gatt, characteristic);
		}

		// Each completed command write ends the session: a disconnect is requested, and then a
		// read of the acknowledgement characteristic, whose result would go to onAck.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d("blem", "onCharacteristicWrite(" + status + ")");
			mBLEGatt.disconnect();
			if (null != mBLEAckChar &&
					null != mBLEGatt) {
				if (!mBLEGatt.readCharacteristic(mBLEAckChar)) {
					THLLog.d("blem", "gatt.readCharacteristic(mBLEAckChar) failed.");
				}
			}

			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d("blem", "onCharacteristicRead(" + status + ")");
			if (BluetoothGatt.GATT_SUCCESS == status) {
				// The version value may carry a key after "-". The hex key's last byte is inverted
				// and its two hex digits swapped: "79" gives ~0x79 = 0x86, printed as "86",
				// swapped to 0x68. Without a "-" part, the key returns to 0x86.
				if (characteristic==mBLEVerChar) {
					String ver = new String(characteristic.getValue());
					String[] ver_key = ver.split("-");
					String key = "";
					String v = "";

					if(ver_key.length==2){
						ver = ver_key[0];
						byte[] b = (new BigInteger(ver_key[1],16)).toByteArray();
						b[b.length - 1] = (byte)~(b[b.length - 1]);
						key = Util.toHexString(b[b.length - 1]);
						char d0 = key.charAt(0);
						char d1 = key.charAt(1);
						key = "";
						key += d1;
						key += d0;
						b = (new BigInteger(key,16)).toByteArray();
						SECURITY_KEY = (b[b.length - 1]);
						BLEManager.this.ver = ver;
					}else{
						BLEManager.this.ver = ver;
						SECURITY_KEY = (byte)0x86;
					}

					THLLog.d("blem", "mBLEVerChar:ver:"+v+"key:"+Util.toHexString(SECURITY_KEY));
					// Returning here skips the superclass call for version reads.
					return;

				} else {
					byte[] data = characteristic.getValue();
					if (null != data) {
						onAck(data);
						THLLog.d("blem", "Read");
					}
				}
			}
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		// Keeps the newest 30 readings and recomputes their integer mean each time; e.g. -60 and
		// -61 give -121 / 2 = -60, since Java division truncates toward zero.
		public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status){
			current_rssi = rssi;
			if(rssiList.size()==30){
				rssiList.remove(0);
				rssiList.add(rssi);
				for(int i=0;i<rssiList.size();i++){
					rssitotal += rssiList.get(i);
				}
				realrssi=rssitotal/rssiList.size();
				rssitotal=0;
			}else{
				rssiList.add(rssi);
				for(int i=0;i<rssiList.size();i++){
					rssitotal += rssiList.get(i);
				}
				realrssi=rssitotal/rssiList.size();
				rssitotal=0;
			}
		}

	};

	/**
	 * Asynchronous: the version and any key arrive later in onCharacteristicRead.
	 */
	public void readVer(){
		if(mBLEGatt!=null)
			mBLEGatt.readCharacteristic(mBLEVerChar);
	}

	/**
	 * Decrypts an acknowledgement and posts the command byte as arg1 and bytes from index 2 as the
	 * message object.
	 */
	public void onAck(byte[] data) {
		byte[] newData = decryptData(data);
		byte[] ackData = Arrays.copyOfRange(newData, 2, newData.length);
		if (null != mHandler) {
			mHandler.obtainMessage(MSG_BLE_ACK, newData[1], 0, ackData).sendToTarget();
		}
	}

	/**
	 * Created without a Looper argument, so it runs on the Looper of the thread that constructs
	 * the BLEManager, which must have one.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case MSG_CONNECT_TIME_OUT:
					disconnectBLE();
					THLLog.d("blem", "MSG_CONNECT_TIME_OUT");
					retryConnection();

					break;
				default:
					break;
			}


			super.handleMessage(msg);
		}

	};


	/**
	 * Listener calls come from the GATT callback thread or the internal handler's thread, not
	 * necessarily the caller's thread.
	 */
	public void setOnBLEListener(onBLEListener l){
		mBLECallBack=l;
	}

	/**
	 * onErrorAck receives "disconnected" after retries run out, or "get UUID Service failed";
	 * onActionFinished follows a disconnect with success status.
	 */
	public interface onBLEListener{

		void onErrorAck(String str);
		void onActionFinished();

	}

	/**
	 * Logs each discovered service UUID and its characteristic UUIDs in upper case; call it only
	 * after discovery has filled the GATT's service list.
	 */
	public void listService(BluetoothGatt gatt) {
		List<BluetoothGattService> serviceList = gatt.getServices();
		for (BluetoothGattService service : serviceList) {
			Log.d("blem", "serv uuid: " + service.getUuid().toString().toUpperCase());
			List<BluetoothGattCharacteristic> characterList = service.getCharacteristics();
			for (BluetoothGattCharacteristic character : characterList) {
				Log.d("blem", "char uuid: " + character.getUuid().toString().toUpperCase());
				List<BluetoothGattDescriptor> descList = character.getDescriptors();
				for (BluetoothGattDescriptor descriptor : descList) {
				}
			}
		}
	}
}
