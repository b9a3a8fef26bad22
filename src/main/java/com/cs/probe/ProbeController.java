package com.cs.probe;

import com.cs.core.probe.conf.ProbeConfig;

/**
 * Stand-in for the maker's licensing, which cannot be had here. Run time is granted only by a
 * licence from that licensing; this build holds none, so no run time is ever available and a
 * collector that asks stops at once.
 */
public class ProbeController {

	private static ProbeController instance = new ProbeController();

	public static ProbeController getInstance() {
		return instance;
	}

	public boolean isRunTimeAvailable(ProbeConfig probeConfig) {
		return false;
	}
}
