/*
 * Three states a voltage event can take: normal, below or above limit.
 */
package de.dorretix.net2dg.model;

public enum EventType {
	NORMAL,
	UNDERVOLTAGE,
	OVERVOLTAGE;
}
