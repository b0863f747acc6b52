package com.renbevan.RENBEVANStreetRacing;

public final class R {
	/** Drawable resources */
	public static final class drawable 
	{
		/** App icon */
		public static final int appico = 0x7f020000;
		/** Launcher icon */
		public static final int ic_launcher = 0x7f020001;
	};

	/** Attribute resources */
	public static final class attr
	{
	};
}
