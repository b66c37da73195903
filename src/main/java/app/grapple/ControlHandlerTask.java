/*
 * Captures a label and script block at construction and replays them into
 * JsControlManager.setControlHandler on whichever thread runs the task.
 */
package app.grapple;

// -- posts a setControlHandler call onto the UI thread
final class ControlHandlerTask implements Runnable
{
	private JsControlManager owner;
	private String label;
	private String jsBlock;

	ControlHandlerTask(JsControlManager owner, String label, String jsBlock)
	{
		this.owner = owner;
		this.label = label;
		this.jsBlock = jsBlock;
	}

	@Override
	public final void run() {
		owner.setControlHandler(label, jsBlock);
	}
}
