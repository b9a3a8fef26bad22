package com.cs.core.probe.conf;

import java.util.Date;

/**
 * What a probe's collector reports of itself: its last status (a PADUL_ key), when it last
 * finished a collection and when it last went to sleep, for how long.
 */
public class ProbeConfig {

	private String status = "";
	private boolean statusError = false;
	private Date lastCollection = null;
	private Date sleepStart = null;
	private int sleepSeconds = 0;

	public synchronized void setStatus(String status, boolean isError) {
		this.status = status;
		this.statusError = isError;
	}

	public synchronized String getStatus() {
		return status;
	}

	public synchronized void setLastCollection(Date time) {
		this.lastCollection = time;
	}

	public synchronized void setSleep(Date start, int seconds) {
		this.sleepStart = start;
		this.sleepSeconds = seconds;
	}
}
