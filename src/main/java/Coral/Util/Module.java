package Coral.Util;

/**
 * Base of the engine's services. state is the service's own state code; for the resource
 * package 2 means every requested resource is loaded.
 */
public abstract class Module {
	protected int state;

	public int getState() {
		return state;
	}
}
