/**
 * Categories of a log line; Logger prints a null category as "-".
 */
public enum LogCategory {
	EVENT, INVENTORY, PERF
}
