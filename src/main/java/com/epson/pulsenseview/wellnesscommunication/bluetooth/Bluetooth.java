/*
 * Wraps the Android Bluetooth LE API as a callback-based client for one connected peripheral at a
 * time: it turns the adapter on or off, scans, connects, and reads, writes and subscribes to GATT
 * characteristics. Public operations take a one-permit semaphore and check the adapter and
 * connection state. A failed check is answered at once through a Caller.post helper. Otherwise the
 * callback is stored in a map keyed by the normalized characteristic UUID, a timeout timer is
 * started, and the request goes to the stack. The BluetoothGattCallback answers the stored
 * callback when the stack replies, the timer answers it with CommandTimeoutError if it does not,
 * and a disconnect fails every pending one. Instances come from create, which registers broadcast
 * receivers that destroy unregisters.
 */
package com.epson.pulsenseview.wellnesscommunication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.epson.pulsenseview.wellnesscommunication.callback.CompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.ConnectCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.DisconnectCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.NotificationCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.ReadResultCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.ScanCallback;
import com.epson.pulsenseview.wellnesscommunication.callback.WriteCompletionCallback;
import com.epson.pulsenseview.wellnesscommunication.constant.Configuration;
import com.epson.pulsenseview.wellnesscommunication.constant.ErrorCode;
import com.epson.pulsenseview.wellnesscommunication.constant.Result;
import com.epson.pulsenseview.wellnesscommunication.utility.BinaryUtils;
import com.epson.pulsenseview.wellnesscommunication.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Implements LeScanCallback so the instance can pass itself to startLeScan and stopLeScan and
 * receive each advertisement in onLeScan.
 */
public class Bluetooth implements BluetoothAdapter.LeScanCallback {

	/// Bluetooth Adapter
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Used only by retrieveConnectedPeripherals to list GATT connections; the adapter field serves
	 * every other call.
	 */
	private BluetoothManager mBluetoothManager;
	/// Peripheral
	private BluetoothGatt mBluetoothGatt;
	/// Semaphore for serial handling
	private Semaphore mSemaphore = new Semaphore(1);
	/// Application context
	private Context mContext;
	/// Timeout Interval
	private long mTimeoutInterval;
	/// Scan Callback
	private ScanCallback mScanCallback;
	/// Scan Product Name
	private String[] mScanProductNames;
	/// Connect Callback
	private ConnectCallback mConnectCallback;
	/// Connecting Peripheral
	private Peripheral mPeripheral;
	/// Enable Callback
	private CompletionCallback mEnableCallback;
	/// Disable Callback
	private CompletionCallback mDisableCallback;
	/// Disconnect Callback
	private Map<String, DisconnectCallback> mDisconnectCallbackMap = new ConcurrentHashMap<String, DisconnectCallback>();
	/// Read Callback
	private Map<String, ReadResultCallback> mReadCallbackMap = new ConcurrentHashMap<String, ReadResultCallback>();
	/// Write Completion Callback
	private Map<String, WriteCompletionCallback> mWriteCallbackMap = new ConcurrentHashMap<String, WriteCompletionCallback>();
	/// Notification Callback Registration Completion Callback
	private Map<String, CompletionCallback> mSetNotificationCallbackMap = new ConcurrentHashMap<String, CompletionCallback>();
	/// Notification Callback
	private Map<String, NotificationCallback> mNotificationCallbackMap = new ConcurrentHashMap<String, NotificationCallback>();
	/// Timer
	private Map<String, Timer> mTimeoutTimer = new ConcurrentHashMap<String, Timer>();

	/**
	 * UUID of the standard Client Characteristic Configuration descriptor (0x2902). A client
	 * writes this descriptor to switch notifications or indications on or off at the peripheral.
	 */
	private final static String DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Returns null when the system has no BluetoothManager or no adapter. In that case no receiver
	 * is registered, so there is nothing to unregister.
	 */
	public static Bluetooth create(Context context, Configuration configuration) {

		Bluetooth instance = new Bluetooth();

		instance.mContext = context;
		instance.mTimeoutInterval = configuration.getTimeoutInterval();

		instance.mBluetoothManager = (BluetoothManager) (context.getSystemService(Context.BLUETOOTH_SERVICE));
		if (instance.mBluetoothManager == null) {
			Logger.e(Logger.m() + ": Failed to get BluetoothManager.");
			return null;
		}

		instance.mBluetoothAdapter = instance.mBluetoothManager.getAdapter();

		if (instance.mBluetoothAdapter == null) {
			Logger.e(Logger.m() + ": Failed to get BluetoothAdapter.");
			return null;
		}

		// Register Receivers
		context.registerReceiver(
			instance.mBluetoothStateChangeReceiver,
			new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
		);
		// The bond-state and ACL receivers only log, while the adapter-state receiver also answers
		// pending enable and disable requests.
		context.registerReceiver(
			instance.mBondStateChangeReceiver,
			new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
		);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.registerReceiver(
			instance.mAclReceiver,
			filter
		);
		// This flag lets destroy unregister at most once. A second destroy skips
		// unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
		// registered.
		instance.mIsReceiverRegistered = true;
		return instance;
	}

	/**
	 * Unregisters the receivers, then runs disconnectPeripheral, which drops every pending
	 * callback without calling it and closes any open GATT connection.
	 */
	public void destroy() {

		Logger.d(Logger.m());

		if (mIsReceiverRegistered) {
			// Unregister Receiver
			mContext.unregisterReceiver(mBluetoothStateChangeReceiver);
			mContext.unregisterReceiver(mBondStateChangeReceiver);
			mContext.unregisterReceiver(mAclReceiver);
			mIsReceiverRegistered = false;
		}

		disconnectPeripheral();
	}

	/**
	 * Only timers started after this call use the new interval; a timer already scheduled keeps
	 * the delay it was given.
	 */
	public void setConfiguration(Configuration configuration) {

		mTimeoutInterval = configuration.getTimeoutInterval();
	}

	/**
	 * The semaphore has one permit and is not reentrant. A thread that holds it and calls lock
	 * again blocks, so no method calls another locked method while holding it.
	 */
	private void lock() {

		try {
			mSemaphore.acquire();
			Logger.d(Logger.m() + ": get lock");
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void unlock() {

		mSemaphore.release();
		Logger.d(Logger.m() + ": release lock");
	}

	public boolean isEnabled() {

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * Answers at once, without the lock, when there is no adapter or it is already on. Otherwise
	 * the callback is stored and answered later by the adapter-state receiver when it sees
	 * STATE_ON.
	 */
	public void enable(final CompletionCallback callback) {

		if (mBluetoothAdapter == null) {
			CompletionCallback.Caller.post(
				callback,
				new Result(ErrorCode.BluetoothUnavailable)
			);
			return;
		}

		if (isEnabled()) {
			CompletionCallback.Caller.post(
				callback,
				new Result(ErrorCode.NoError)
			);
			return;
		}

		// The lock only guards storing the callback and the enable request; the answer comes from
		// the broadcast receiver.
		lock();
		mEnableCallback = callback;
		mBluetoothAdapter.enable();
		unlock();
	}

	/**
	 * Mirrors enable: answers at once when there is no adapter or it is already off, and otherwise
	 * waits for STATE_OFF in the adapter-state receiver.
	 */
	public void disable(final CompletionCallback callback) {

		if (mBluetoothAdapter == null) {
			CompletionCallback.Caller.post(
				callback,
				new Result(ErrorCode.BluetoothUnavailable)
			);
			return;
		}

		if (!isEnabled()) {
			CompletionCallback.Caller.post(
				callback,
				new Result(ErrorCode.NoError)
			);
			return;
		}

		lock();
		mDisableCallback = callback;
		mBluetoothAdapter.disable();
		unlock();
	}

	/**
	 * Completes pending enable or disable requests from adapter-state broadcasts. Intermediate
	 * TURNING states are only logged. Each stored callback is cleared after it is posted, so it is
	 * answered once.
	 */
	private final BroadcastReceiver mBluetoothStateChangeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
			int prevState = extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);

			Logger.v(Logger.m() + " - [" + stateName(prevState) +
				"] -> [" + stateName(state) + "]");

			if (mEnableCallback != null && state == BluetoothAdapter.STATE_ON) {

				CompletionCallback.Caller.post(
					mEnableCallback,
					new Result(ErrorCode.NoError)
				);
				mEnableCallback = null;
			}

			if (mDisableCallback != null && state == BluetoothAdapter.STATE_OFF) {
				CompletionCallback.Caller.post(
					mDisableCallback,
					new Result(ErrorCode.NoError)
				);
				mDisableCallback = null;
			}
		}

		// Used only to build the log line; unknown values show their number, e.g.
		// STATE_UNKNOWN(99).
		private String stateName(int state) {

			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					return "STATE_OFF";

				case BluetoothAdapter.STATE_ON:
					return "STATE_ON";

				case BluetoothAdapter.STATE_TURNING_ON:
					return "STATE_TURNING_ON";

				case BluetoothAdapter.STATE_TURNING_OFF:
					return "STATE_TURNING_OFF";

				default:
					return "STATE_UNKNOWN(" + state + ")";
			}
		}
	};

	/**
	 * Only one scan runs at a time. While mScanCallback is set, another call gets IsBusy, and the
	 * first callback stays active until stopScan.
	 */
	public void scanPeripherals(String[] serviceUUIDs, String[] productNames, ScanCallback callback) {

		Logger.d(Logger.m() + ": hashCode = " + this.hashCode());

		lock();

		if (mBluetoothAdapter == null) {

			ScanCallback.Caller.post(
					callback,
					null,
					null,
					new Result(ErrorCode.BluetoothUnavailable)
			);

			unlock();
			return;
		}

		if (mScanCallback != null) {

			ScanCallback.Caller.post(
					callback,
					null,
					null,
					new Result(ErrorCode.IsBusy)
			);

			unlock();
			return;
		}

		mScanCallback = callback;
		// Kept for onLeScan, which reports only devices whose name is in this array; null means no
		// name filter.
		mScanProductNames = productNames;

		boolean result = true;

		// A null or empty UUID array starts an unfiltered scan. Otherwise the strings are
		// normalized by formatUuid and passed as the service filter.
		if (serviceUUIDs != null && serviceUUIDs.length > 0) {
			result = mBluetoothAdapter.startLeScan(uuidsFromStrings(serviceUUIDs), this);
		}
		else {
			result = mBluetoothAdapter.startLeScan(this);
		}

		// If the scan could not start, the callback is cleared after the failure is posted so a
		// later scan is not refused with IsBusy.
		if (!result) {
			ScanCallback.Caller.post(
					mScanCallback,
					null,
					null,
					new Result(ErrorCode.ExecutionFailure)
			);
			mScanCallback = null;
		}

		unlock();
	}

	/**
	 * Clears the callback even when there is no adapter. Advertisements that still arrive are
	 * dropped by the null check in onLeScan.
	 */
	public void stopScan() {

		Logger.d(Logger.m() + ": hashCode = " + this.hashCode());

		lock();

		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(this);
		}

		mScanCallback = null;

		unlock();
	}

	/**
	 * Each advertisement is reported separately, so the same device can be posted many times with
	 * changing rssi and scan record.
	 */
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

		Logger.d(Logger.m() + " - name: " + device.getName() + " [" + device.getAddress() + "]");

		if (mScanCallback != null) {

			// Names must match exactly. With {"A","B"}, a device named "C" is skipped, an empty
			// array skips every device, and a device with a null name matches only if the array
			// holds null.
			if( null!=mScanProductNames ) {
				if( ! Arrays.asList(mScanProductNames).contains(device.getName()) ) {
					return;
				}
			}

			boolean isBonded = device.getBondState()==BluetoothDevice.BOND_BONDED;

			Peripheral p = Peripheral.create(device.getName(), device.getAddress(),rssi,isBonded);

			ScanCallback.Caller.post(
				mScanCallback,
				p,
				scanRecord,
				new Result(ErrorCode.NoError)
			);
		}
	}

	/**
	 * Returns null when there is no adapter. Otherwise it returns LE and dual-mode bonded devices,
	 * with rssi 0 and bonded true, since nothing was scanned.
	 */
	public Set<Peripheral> retrieveBondedPeripherals() {

		if( null==mBluetoothAdapter ) return null;

		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();

		Set<Peripheral> peripherals = new HashSet<Peripheral>();

		for( BluetoothDevice d : devices) {
			if( null==d ) continue;

			// Classic-only and unknown-type devices are left out, because only LE devices can be
			// used through the GATT calls in this class.
			if( d.getType()==BluetoothDevice.DEVICE_TYPE_LE || d.getType()==BluetoothDevice.DEVICE_TYPE_DUAL ) {
				peripherals.add(Peripheral.create(d.getName(), d.getAddress(), 0, true));
			}
		}
		return peripherals;
	}

	/**
	 * Lists devices the system reports as connected over GATT, filtered to LE and dual types, with
	 * their current bond state and rssi 0.
	 */
	public Set<Peripheral> retrieveConnectedPeripherals() {

		if( null==mBluetoothManager ) return null;

		List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

		Set<Peripheral> peripherals = new HashSet<Peripheral>();

		for( BluetoothDevice d : devices) {
			if( null==d ) continue;

			if( d.getType()==BluetoothDevice.DEVICE_TYPE_LE || d.getType()==BluetoothDevice.DEVICE_TYPE_DUAL ) {
				peripherals.add(Peripheral.create(d.getName(), d.getAddress(), 0, (d.getBondState()==BluetoothDevice.BOND_BONDED)));
			}
		}
		return peripherals;
	}

	/**
	 * The uuid argument is the device's hardware address, handed to getRemoteDevice, which throws
	 * IllegalArgumentException if the string is not a valid address.
	 */
	public Peripheral retrievePeripheral(String uuid) {

		if (mBluetoothAdapter == null || uuid == null) {
			return null;
		}

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(uuid);

		if( mBluetoothAdapter.isEnabled() ) {
			boolean bonded = device.getBondState()==BluetoothDevice.BOND_BONDED;
			return Peripheral.create(device.getName(), device.getAddress(), 0, bonded);
		}

		// With the adapter off, the device is not queried: the peripheral gets an empty name and
		// bonded false.
		return Peripheral.create("",device.getAddress(), 0, false);
	}

	/**
	 * Starts a connection whose result comes back through mBluetoothGattCallback. The path is
	 * onConnectionStateChange(CONNECTED), then discoverServices, then onServicesDiscovered, which
	 * posts mPeripheral with NoError. A second call while one is pending gets IsBusy.
	 */
	public void connectPeripheral(Peripheral peripheral, ConnectCallback callback) {

		lock();

		if (mBluetoothAdapter == null) {
			ConnectCallback.Caller.post(
				callback,
				null,
				new Result(ErrorCode.BluetoothUnavailable)
			);
			unlock();
			return;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			ConnectCallback.Caller.post(
				callback,
				null,
				new Result(ErrorCode.BluetoothUnavailable)
			);
			unlock();
			return;
		}

		if (mConnectCallback != null) {
			ConnectCallback.Caller.post(
				callback,
				null,
				new Result(ErrorCode.IsBusy)
			);
			unlock();
			return;
		}

		// Stored so onServicesDiscovered can hand the same Peripheral object back to the caller.
		mPeripheral = peripheral;
		mConnectCallback = callback;

		// getUuid is used as the device address, the same way retrievePeripheral takes its uuid
		// argument.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mPeripheral.getUuid());
		// run on the main looper (handler)

		new Handler(mContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {

				lock();

				// This runs later on the main looper and takes the lock itself, because the
				// enclosing call may already have released it. autoConnect false asks for a direct
				// connection rather than waiting in the background.
				mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
				if (mBluetoothGatt != null) {
					Logger.v("connectPeripheral() - BluetoothGatt[" + mBluetoothGatt.hashCode() + "]");
				}
				else {
					Logger.v("connectGatt() - failed.");
					ConnectCallback.Caller.post(
							mConnectCallback,
							null,
							new Result(ErrorCode.ExecutionFailure)
					);
					mConnectCallback = null;
				}

				unlock();
			}
		});

		// The lock is released before the posted connect runs. mConnectCallback stays set
		// meanwhile, so concurrent connects still get IsBusy.
		unlock();
	}

	/**
	 * Tears down the connection from the caller's side. Every stored callback is dropped without
	 * being called, timers are cancelled, and the GATT client is closed.
	 */
	public void disconnectPeripheral() {

		lock();

		final BluetoothGatt gatt = mBluetoothGatt;

		// Nulling the field first makes onConnectionStateChange ignore any event that still
		// arrives for this connection, so no disconnect callbacks fire for a disconnect the caller
		// asked for.
		mBluetoothGatt = null;

		mPeripheral = null;
		mConnectCallback = null;
		mEnableCallback = null;
		mDisableCallback = null;

		mReadCallbackMap.clear();
		mWriteCallbackMap.clear();
		mSetNotificationCallbackMap.clear();
		mNotificationCallbackMap.clear();
		mDisconnectCallbackMap.clear();

		// Cancelled here so no timeout fires later and looks up maps that were just emptied.
		cancelAllTimeoutTimer();

		closeGatt(gatt);
		unlock();
	}

	/**
	 * Does nothing for null. Otherwise close is posted to the main looper, the same thread
	 * connectGatt is called on, and runs after this method returns.
	 */
	private void closeGatt(final BluetoothGatt gatt) {

		if (gatt == null) return;

		// run on the main looper (handler)
		new Handler(mContext.getMainLooper()).post(new Runnable() {
			public void run() {
				gatt.close();
			}
		});
	}

	/**
	 * Receives GATT events from the stack. Read, write and descriptor results remove their stored
	 * callback by normalized characteristic UUID and cancel its timer, so each request is answered
	 * once.
	 */
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

		// Runs under the lock because it changes mBluetoothGatt and mPeripheral, which the locked
		// public methods also use.
		public void onConnectionStateChange(BluetoothGatt gatt, int statusCode, int newState) {

			Logger.v(Logger.m() + " - status:" + statusCode + ", state:" + stateName(newState));

			lock();

			// A null field means disconnectPeripheral already released this connection, or an
			// earlier disconnect event was handled, so the event is ignored.
			if (mBluetoothGatt == null) {
				Logger.v(Logger.m() + " - ignore due to mBluetoothGatt == null");
				unlock();
				return;
			}

			// A failed status ends a pending connect with UnknownError carrying the stack's status
			// code, before the new state is looked at.
			if (statusCode != BluetoothGatt.GATT_SUCCESS) {

				if (mConnectCallback != null) {
					ConnectCallback.Caller.post(
						mConnectCallback,
						null,
						new Result(ErrorCode.UnknownError, statusCode)
					);
					mConnectCallback = null;
				}
			}

			switch (newState) {

				case BluetoothGatt.STATE_CONNECTED:

					Logger.d(Logger.m() + " - start discover services");

					// Connection is not reported until services are found, because the read, write
					// and notification calls need getService to succeed.
					boolean result = mBluetoothGatt.discoverServices();

					// fail to discover
					if (!result && mConnectCallback != null) {
						Logger.e(Logger.m() + " - failed to discoverServices()");
						ConnectCallback.Caller.post(
								mConnectCallback,
								null,
								new Result(ErrorCode.ServiceNotFound)
						);
						mConnectCallback = null;
					}
					break;

				case BluetoothGatt.STATE_DISCONNECTED:

					// Pending requests are failed by notifyDisconnect below, so their timers must
					// not fire afterwards.
					cancelAllTimeoutTimer();

					closeGatt(mBluetoothGatt);

					// Release references held for the connection.
					mPeripheral = null;
					mBluetoothGatt = null;
					// Notification callbacks are cleared here, but disconnect observers are
					// cleared inside notifyDisconnect after they have been notified.
					mNotificationCallbackMap.clear();

					// A disconnect while connecting is reported to the connect caller as
					// UnknownError; only an established connection goes through notifyDisconnect.
					if (mConnectCallback != null) {
						ConnectCallback.Caller.post(
							mConnectCallback,
							null,
							new Result(ErrorCode.UnknownError, statusCode)
						);
						mConnectCallback = null;
					} else {
						notifyDisconnect(statusCode);
					}
					break;
			}

			unlock();
		}

		private String stateName(int state) {

			switch (state) {

				case BluetoothGatt.STATE_DISCONNECTED:
					return "STATE_DISCONNECTED";

				case BluetoothGatt.STATE_CONNECTING:
					return "STATE_CONNECTING";

				case BluetoothGatt.STATE_CONNECTED:
					return "STATE_CONNECTED";

				case BluetoothGatt.STATE_DISCONNECTING:
					return "STATE_DISCONNECTING";

				default:
					return "STATE_UNKNOWN";
			}
		}

		// Fails every pending read, write and notification request with BluetoothDidDisconnect and
		// the stack status, then empties those maps.
		private void notifyDisconnect(int statusCode) {

			boolean handled = false;
			Result result = new Result(ErrorCode.BluetoothDidDisconnect, statusCode);

			if (mConnectCallback != null) {
				ConnectCallback.Caller.post(
					mConnectCallback,
					null,
					result
				);
				mConnectCallback = null;
				return;
			}

			for( ReadResultCallback c : mReadCallbackMap.values() ) {
				ReadResultCallback.Caller.post(
						c,
						null,
						result
				);
				handled = true;
			}
			mReadCallbackMap.clear();

			for( Map.Entry<String,WriteCompletionCallback> entry : mWriteCallbackMap.entrySet() ) {
				String uuid = entry.getKey();
				WriteCompletionCallback c = entry.getValue();
				WriteCompletionCallback.Caller.post(
						c,
						uuid,
						result
				);
				handled = true;
			}
			mWriteCallbackMap.clear();

			for( CompletionCallback c : mSetNotificationCallbackMap.values() ) {
				CompletionCallback.Caller.post(
						c,
						result
				);
				handled = true;
			}
			mSetNotificationCallbackMap.clear();

			// Observers hear the disconnect only when no pending request was failed. With one
			// pending read, the read gets the error and observers get nothing. In both cases the
			// observer map is cleared.
			if( ! handled ) {
				for( DisconnectCallback c : mDisconnectCallbackMap.values() ) {
					DisconnectCallback.Caller.post(
							c,
							result
					);
				}
			}
			mDisconnectCallbackMap.clear();
		}

		// Final step of a connect. With GATT_SUCCESS the pending connect callback gets the stored
		// peripheral and NoError; otherwise it gets UnknownError with the status.
		public void onServicesDiscovered(BluetoothGatt gatt, int statusCode) {

			Logger.v(Logger.m() + " - status:" + statusCode);

			if (statusCode != BluetoothGatt.GATT_SUCCESS) {
				if (mConnectCallback != null) {
					ConnectCallback.Caller.post(
							mConnectCallback,
							null,
							new Result(ErrorCode.UnknownError, statusCode)
					);
					mConnectCallback = null;
				}
				return;
			}

				if( mConnectCallback != null) {
					ConnectCallback.Caller.post(
							mConnectCallback,
							mPeripheral,
							new Result(ErrorCode.NoError)
					);
					mConnectCallback = null;
				}
		}

		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int statusCode) {

			Logger.d(Logger.m() + " - uuid: " + characteristic.getUuid().toString() + "\n" + BinaryUtils.hexDump(characteristic.getValue()));

			// The stack gives lowercase 128-bit strings such as
			// 0000180a-0000-1000-8000-00805f9b34fb. formatUuid uppercases them so they match the
			// keys stored by readCharacteristic.
			String uuid = formatUuid(characteristic.getUuid().toString());
			cancelTimeoutTimer(uuid);

			// remove, not get, so a timeout that fires later finds no entry and the caller is
			// answered once.
			ReadResultCallback callback = mReadCallbackMap.remove(uuid);

			if (callback != null) {

				if (statusCode == BluetoothGatt.GATT_SUCCESS) {

					ReadResultCallback.Caller.post(
						callback,
						characteristic.getValue(),
						new Result(ErrorCode.NoError)
					);
				}
				else {

					ReadResultCallback.Caller.post(
						callback,
						null,
						new Result(ErrorCode.UnknownError, statusCode)
					);
				}
			}
		}

		// Answers the stored write callback with the normalized UUID and NoError or UnknownError.
		// If the callback is not found, the event is ignored.
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int statusCode) {

			Logger.d(Logger.m() + " - uuid: " + characteristic.getUuid().toString() + ", status:" + statusCode);

			String uuid = formatUuid(characteristic.getUuid().toString());
			cancelTimeoutTimer(uuid);

			WriteCompletionCallback callback = mWriteCallbackMap.remove(uuid);

			if (callback != null) {

				if (statusCode == BluetoothGatt.GATT_SUCCESS) {

					WriteCompletionCallback.Caller.post(
							callback,
							uuid,
							new Result(ErrorCode.NoError)
					);
				} else {
					WriteCompletionCallback.Caller.post(
							callback,
							uuid,
							new Result(ErrorCode.UnknownError, statusCode)
					);
				}
			}
		}

		// Notifications carry no timer and the callback is read with get, so it stays registered
		// for every later value until it is removed or the connection drops.
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			Logger.d(Logger.m() + " - uuid: " + characteristic.getUuid().toString() + "\n" + BinaryUtils.hexDump(characteristic.getValue()));

			String uuid = formatUuid(characteristic.getUuid().toString());
			NotificationCallback callback = mNotificationCallbackMap.get(uuid);

			if (callback != null) {

				NotificationCallback.Caller.post(
					callback,
					characteristic.getValue()
				);
			}
		}

		// The descriptor's parent characteristic UUID is the key, matching the key
		// setCharacteristicNotification stored the completion under.
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int statusCode) {

			Logger.d(Logger.m() + " - uuid: " + descriptor.getCharacteristic().getUuid().toString() + ", status:" + statusCode);

			String uuid = formatUuid(descriptor.getCharacteristic().getUuid().toString());

			cancelTimeoutTimer(uuid);

			CompletionCallback callback = mSetNotificationCallbackMap.remove(uuid);

			if (callback != null) {

				if (statusCode == BluetoothGatt.GATT_SUCCESS) {

					CompletionCallback.Caller.post(
							callback,
							new Result(ErrorCode.NoError)
					);
				} else {
					CompletionCallback.Caller.post(
							callback,
							new Result(ErrorCode.UnknownError, statusCode)
					);
				}
			}
		}
	};

	/**
	 * Checks run in order: adapter, connection, service, characteristic, then an outstanding read
	 * on the same characteristic. The first failing check is answered at once with its own error
	 * code.
	 */
	public void readCharacteristic(String serviceUuid, String characteristicUuid, ReadResultCallback callback) {

		Logger.d(Logger.m() + " - uuid: " + characteristicUuid);

		lock();

		if (mBluetoothAdapter == null) {

			ReadResultCallback.Caller.post(
				callback,
				null,
				new Result(ErrorCode.BluetoothUnavailable)
			);

			unlock();
			return;
		}

		if (mBluetoothGatt == null) {

			ReadResultCallback.Caller.post(
				callback,
				null,
				new Result(ErrorCode.BluetoothNotConnected)
			);

			unlock();
			return;
		}

		// Normalizing both UUIDs lets callers pass 16-bit short forms like "180A". The map keys
		// then equal the strings built from stack events.
		serviceUuid = formatUuid(serviceUuid);
		characteristicUuid = formatUuid(characteristicUuid);

		BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));

		if (service == null) {

			ReadResultCallback.Caller.post(
				callback,
				null,
				new Result(ErrorCode.ServiceNotFound)
			);

			unlock();
			return;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));

		if (characteristic == null) {

			ReadResultCallback.Caller.post(
				callback,
				null,
				new Result(ErrorCode.CharacteristicNotFound)
			);

			unlock();
			return;
		}

		// Only one read per characteristic may be outstanding, because the map holds one callback
		// per UUID.
		if (mReadCallbackMap.containsKey(characteristicUuid)) {

			ReadResultCallback.Caller.post(
					callback,
					null,
					new Result(ErrorCode.IsBusy)
			);

			unlock();
			return;
		}

		// The callback and timer are set before the read is issued so a reply arriving on another
		// thread finds the callback and cancels the timer.
		mReadCallbackMap.put(characteristicUuid, callback);

		startTimeoutTimer(characteristicUuid);

		boolean result = mBluetoothGatt.readCharacteristic(characteristic);

		// If the stack refused the request, no reply will come, so the timer and map entry are
		// undone before ExecutionFailure is posted.
		if (!result) {
			cancelTimeoutTimer(characteristicUuid);
			mReadCallbackMap.remove(characteristicUuid);

			ReadResultCallback.Caller.post(
				callback,
				null,
				new Result(ErrorCode.ExecutionFailure)
			);

			unlock();
			return;
		}

		unlock();
	}

	/**
	 * Follows the same checks as readCharacteristic. A null callback is allowed: it skips the busy
	 * check and the map entry, so the write runs with no result reported.
	 */
	public void writeCharacteristic(String serviceUuid, String characteristicUuid, byte[] value, boolean response, WriteCompletionCallback callback) {

		Logger.d(Logger.m() + " - uuid: " + characteristicUuid + "\n" + BinaryUtils.hexDump(value));

		lock();

		if (mBluetoothAdapter == null) {

			WriteCompletionCallback.Caller.post(
				callback,
				characteristicUuid,
				new Result(ErrorCode.BluetoothUnavailable)
			);

			unlock();
			return;
		}

		if (mBluetoothGatt == null) {

			WriteCompletionCallback.Caller.post(
				callback,
				characteristicUuid,
				new Result(ErrorCode.BluetoothNotConnected)
			);

			unlock();
			return;
		}

		serviceUuid = formatUuid(serviceUuid);
		characteristicUuid = formatUuid(characteristicUuid);

		BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));

		if (service == null) {

			WriteCompletionCallback.Caller.post(
				callback,
				characteristicUuid,
				new Result(ErrorCode.ServiceNotFound)
			);

			unlock();
			return;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));

		if (characteristic == null) {

			WriteCompletionCallback.Caller.post(
				callback,
				characteristicUuid,
				new Result(ErrorCode.CharacteristicNotFound)
			);

			unlock();
			return;
		}

		if( null!=callback ) {
			if (mWriteCallbackMap.containsKey(characteristicUuid)) {

				WriteCompletionCallback.Caller.post(
						callback,
						characteristicUuid,
						new Result(ErrorCode.IsBusy)
				);

				unlock();
				return;
			}

			mWriteCallbackMap.put(characteristicUuid, callback);
		}

		// Value and write type are set on the shared characteristic object just before writing,
		// while the lock is held.
		characteristic.setValue(value);

		// response true selects WRITE_TYPE_DEFAULT, which waits for the peripheral's
		// acknowledgement; false selects WRITE_TYPE_NO_RESPONSE.
		if( response ) {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		else {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}

		// The timer starts even with a null callback; timeout then finds no write entry for the
		// UUID.
		startTimeoutTimer(characteristicUuid);

		boolean result = mBluetoothGatt.writeCharacteristic(characteristic);

		// On refusal the timer is cancelled, and a stored callback is removed and answered with
		// ExecutionFailure.
		if (!result) {
			cancelTimeoutTimer(characteristicUuid);
			Logger.d("write characteritic failure.");

			if( null!=callback ) {
				mWriteCallbackMap.remove(characteristicUuid);

				WriteCompletionCallback.Caller.post(
						callback,
						characteristicUuid,
						new Result(ErrorCode.ExecutionFailure)
				);
			}

			unlock();
			return;
		}

		unlock();
	}

	/**
	 * Only registers the local handler that onCharacteristicChanged calls; it takes no lock and
	 * sends nothing to the peripheral. Null removes the handler. The map is also cleared on
	 * disconnect.
	 */
	public void setCharacteristicNotificationCallback(String characteristicUuid, NotificationCallback notificationCallback) {

		Logger.d(Logger.m() + " - uuid: " + characteristicUuid);

		characteristicUuid = formatUuid(characteristicUuid);

		if (notificationCallback != null) {
			mNotificationCallbackMap.put(characteristicUuid, notificationCallback);
		} else {
			mNotificationCallbackMap.remove(characteristicUuid);
		}
	}

	/**
	 * Does not take the lock; the map is concurrent. Null removes the observer under the key. The
	 * map is cleared on disconnect, so observers must be set again after reconnecting.
	 */
	public void setDisconnectObserver(String key, DisconnectCallback callback) {

		Logger.d(Logger.m() + " - key: " + key);

		if (callback != null) {
			mDisconnectCallbackMap.put(key, callback);
		} else {
			mDisconnectCallbackMap.remove(key);
		}
	}

	/**
	 * Enabling takes two steps: setCharacteristicNotification enables local delivery, then the
	 * 0x2902 descriptor write asks the peripheral to send. The completion callback is answered by
	 * onDescriptorWrite or by the timeout.
	 */
	public void setCharacteristicNotification(String serviceUuid, String characteristicUuid, boolean enabled, final CompletionCallback completionCallback) {

		Logger.d(Logger.m() + " - uuid: " + characteristicUuid);

		lock();

		if (mBluetoothAdapter == null) {

			CompletionCallback.Caller.post(
				completionCallback,
				new Result(ErrorCode.BluetoothUnavailable)
			);

			unlock();
			return;
		}

		if (mBluetoothGatt == null) {

			CompletionCallback.Caller.post(
				completionCallback,
				new Result(ErrorCode.BluetoothNotConnected)
			);

			unlock();
			return;
		}

		serviceUuid = formatUuid(serviceUuid);
		characteristicUuid = formatUuid(characteristicUuid);

		BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));

		if (service == null) {

			CompletionCallback.Caller.post(
				completionCallback,
				new Result(ErrorCode.ServiceNotFound)
			);

			unlock();
			return;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));

		if (characteristic == null) {

			CompletionCallback.Caller.post(
					completionCallback,
					new Result(ErrorCode.CharacteristicNotFound)
			);

			unlock();
			return;
		}

		// Only enabling is refused while a request is pending, so a disable can go out while an
		// enable is still waiting.
		if (enabled && mSetNotificationCallbackMap.containsKey(characteristicUuid)) {

			CompletionCallback.Caller.post(
					completionCallback,
					new Result(ErrorCode.IsBusy)
			);

			unlock();
			return;
		}

		// Disabling drops the pending completion and the value handler at once, so values that
		// still arrive are not delivered.
		if( !enabled ) {
			mSetNotificationCallbackMap.remove(characteristicUuid);
			mNotificationCallbackMap.remove(characteristicUuid);

		}

		// This only changes local delivery in the stack; a false result is answered with
		// ExecutionFailure before anything is sent.
		boolean result = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		if (!result) {

			CompletionCallback.Caller.post(
				completionCallback,
				new Result(ErrorCode.ExecutionFailure)
			);

			unlock();
			return;
		}

		// With a null completion callback nothing is registered. Any later onDescriptorWrite then
		// finds no entry. The callback is stored and the timer started before the descriptor write
		// goes out, so a response on the binder thread can find the callback and cancel the timer.
		if( null!=completionCallback ) {
			mSetNotificationCallbackMap.put(characteristicUuid, completionCallback);

			startTimeoutTimer(characteristicUuid);
		}

		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID));
		// A characteristic with both properties gets two descriptor writes, and result holds the
		// second one's outcome. With neither property nothing is written and result stays true
		// from setCharacteristicNotification.
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			result = mBluetoothGatt.writeDescriptor(descriptor);
		}
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			result = mBluetoothGatt.writeDescriptor(descriptor);
		}

		// A registered completion is removed and its timer cancelled before ExecutionFailure is
		// posted, so the timer cannot answer it a second time.
		if( !result ) {
			if( null!=completionCallback ) {
				cancelTimeoutTimer(characteristicUuid);
				mSetNotificationCallbackMap.remove(characteristicUuid);
			}

			CompletionCallback.Caller.post(
					completionCallback,
					new Result(ErrorCode.ExecutionFailure)
			);
			unlock();
			return;
		}

		unlock();
	}

	/**
	 * Each string goes through formatUuid first. UUID.fromString throws IllegalArgumentException
	 * for a string it cannot parse.
	 */
	private UUID[] uuidsFromStrings(String[] uuidStrings) {

		List<UUID> uuids = new ArrayList<UUID>();

		for (String uuidString : uuidStrings) {

			uuidString = formatUuid(uuidString);

			UUID uuid = UUID.fromString(uuidString);
			uuids.add(uuid);
		}

		return uuids.toArray(new UUID[0]);
	}

	/**
	 * UUID 表記
	 * Example : 4-digit 180A <-> 128-bit 0000180A-0000-1000-8000-00805F9B34FB
	 *
	 **/
	private String formatUuid(String uuid) {

		// Uppercasing makes map keys independent of the caller's case. Strings that are not four
		// characters long are returned uppercased and otherwise unchanged.
		uuid = uuid.toUpperCase(Locale.ENGLISH);

		// 4-digit (16-bit) UUID
		if (uuid.length() == 4) {
			return "0000" + uuid + "-0000-1000-8000-00805F9B34FB";
		}
		// 128-bit UUID
		else {
			return uuid;
		}
	}

	/// Receiver registration state
	private boolean mIsReceiverRegistered;

	/**
	 * Runs on the Timer's own thread and calls the callback directly instead of through
	 * Caller.post. Entries are checked in order: read, then write, then notification setup.
	 */
	private void timeout(String uuid) {

		Logger.d(Logger.m() + ": " + uuid);

		if (mReadCallbackMap.containsKey(uuid)) {

			// Taking the entry out in one step means that either this timeout or the GATT
			// response gets it, and the other finds none, so the caller is answered once.
			ReadResultCallback callback = mReadCallbackMap.remove(uuid);

			if (callback != null) {
				callback.onRead(
					null,
					new Result(ErrorCode.CommandTimeoutError)
				);
			}
		}
		else if (mWriteCallbackMap.containsKey(uuid)) {

			WriteCompletionCallback callback = mWriteCallbackMap.remove(uuid);

			if (callback != null) {
				callback.onWrite(
					uuid,
					new Result(ErrorCode.CommandTimeoutError)
				);
			}
		}
		else if (mSetNotificationCallbackMap.containsKey(uuid)) {

			CompletionCallback callback = mSetNotificationCallbackMap.remove(uuid);

			if (callback != null) {
				callback.onComplete(
					new Result(ErrorCode.CommandTimeoutError)
				);
			}
		}
	}

	/**
	 * One Timer per normalized UUID. Starting again for the same UUID cancels the old timer first,
	 * so at most one timeout per characteristic is scheduled.
	 */
	private void startTimeoutTimer(String uuid) {

		Logger.d(Logger.m() + ": " + uuid + ", interval = " + mTimeoutInterval);

		// Normalized here as well, so callers passing "180A" or the full form share the same timer
		// key.
		final String formatUuid = formatUuid(uuid);
		Timer timer = mTimeoutTimer.get(formatUuid);

		if (timer != null) {
			timer.cancel();
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeout(formatUuid);
			}
		}, mTimeoutInterval);

		mTimeoutTimer.put(formatUuid, timer);
	}

	/**
	 * Used on disconnect, so no timer fires after its callbacks were failed or dropped.
	 */
	private void cancelAllTimeoutTimer() {

		Timer timer;

		for( Map.Entry<String, Timer> t : mTimeoutTimer.entrySet() ) {
			timer = t.getValue();
			timer.cancel();
		}

		mTimeoutTimer.clear();
	}

	/**
	 * Cancelling a UUID with no timer does nothing, so response handlers may call it for requests
	 * that had none.
	 */
	private void cancelTimeoutTimer(String uuid) {

		Logger.d(Logger.m() + ": " + uuid);

		final String formatUuid = formatUuid(uuid);
		Timer timer = mTimeoutTimer.get(formatUuid);

		if (timer != null) {
			timer.cancel();
			mTimeoutTimer.remove(formatUuid);
		}
	}

	/**
	 * Logs bond-state changes only; no callback or stored state depends on it.
	 */
	private final BroadcastReceiver mBondStateChangeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();

			BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			int prevBondState = extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
			int bondState = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);

			Logger.v(Logger.m() + " - " + device.getAddress() + " : [" + bondStateName(prevBondState) + "] -> [" + bondStateName(bondState) + "]");

		}

		private String bondStateName(int bondState) {

			switch (bondState) {
				case BluetoothDevice.BOND_BONDED:
					return "BOND_BONDED";
				case BluetoothDevice.BOND_BONDING:
					return "BOND_BONDING";
				case BluetoothDevice.BOND_NONE:
					return "BOND_NONE";
				default:
					return "BOND_UNKNOWN(" + bondState + ")";
			}
		}
	};

	/**
	 * Logs ACL connect, disconnect-requested and disconnect broadcasts only; GATT disconnects are
	 * handled in onConnectionStateChange.
	 */
	private final BroadcastReceiver mAclReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();

			BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);

			Logger.v(Logger.m() + " - " + device.getAddress() + ": " + intent.getAction());
		}
	};

}
