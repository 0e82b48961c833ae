/*
 * Callback handed the SPRunInfo of a run when that info changes.
 */
package ru.selrotor.info;

public interface SPRunInfoChangeListener {

	void onRunInfoChanged(SPRunInfo runInfo);
}
