/*
 * Holds one NOTE row as an id and text pair, with a no-argument constructor and setters for
 * mapping, and a constructor for building rows.
 */
package bxm.example.app;

/**
 * A row of the table NOTE.
 */
public class Note {

	private int id;
	private String text;

	public Note() {
	}

	public Note(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return id + ":" + text;
	}
}
