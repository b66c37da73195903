/*
 * Stores one menu append's arguments and passes them unchanged to JsControlManager.menuAppend when
 * the task runs.
 */
package app.grapple;

// -- posts a menuAppend call onto the UI thread
final class MenuAppendTask implements Runnable
{
	private JsControlManager owner;
	private String menuId; // label id of the form miN
	private String label;
	/**
	 * Kept as an int, the type menuAppend takes.
	 */
	private int enabled;
	private String iconPath;

	MenuAppendTask(JsControlManager owner, String menuId, String label, int enabled, String iconPath)
	{
		this.owner = owner;
		this.menuId = menuId;
		this.label = label;
		this.enabled = enabled;
		this.iconPath = iconPath;
	}

	@Override
	public final void run() {
		owner.menuAppend(menuId, label, enabled, iconPath);
	}
}
