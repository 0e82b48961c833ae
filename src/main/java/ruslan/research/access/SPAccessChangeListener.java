/*
 * Callback receiving an SPAccessInfo when access changes.
 */
package ruslan.research.access;

public interface SPAccessChangeListener {

	void accessChanged(SPAccessInfo accessInfo);

}
