package us.nortera.android.sdk.responsedata;

/**
 * A roll: the face on top and the roll flags (Constants.RollFlag).
 */
public class RollData {

	public final int face;
	/**
	 * flags is a bit set of Constants.RollFlag values, so several may be set at once.
	 */
	public final int flags;

	public RollData(int face, int flags) {
		this.face = face;
		this.flags = flags;
	}
}
