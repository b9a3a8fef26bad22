/*
 * Captures standard output, logs four calls through Logger and checks only each line's tail:
 * level, category, then the message, with the bracketed argument list appended where nothing was
 * substituted.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoggerTest {

	@Test
	void everyCallLogsItsLineWhateverTheFormat() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so each logged line is in the buffer before it is split.
		System.setOut(new PrintStream(out, true));
		try {
			// The upper-case conversions still print the values as passed, so "vc1" stays lower
			// case.
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "PRBLE_[%S]_[%S]_SLEEPING_FOR_%D_SECS_BEFORE_NEXT_TRY...", new Object[] { "S1", "vc1", 10 });
			Logger.log(LogCategory.EVENT, null, "[%s] [%s] %s", new Object[] { "S1", "vc1", "no level" });
			Logger.log(LogCategory.PERF, LogLevel.ERROR, "100% done", new Object[0]);
			Logger.log(LogCategory.PERF, LogLevel.ERROR, null, new Object[0]);
		} finally {
			// Restored in finally so that a throwing call does not leave later tests writing into
			// the buffer.
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		assertTrue(lines[0].endsWith(" ERROR PERF PRBLE_[S1]_[vc1]_SLEEPING_FOR_10_SECS_BEFORE_NEXT_TRY..."), lines[0]);
		assertTrue(lines[1].endsWith(" INFO EVENT [S1] [vc1] no level"), lines[1]);
		assertTrue(lines[2].endsWith(" ERROR PERF 100% done []"), lines[2]);
		assertTrue(lines[3].endsWith(" ERROR PERF null []"), lines[3]);
	}
}
