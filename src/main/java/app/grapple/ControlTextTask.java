/*
 * Holds a label and its new text until run, then passes both unchanged to
 * JsControlManager.setControlText on the running thread.
 */
package app.grapple;

// -- posts a setControlText call onto the UI thread
final class ControlTextTask implements Runnable
{
	private JsControlManager owner;
	private String label;
	private String text;

	ControlTextTask(JsControlManager owner, String label, String text)
	{
		this.owner = owner;
		this.label = label;
		this.text = text;
	}

	@Override
	public final void run() {
		owner.setControlText(label, text);
	}
}
