package app.grapple;

// -- posts a selectOptions call onto the UI thread
final class SelectOptionsTask implements Runnable 
{
	private JsControlManager owner;
	private String title; // prompt
	private int selectedIndex; // option
	private String[] choices; // things to pick from
	private String callbackId; // func name
	
	public SelectOptionsTask(JsControlManager owner, String title
		,String[] choices, int index, String callbackId)
	{
		this.owner = owner;
		this.title = title;
		this.callbackId = callbackId;
		this.selectedIndex = index;
		this.choices = choices;
	}
		
	@Override
	public final void run() {
		owner.selectOptions(title, choices, selectedIndex, callbackId);
	}		
}
