/*
 * Turns eight key bytes and a 32-bit challenge into an eight-element byte response. The key is
 * split into two 32-bit shift-register states: C from bytes 0–3 and K from bytes 4–7. K is
 * advanced once per unit of the challenge's high 16 bits, and C once per unit of its low 16 bits.
 * Both states are then written back out byte by byte.
 */
package us.nortera.android.sdk;

class ChallengeCipher {

	// Logging here would expose key material, so it stays off.
	private static boolean debugLogging = false;

	/**
	 * Shifts left one bit, XOR-ing in the feedback constant when the bit shifted out was set; for
	 * example 0x80000000 becomes 0xd0000001, and a zero state stays zero.
	 */
	private static int lfsrStep(int s) {
		if ((s & 0x80000000) != 0) {
			return (s << 1) ^ 0xd0000001;
		}
		else {
			return s << 1;
		}
	}

	/**
	 * k needs at least eight elements or the copy throws; only the low byte of each is used. Each
	 * half of chc costs up to 65535 steps.
	 */
	static int[] computeChallengeResponse(int[] k, int chc) {
		int K = 0;
		int C = 0;
		int challenge = chc;
		int[] in_data = new int[8];
		int[] out_data = new int[8];
		for (int i = 0; i < in_data.length; i++) {
			in_data[i] = k[i];
		}

		in_data[0] &= 0xff;
		in_data[1] &= 0xff;
		in_data[2] &= 0xff;
		in_data[3] &= 0xff;
		in_data[4] &= 0xff;
		in_data[5] &= 0xff;
		in_data[6] &= 0xff;
		in_data[7] &= 0xff;

		// Little-endian packing: k[4..7] = 1, 2, 3, 4 gives K = 0x04030201.
		K = (in_data[7] << 24) | (in_data[6] << 16) | (in_data[5] << 8) | in_data[4];

		if(debugLogging) DiceLogger.debug("CK K=", Integer.toHexString(K));

		C = (in_data[3] << 24) | (in_data[2] << 16) | (in_data[1] << 8) | in_data[0];

		if(debugLogging) DiceLogger.debug("CK C=", Integer.toHexString(C));

		if(debugLogging) DiceLogger.debug("CK CHALLENGE BEFORE=", Integer.toHexString(challenge));

		if(debugLogging) DiceLogger.debug("CK CHALLENGE BEZ ZNAKU =", Integer.toHexString(challenge & 0xFFFF));

		if(debugLogging) DiceLogger.debug("CK CHALLENGE BEZ ZNAKU >>16 =", Integer.toHexString((challenge & 0xFFFF0000) >> 16));

		// high half of the challenge, taken unsigned, advances K
		{
			// The unsigned shift keeps the count in 0..65535 even for a negative challenge; for
			// chc = 0x00020003, K is stepped 2 times and C 3 times.
			for (int ik = 0, rk = ((challenge & 0xFFFF0000) >>> 16); ik < rk; ik++) {
				K = lfsrStep(K);
			}
		}

		if(debugLogging) DiceLogger.debug("CK K2=", Integer.toHexString(K));

		// low half of the challenge advances C
		{
			for (int ik = 0, rk = (challenge & 0x0000FFFF); ik < rk; ik++) {
			    C = lfsrStep(C);
			}
		}

		if(debugLogging) DiceLogger.debug("CK C2=", Integer.toHexString(C));

		// Same byte layout as the input: elements 0–3 come from C and 4–7 from K, each in the
		// range 0..255.
		out_data[0] = C & 0x000000ff;
		out_data[1] = (C >> 8) & 0x000000ff;
		out_data[2] = (C >> 16) & 0x000000ff;
		out_data[3] = (C >> 24) & 0x000000ff;
		out_data[4] = K & 0x000000ff;
		out_data[5] = (K >> 8) & 0x000000ff;
		out_data[6] = (K >> 16) & 0x000000ff;
		out_data[7] = (K >> 24) & 0x000000ff;

		if(debugLogging) DiceLogger.debug("CK OUT 0:", Integer.toHexString(out_data[0]));
		if(debugLogging) DiceLogger.debug("CK OUT 1:", Integer.toHexString(out_data[1]));
		if(debugLogging) DiceLogger.debug("CK OUT 2:", Integer.toHexString(out_data[2]));
		if(debugLogging) DiceLogger.debug("CK OUT 3:", Integer.toHexString(out_data[3]));
		if(debugLogging) DiceLogger.debug("CK OUT 4:", Integer.toHexString(out_data[4]));
		if(debugLogging) DiceLogger.debug("CK OUT 5:", Integer.toHexString(out_data[5]));
		if(debugLogging) DiceLogger.debug("CK OUT 6:", Integer.toHexString(out_data[6]));
		if(debugLogging) DiceLogger.debug("CK OUT 7:", Integer.toHexString(out_data[7]));

		return out_data;
	}

}
