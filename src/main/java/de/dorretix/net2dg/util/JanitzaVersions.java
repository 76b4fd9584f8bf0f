package de.dorretix.net2dg.util;

// supported Janitza device versions
public enum JanitzaVersions {
	/**
	 * Constant names are case-sensitive for valueOf. Each model has its own worker job class.
	 */
	Janitza_96,
	Janitza_503;
}
