package bxm.example.app;

/**
 * A bean the XML configuration of the example application defines.
 */
public class Message {

	private String text;

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "Message: " + this.text;
	}
}
