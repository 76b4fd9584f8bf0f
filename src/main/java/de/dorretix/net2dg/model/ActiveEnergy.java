package de.dorretix.net2dg.model;

/**
 * Per-phase active energy of one sample. Fields are set only in the constructor and never change.
 * The workers fill it in kWh.
 */
public class ActiveEnergy {

	// active energy phase a
	private float ae1;
	// active energy phase b
	private float ae2;
	// active energy phase c
	private float ae3;

	public ActiveEnergy(float ae1, float ae2, float ae3) {
		super();

		this.ae1 = ae1;
		this.ae2 = ae2;
		this.ae3 = ae3;
	}

	public float getAe1() {
		return ae1;
	}

	public float getAe2() {
		return ae2;
	}

	public float getAe3() {
		return ae3;
	}

	@Override
	public String toString() {
		return "ActiveEnergy [ae1=" + ae1 + ", ae2=" + ae2 + ", ae3=" + ae3 + "]";
	}
}
