/*
 * Declares one callback that receives an int request code.
 */
package ru.selrotor.ui.widgets;

public interface IRemoveFromView {
	
	public void onRemoveCallbackFromView (int requestCode);
}
