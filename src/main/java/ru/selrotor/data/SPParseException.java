package ru.selrotor.data;

/**
 * A stored value that cannot be read as the JSON it should hold.
 */
public class SPParseException extends Exception {

	/**
	 * A checked exception: a method that throws it must declare it.
	 */
	public SPParseException(String message) {
		super(message);
	}
}
