/*
 * A persistable sample with an @Id field whose cs reference points back to the object itself by
 * default; toString reports only whether cs is set or null.
 */
package net.selrora.datamanagementefficient.test;

import net.selrora.datamanagementefficient.annotations.Id;

public class CircularSample {
	
	@Id
	private int id;
	
	private CircularSample cs = this; 

	public CircularSample getCs() {
		return cs;
	}

	public void setCs(CircularSample cs) {
		this.cs = cs;
	}
	
	@Override
	public String toString() {
		if (cs != null) {
			return "Circular Sample\n" + "     circular";
		}
		else {
			return "Circular Sample\n" + "     null";
		}
	}

	public int getId() {
		return id;
	}
	
	
}
