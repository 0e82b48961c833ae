/*
 * Names of functions on the page's window.sp object that the mediator invokes to read form values
 * or push form data.
 */
package ru.selrotor.webform.engine;

public interface SPJSMethods
{
	String GET_DATA               = "getData";
	String GET_URL                = "getURL";
	String GET_STATE              = "getState";
	String GET_RESULT             = "getResult";
	String GET_FORM_PATH          = "getFormPath";
	String SET_DATA               = "setData";
	
}
