import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one line per call to standard output: time, level, category and the message. The
 * message is a format (usually a message key such as PRBLE_[%S]_..._%D) filled with its
 * arguments; a format that cannot be filled is written as it is, followed by its arguments, so
 * logging never throws and never loses a line.
 */
public class Logger {

	public static void log(String format, Object[] args) {
		log(null, null, format, args);
	}

	public static void error(LogCategory category, String format, Object[] args) {
		log(category, LogLevel.ERROR, format, args);
	}

	public static void trace(Exception e, LogCategory category, String format, Object[] args) {
		log(category, LogLevel.ERROR, format, args);
		log(category, LogLevel.ERROR, "%s", new Object[] { DumpUtil.getStackTrace(e) });
	}

	public static void log(LogCategory category, LogLevel level, String format, Object[] args) {
		String message;
		try {
			// the keys are written in capitals, placeholders too: %S is a string, %D a number
			message = String.format(Locale.ROOT, format.replace("%S", "%s").replace("%D", "%d"), args);
		} catch (Exception e) {
			message = format + " " + Arrays.toString(args);
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " " + (level == null ? LogLevel.INFO : level) + " "
				+ (category == null ? "-" : category) + " " + message);
	}
}
