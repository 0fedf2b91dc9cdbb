package net.selrora.datamanagementefficient.test;

import net.selrora.datamanagementefficient.annotations.Id;

/**
 * Test entity with one field of each kind the database stores.
 */
public class DataSample {

	@Id
	private int id;

	private String name;

	private double value;

	private boolean flag;
}
