/*
 * Plain bean for one ITEM row, an integer id and a string name, with a no-argument constructor and
 * setters so a mapper can fill it.
 */
package bxm.context.das.dao;

/**
 * A row of the table ITEM.
 */
public class Item {

	private int id;
	private String name;

	public Item() {
	}

	public Item(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
