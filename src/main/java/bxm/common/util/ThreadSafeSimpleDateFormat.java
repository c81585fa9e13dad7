/*
 * Formats dates with a SimpleDateFormat cached per thread and per Format constant, then trims a
 * fixed number of trailing characters from the result.
 */
package bxm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats kept one per thread, as SimpleDateFormat is not thread safe.
 */
public abstract class ThreadSafeSimpleDateFormat {

	public enum Format {
		/** yyyyMMddHHmmss and the hundredths of a second. */
		yyyyMMddHHmmssTT("yyyyMMddHHmmssSSS", 1);

		private final String pattern;
		private final int cut;

		private Format(String pattern, int cut) {
			this.pattern = pattern;
			this.cut = cut;
		}
	}

	private static final ThreadLocal<SimpleDateFormat[]> formats = new ThreadLocal<SimpleDateFormat[]>() {
		@Override
		protected SimpleDateFormat[] initialValue() {
			// One lazily filled slot per Format, indexed by ordinal.
			return new SimpleDateFormat[Format.values().length];
		}
	};

	public static String simpleFormatCurrentTime(Date date, Format format) {
		SimpleDateFormat[] perThread = formats.get();
		if (perThread[format.ordinal()] == null) {
			perThread[format.ordinal()] = new SimpleDateFormat(format.pattern);
		}
		String text = perThread[format.ordinal()].format(date);
		// Drops cut characters from the end. For yyyyMMddHHmmssSSS with cut 1, milliseconds 123
		// become 12, the hundredths of a second.
		return text.substring(0, text.length() - format.cut);
	}
}
