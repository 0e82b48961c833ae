/*
 * Names the account commands that select the form's URL path and decide how a returned result is
 * applied.
 */
package ru.selrotor.webform.engine;

public interface SPAccCmd
{
	String SIGN_UP                = "signUp";
	String CHANGE_PASSWRD         = "changePasswrd";
	String FORGOT_PASSWRD         = "forgotPasswrd";
	String DELETE_ACCOUNT         = "deleteAccount";

}
