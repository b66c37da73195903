/*
 * Captures whether the menu should be cleared and calls JsControlManager.menuDismiss with that
 * flag when the task runs.
 */
package app.grapple;

// -- posts a menuDismiss call onto the UI thread
final class MenuDismissTask implements Runnable
{
	private JsControlManager owner;
	private boolean shouldClear;

	MenuDismissTask(JsControlManager owner, boolean shouldClear)
	{
		this.owner = owner;
		this.shouldClear = shouldClear;
	}

	@Override
	public final void run() {
		owner.menuDismiss(shouldClear);
	}
}
