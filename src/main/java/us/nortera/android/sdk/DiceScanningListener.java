package us.nortera.android.sdk;

/**
 * Told about the progress of a dice scan ({@link BluetoothManipulator#startScan()}).
 */
public interface DiceScanningListener {

	void onScanStarted();

	void onScanFinished();

	void onScanFailed();

	/**
	 * A die not seen before in this scan was found.
	 */
	void onNewDie(Die die);
}
