/*
 * Names of the engine's bridge methods that receive the value returned by a requested page
 * function.
 */
package ru.selrotor.webform.engine;

public interface SPCallBackMethods
{
	String RET_DATA               = "returnData";
	String RET_RESULT             = "returnResult";
	String RET_URL                = "returnURL";
	String RET_STATE              = "returnState";
	String RET_FORM_PATH          = "returnFormPath";

	
}
