/**
 * Severities of a log line; Logger prints a null level as INFO.
 */
public enum LogLevel {
	DEBUG, INFO, WARN, ERROR
}
