/*
 * Holds a soft input mode value and applies it through JsControlManager.setSoftInputMode when the
 * UI thread runs the task.
 */
package app.grapple;

// -- posts a setSoftInputMode call onto the UI thread
final class SoftInputModeTask implements Runnable
{
	private JsControlManager owner;
	private int softInputMode;

	SoftInputModeTask(JsControlManager owner, int softInputMode)
	{
		this.owner = owner;
		this.softInputMode = softInputMode;
	}

	@Override
	public final void run() {
		owner.setSoftInputMode(softInputMode);
	}
}
