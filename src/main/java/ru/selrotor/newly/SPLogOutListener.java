/*
 * Single callback for a log-out, with a flag saying whether it was forced.
 */
package ru.selrotor.newly;

public interface SPLogOutListener {
	void logOut(boolean forced);
}
