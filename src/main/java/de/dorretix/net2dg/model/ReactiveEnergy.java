package de.dorretix.net2dg.model;

/**
 * Per-phase reactive energy of one sample. Fields are set only in the constructor and never
 * change. The workers fill it in kWh.
 */
public class ReactiveEnergy {

	// reactive energy phase a
	private float re1;
	// reactive energy phase b
	private float re2;
	// reactive energy phase c
	private float re3;

	public ReactiveEnergy(float re1, float re2, float re3) {
		super();

		this.re1 = re1;
		this.re2 = re2;
		this.re3 = re3;
	}

	public float getRe1() {
		return re1;
	}

	public float getRe2() {
		return re2;
	}

	public float getRe3() {
		return re3;
	}

	@Override
	public String toString() {
		return "ReactiveEnergy [re1=" + re1 + ", re2=" + re2 + ", re3=" + re3 + "]";
	}
}
