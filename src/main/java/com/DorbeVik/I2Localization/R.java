package com.DorbeVik.I2Localization;

public final class R {
	private R() {
	}

	public static final class string {
		public static final int t = 2131689594;

		private string() {
		}
	}
}
