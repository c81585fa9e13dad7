package bxm.omm.predict;

/**
 * A message object that can tell the length of its message in advance.
 */
public interface Predictable {

	int predictMessageLength();
}
