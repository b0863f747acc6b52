/*
 * Mutable integer triple whose toString and fromString share one comma-separated text form, so
 * "1,2,3" survives a round trip.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

/**
 * Three dimensional integer vector.
 * 
 */
public class Vector3 {

    public int x;
    public int y;
    public int z;

    public Vector3() {

    }

    public Vector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns null unless the text splits into exactly three parts that each parse as an int;
     * spaces are not trimmed, so "1, 2,3" fails, and "1,2," splits into two parts and fails too.
     */
    public static Vector3 fromString(String string) {
        Vector3 vec = null;

        if (string != null) {
            String[] stringArray = string.split(",");
            if (stringArray.length == 3) {
                try {
                    int x = Integer.parseInt(stringArray[0]);
                    int y = Integer.parseInt(stringArray[1]);
                    int z = Integer.parseInt(stringArray[2]);

                    vec = new Vector3(x, y, z);
                } catch (NumberFormatException e) {

                }
            }
        }

        return vec;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
