package us.nortera.android.sdk;

/**
 * A {@link DiceScanningListener} that ignores every event; override the ones you need.
 */
public class DiceScanningAdapter implements DiceScanningListener {

	@Override
	public void onScanStarted() {
	}

	@Override
	public void onScanFinished() {
	}

	@Override
	public void onScanFailed() {
	}

	/**
	 * Each new die is dropped unless overridden.
	 */
	@Override
	public void onNewDie(Die die) {
	}
}
