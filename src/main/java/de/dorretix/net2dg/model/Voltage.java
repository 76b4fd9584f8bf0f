package de.dorretix.net2dg.model;

/**
 * Per-phase voltage of one sample, set once in the constructor. The workers fill it in volts.
 */
public class Voltage {

	// voltage phase a
	private float v1;
	// voltage phase b
	private float v2;
	// voltage phase c
	private float v3;

	public Voltage(float v1, float v2, float v3) {
		super();

		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}

	public float getV1() {
		return v1;
	}

	public float getV2() {
		return v2;
	}

	public float getV3() {
		return v3;
	}

	@Override
	public String toString() {
		return "Voltage [v1=" + v1 + ", v2=" + v2 + ", v3=" + v3 + "]";
	}
}
