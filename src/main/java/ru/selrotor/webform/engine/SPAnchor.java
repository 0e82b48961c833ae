/*
 * State names that a form page reports, either as the URL fragment or through the script bridge;
 * the anchor checker maps each to one callback.
 */
package ru.selrotor.webform.engine;

public interface SPAnchor
{
	String LOADED                 = "loaded";
	String CLOSE                  = "close";
	String ERROR                  = "error";
	String FATAL                  = "fatal";
	String WORK                   = "work";
	String GO_URL                 = "go_url";
	String DONE                   = "done";
	
}
