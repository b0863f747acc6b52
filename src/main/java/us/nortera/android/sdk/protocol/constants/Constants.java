package us.nortera.android.sdk.protocol.constants;

/**
 * Constants used in communication part.
 * 
 */
public class Constants {

	/**
	 * Status codes.
	 * 
	 */
	public enum Status {
		/**
		 * The numbers are the wire values; changing them breaks protocol decoding.
		 */
		STATUS_OK(0), STATUS_UNKNOWN_CMD(1), STATUS_UNKNOWN_UUID(2), STATUS_PERMISSION_DENIED(3), STATUS_UNSUPPORTED_FEATURE(4), STATUS_WRONG_PAYLOAD(5);
		
		private final int index;
		
		Status(int index) {
			this.index = index;
		}
		
		/**
		 * Return index. 
		 * @return
		 */
		public int index() { 
			return index;
		}
	}
	
	/**
	 * Accelerometer readout types. Can be OR'ed.
	 * 
	 */
	public class AccelerometerReadoutType {
		public static final int ACCELEROMETER_READOUT_RAW = 1;
		public static final int ACCELEROMETER_READOUT_LOW_PASS = 2;
		public static final int ACCELEROMETER_READOUT_HIGH_PASS = 4;
	}

	/**
	 * Magnetometer readout types. Can be OR'ed.
	 * 
	 */
	public class MagnetometerReadoutType {
		public static final int MAGNETOMETER_READOUT_RAW = 1;
		public static final int MAGNETOMETER_READOUT_LOW_PASS = 2;
	}

	/**
	 * Roll flags. Can be OR'ed.
	 * 
	 */
	public class RollFlag {
		static public final int ROLL_FLAG_TILT = 1;
		static public final int ROLL_FLAG_TOO_SHORT = 2;
		static public final int ROLL_FLAG_TOUCH = 4;
	}

	/**
	 * Leds. Can be OR'ed.
	 *
	 */
	public class LedFace {
		static public final int LED_1 = 1;
		static public final int LED_2 = 2;
		static public final int LED_3 = 4;
		static public final int LED_4 = 8;
		static public final int LED_5 = 16;
		static public final int LED_6 = 32;
		static public final int LED_ALL = -1;
	}
	
	/**
	 * Data Source.
	 * 
	 */
	public enum DataSource {
		/**
		 * Indexes 8 and 12 are not assigned, so getType returns null for them.
		 */
		DATA_SOURCE_ROLL(1), DATA_SOURCE_MAGNETOMETER(2), DATA_SOURCE_ACCELEROMETER(3), DATA_SOURCE_TEMPERATURE(4), 
		DATA_SOURCE_TOUCH(5), DATA_SOURCE_CAPACITIVE(6), DATA_SOURCE_RSSI(7), DATA_SOURCE_ORIENTATION(9),
		DATA_SOURCE_LED_STATE(10), DATA_SOURCE_POWER_MODE(11), DATA_SOURCE_BATTERY_LEVEL(13), DATA_SOURCE_STATISTICS(14), DATA_SOURCE_FACE(15), DATA_SOURCE_TAP(16);
		
		private final int index;
		
		DataSource(int index) {
			this.index = index;
		}
		
		/**
		 * Return index.
		 * @return
		 */
		public int index() {
			return index;
		}
		
		/**
		 * Get data source from index.
		 * @param val 
		 * @return
		 */
		public static DataSource getType(int val) {
			for (int i = 0; i < DataSource.values().length; i++) {
				if (val == DataSource.values()[i].index) {
					return DataSource.values()[i];
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Power modes.
	 *
	 */
	public enum PowerMode {
		POWER_MODE_NORMAL(0), POWER_MODE_SHUTDOWN(1), POWER_MODE_SLEEP(2);
		
		private final int index;
		
		PowerMode(int index) {
			this.index = index;
		}
		
		/**
		 * Return index.
		 * @return
		 */
		public int index() {
			return index;
		}
		
		/**
		 * Get Power mode from index.
		 * @param val
		 * @return
		 */
		public static PowerMode getType(int val) {
			switch (val) {
			case 0:
				return PowerMode.POWER_MODE_NORMAL;
			case 1:
				return PowerMode.POWER_MODE_SHUTDOWN;
			case 2:
				return PowerMode.POWER_MODE_SLEEP;
			}
			
			return null;
		}
	}

	/**
	 * On the die persistent storage types.
	 *
	 */
	public enum PStorageType {
		PSTORAGE_TYPE_INT(1), PSTORAGE_TYPE_VEC3D(2), PSTORAGE_TYPE_STR32(3);
		
		private final int index;
		
		PStorageType(int index) {
			this.index = index;
		}
		
		/**
		 * Return index.
		 * @return
		 */
		public int index() {
			return index;
		}
		
		/**
		 * Get Persistent Storage type from index.
		 * @param val
		 * @return
		 */
		public static PStorageType getType(int val) {
			switch (val) {
			case 1:
				return PStorageType.PSTORAGE_TYPE_INT;
			case 2:
				return PStorageType.PSTORAGE_TYPE_VEC3D;
			case 3:
				return PStorageType.PSTORAGE_TYPE_STR32;
			}
			
			return null;
		}
    }

	/**
	 * Battery state. Based on charger connection.
	 * 
	 */
	
	public enum BatteryState {
		BATTERY_STATE_DISCHARGING(0), BATTERY_STATE_CHARGING(1);
		
		private final int index;
		
		BatteryState(int index) {
			this.index = index;
		}
		
		/**
		 * Return index.
		 * @return
		 */
		public int index() {
			return index;
		}
		
		/**
		 * Get Battery state from index.
		 * @param val
		 * @return
		 */
		public static BatteryState getType(int val) {
			switch (val) {
			case 0:
				return BatteryState.BATTERY_STATE_DISCHARGING;
			case 1:
				return BatteryState.BATTERY_STATE_CHARGING;
			}
			
			return null;
		}
	}
	
	
	/**
	 * Die mode.
	 * 
	 */
	public enum DieMode {
		DIE_MODE_NORMAL(0), DIE_MODE_NO_ROLL_ANIMATIONS(1);
		
		private final int index;
		
		DieMode(int index) {
			this.index = index;
		}
		
		/**
		 * Return index.
		 * @return
		 */
		public int index() {
			return index;
		}
		
		/**
		 * Get Die mode from index.
		 * @param val
		 * @return
		 */
		public static DieMode getMode(int val) {
			switch (val) {
				case 0:
					return DieMode.DIE_MODE_NORMAL;
				case 1:
					return DieMode.DIE_MODE_NO_ROLL_ANIMATIONS;
			}
			
			return null;
		}
	}
	
	/**
	 * LED animation types.
	 * 
	 */
	public enum LedAnimationType 
	{
		/**
		 * Wire values are not contiguous: 1 to 3 have no constant here.
		 */
		ANIMATION_CLEAR(0), ANIMATION_ROLL_OK(4), ANIMATION_ROLL_FAILED(5);
		
		private final int index;
		
		LedAnimationType(int index) {
			this.index = index;
		}
		
		/**
		 * Return index.
		 * @return
		 */
		public int index() {
			return index;
		}
		
		/**
		 * Get Led Animation type from index.
		 * @param val
		 * @return
		 */
		public static LedAnimationType getType(int val) {
			switch (val) {
			case 0:
				return LedAnimationType.ANIMATION_CLEAR;
			case 4:
				return LedAnimationType.ANIMATION_ROLL_OK;
			case 5:
				return LedAnimationType.ANIMATION_ROLL_FAILED;
			}
			
			return null;
		}
	}

}
