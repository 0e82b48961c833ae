/*
 * Declares one callback with no arguments, userInfoChanged, for implementers.
 */
package ru.selrotor.auth;

public interface SPUserInfoChangeListener  {

	public void userInfoChanged();
	
}
