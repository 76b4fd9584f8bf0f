/*
 * Holds one sample of three phase currents, set only in the constructor; the worker jobs build it
 * from mean-current registers in amperes and check each phase against the configured range.
 */
package de.dorretix.net2dg.model;

public class Current {

	// current phase a
	private float i1;
	// current phase b
	private float i2;
	// current phase c
	private float i3;

	public Current(float i1, float i2, float i3) {
		super();

		this.i1 = i1;
		this.i2 = i2;
		this.i3 = i3;
	}

	public float getI1() {
		return i1;
	}

	public float getI2() {
		return i2;
	}

	public float getI3() {
		return i3;
	}

	@Override
	public String toString() {
		return "Current [i1=" + i1 + ", i2=" + i2 + ", i3=" + i3 + "]";
	}
}
