/*
 * Connects to dice over Bluetooth and forwards their events to native code. init, called after
 * mContext is set, starts both SDK parts, registers three listeners and starts a scan. The
 * scanning listener connects to each die it finds, the connection listener subscribes to
 * orientation and touch readouts, and the response listener passes readouts on. Failed scans,
 * failed or lost connections, and scans that end with no connection all start a new scan. deinit
 * disconnects and unregisters.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceConnectionListener;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceResponseAdapter;
import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.DiceScanningAdapter;
import us.nortera.android.sdk.DiceScanningListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.responsedata.OrientationData;
import us.nortera.android.sdk.responsedata.TouchData;

public class DicePlusManager {
	static Activity mContext;
	
	/**
	 * Dice are added when found, before their connection succeeds, and stay here until deinit
	 * clears the list.
	 */
	static List<Die> mConnectedDices = new ArrayList<Die>();
	/**
	 * Reset at the start of each scan and set by any established connection; it is checked when a
	 * scan finishes.
	 */
	static boolean anyDiceFound = false;
	
	static void init(int[] developerKey) {
		BluetoothManipulator.initiate(mContext);
		DiceController.initiate(developerKey);
		
		BluetoothManipulator.registerDiceScanningListener(scanningListener);
		DiceController.registerDiceConnectionListener(connectionListener);
		DiceController.registerDiceResponseListener(responseListener);
		
		BluetoothManipulator.startScan();
	}
	
	static void deinit() {
		DiceController.disconnectAllDice();
		mConnectedDices.clear();
		
		DiceController.unregisterDiceResponseListener(responseListener);
		DiceController.unregisterDiceConnectionListener(connectionListener);
		BluetoothManipulator.unregisterDiceScanningListener(scanningListener); 
	}
	
	static void connectToClosestDie() {
		Log.i("DICE+", "Connecting to the closest dice...");
		// This only starts a scan; a die is connected as soon as the scanning listener reports it.
		BluetoothManipulator.startScan();
	}
	
	
	static void startBlinking(Die aDie, int aFaceMask, int aDuration) {
        // The duration is divided by 10 in integer math before it is passed, e.g. 1000 gives 100
        // and anything under 10 gives 0.
        DiceController.runBlinkAnimation(aDie, aFaceMask, 1, 255, 0, 255, 1, aDuration/10, 10);
	}
	
	
	
	
	
	static DiceScanningListener scanningListener = new DiceScanningAdapter() {
		public void onScanStarted() {
			anyDiceFound = false;
		}
		
		public void onScanFinished() {
			onDiceScanningFinished();
			
			// A new scan starts only while no die has connected since this scan began.
			if(!anyDiceFound)
				BluetoothManipulator.startScan();
		}
		
		public void onNewDie(Die die) {
			Log.d("DICE+", "Found a dice!");
			mConnectedDices.add(die);
			DiceController.connect(die);
		}
		
		public void onScanFailed() {
			onDiceError("scan failed");
			BluetoothManipulator.startScan();
		}
	};
	
	static DiceConnectionListener connectionListener = new DiceConnectionListener() {
		public void onConnectionEstablished(Die die) {
			anyDiceFound = true;
			
			Log.i("DICE+", "connection established!");
			
			DiceController.subscribeOrientationReadouts(die, 20);
			DiceController.subscribeTouchReadouts(die);
			
			onDiceConnected(die);
		}

		public void onConnectionFailed(Die die, Exception e) {
			Log.i("DICE+", "connection failed!");
			
			onDiceError("connection failed: " + e);
			BluetoothManipulator.startScan();
		}

		public void onConnectionLost(Die die) {
			Log.i("DICE+", "connection lost!");

			onDiceConnectionLost(die);
			BluetoothManipulator.startScan();
		}
	};
	
	static DiceResponseListener responseListener = new DiceResponseAdapter() {
		// A readout that carries an error has no data; the error goes to native code instead.
		public void onOrientationReadout(Die die, OrientationData data, Exception error) {
			if(error != null) {
				onDiceError("orientation readout failed: " + error);
				return;
			}
			onDiceOrientationReadout(die, data.yaw, data.pitch, data.roll);
		}
		
		public void onTouchReadout(Die die, TouchData data, Exception error) {
			if(error != null) {
				onDiceError("touch readout failed: " + error);
				return;
			}
			// The mask is logged in binary, e.g. 5 prints as 101, and is passed unchanged to
			// native code as the tap id.
			Log.w("++DICE++", "touch readout: " + Integer.toBinaryString(data.current_state_mask));
			onDiceTapped(die, data.current_state_mask);
		}
	};
	
	
	/**
	 * Implemented in the native library; in this class, the listeners above are the only callers.
	 */
	public static native void onDiceConnected(Die aDie);
	public static native void onDiceConnectionLost(Die aDie);
	public static native void onDiceError(String aError);
	public static native void onDiceOrientationReadout(Die aDie, float aYaw, float aPitch, float aRoll);
	public static native void onDiceTapped(Die aDie, int aTapId);
	public static native void onDiceScanningFinished();
}
