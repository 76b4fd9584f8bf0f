package de.dorretix.net2dg.model;

import java.util.Date;

/**
 * A voltage event on one phase, as ProcessEvents starts it and sends it to HE.
 */
public class Event {

	// kind of the event
	private EventType type;
	// phase 1, 2 or 3
	private int phase;
	// when the event started
	private Date started_at;

	public Event(EventType type) {
		super();

		this.type = type;
	}

	public EventType getType() {
		return type;
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public Date getStarted_at() {
		return started_at;
	}

	public void setStarted_at(Date started_at) {
		this.started_at = started_at;
	}
}
