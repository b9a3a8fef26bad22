import com.cs.core.probe.conf.ProbeConfig;

import java.util.Date;

/**
 * A collector that runs as its own thread and reports its status, its sleeps and its finished
 * collections on the probe's config.
 */
public class ProbeTask extends Thread {

	protected void updateStatus(String statusKey, boolean isError, ProbeConfig probeConfig) {
		probeConfig.setStatus(statusKey, isError);
		Logger.log(LogCategory.PERF, isError ? LogLevel.ERROR : LogLevel.INFO, "STATUS_%s", new Object[] { statusKey });
	}

	protected void markSleepStart(Date start, int seconds, ProbeConfig probeConfig) {
		probeConfig.setSleep(start, seconds);
	}

	protected void doPostCollectionTasks(Date finished, ProbeConfig probeConfig) {
		probeConfig.setLastCollection(finished);
	}
}
