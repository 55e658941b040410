package com.privotec.publishingsdkcore;

public final class R {
	private R() {
	}

	public static final class style {
		private style() {
		}

		public static final int AppBaseTheme = 0x7f0e0005;

		public static final int AppTheme = 0x7f0e0006;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f0d0022;
	}

	public static final class xml {
		private xml() {
		}

		public static final int file_paths = 0x7f100000;
	}
}
