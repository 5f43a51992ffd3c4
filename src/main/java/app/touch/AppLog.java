package app.touch;

/** In-memory log: keeps the first 1000 lines and a trimmed tail of the later ones */
public abstract class AppLog
{
	/** First 1000 lines */
	public static final StringBuilder buffer = new StringBuilder();
	public static final StringBuilder overflowBuffer = new StringBuilder();
	public static int count = 0;
	/**
	 * Number of lines dropped from the overflow buffer.
	 * */
	public static int skipped = 0;

	public static synchronized void append(String level,String ty,String msg)
	{
		// count grows on every call. The first 1000 lines go to buffer and later ones to
		// overflowBuffer.
		if (count++ < 1000) {
			StringBuilder sb = buffer.append(level).append(" ").append(ty).append(": ").append(msg);
			if (msg == null || !msg.endsWith("\n")) sb.append("\n");
		} else {
			final StringBuilder sb = overflowBuffer.append(level).append(" ").append(ty).append(": ").append(msg);
			if (msg == null || !msg.endsWith("\n")) sb.append("\n");
			// Trims past 3000. trimBuffer() resets count to 2001, so about 1000 more lines collect
			// before the next trim.
			if (count > 3000) trimBuffer();
		}
	}

	/**
	 * Drops the oldest overflow lines once more than 2000 lines were logged.
	 * @see #count
	 * */
	public static void trimBuffer()
	 {
		// Below 2000 lines there is nothing to trim.
		if (count < 2000) {
			return;
		}
		float backlog;
		// Between 2000 and 2999 enough is dropped to keep about 1000 lines: count=2500 gives
		// 1-1000/1500, about 0.33. From 3000 on, half is dropped.
		if (count < 3000) backlog = 1 - 1000f / (count - 1000);  // Fraction of lines to drop
		else backlog = 0.5f;
		final String[] lines = overflowBuffer.toString().split("\n");
		skipped += (int) (lines.length * backlog);
		overflowBuffer.setLength(0);
		for (int i = (int) (lines.length * backlog); i < lines.length; i++) {
			overflowBuffer.append(lines[i]);
			overflowBuffer.append("\n");
		}
		// Staying above 2000 makes getLog() keep showing the skipped-lines marker.
		count = 2001;
	}

	public static void debug(String ty,String msg)
	{
		append("d",ty,msg);
	}
	public static void error(String ty,String msg)
	{
		append("e",ty,msg);
	}
	public static synchronized String getLog()
	{
		if (count <= 1000) {
			return buffer.toString();
		} else if (count <= 2000) {
			return buffer.toString()+overflowBuffer.toString();
		} else {
			// Trims first, so the text is built from the reduced overflow.
			trimBuffer();
			return buffer.toString()+"\n"+
					"...............................\n"+
					"..."+
					skipped+
					" lines were skipped...\n"+
					"...............................\n"+
					"\n"+
					overflowBuffer.toString();
		}
	}
	public static void info(String ty,String msg)
	{
		append("i",ty,msg);
	}
	public static void warn(String ty,String msg)
	{
		append("w",ty,msg);
	}
}
