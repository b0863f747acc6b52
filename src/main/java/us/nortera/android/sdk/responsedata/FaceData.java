package us.nortera.android.sdk.responsedata;

/**
 * A face readout: the face on top.
 */
public class FaceData {

	/**
	 * There is no range check: face holds whatever number the caller passed.
	 */
	public final int face;

	public FaceData(int face) {
		this.face = face;
	}
}
