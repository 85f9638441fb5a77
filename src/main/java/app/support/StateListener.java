/*
 * Forwards disconnection events from the owning CoreApp to its handler; connected events are
 * ignored.
 */
package app.support;

public final class StateListener implements CoreApp.StateChangeListener {
	public final CoreApp owner;

	public StateListener(CoreApp owner) {
		this.owner = owner;
	}

	@Override
	public final void onStateChanged(boolean connected) {
		if (!connected) {
			owner.handler.get().handle();
		}
	}
}
