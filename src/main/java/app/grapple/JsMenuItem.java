/*
 * Holds one page-defined entry whose label and soft-key handler can be replaced later, while
 * index, enabled state and icon path stay as constructed.
 */
package app.grapple;

/**
 * A menu item or soft key as the page defines it. Soft keys have index -1 and carry their own
 * handler script; menu items run through the page's menu holder by index.
 */
final class JsMenuItem
{
	private MenuManager owner;
	private String label;
	private String handler; // script run by a soft key
	/**
	 * Final, so an item keeps its identity when its label or handler is replaced.
	 */
	final int index;
	/**
	 * No setter exists, so a different enabled state needs a new item.
	 */
	private boolean enabled;
	private String iconPath; // asset path of the icon, or null

	JsMenuItem(MenuManager owner, String label, String handler, int index, boolean enabled, String iconPath)
	{
		this.owner = owner;
		this.label = label;
		this.handler = handler;
		this.index = index;
		this.enabled = enabled;
		this.iconPath = iconPath;
	}

	final String getLabel() { return label; }
	final void setLabel(String label) { this.label = label; }
	final String getHandler() { return handler; }
	final void setHandler(String handler) { this.handler = handler; }
	final String getIconPath() { return iconPath; }
	final boolean isEnabled() { return enabled; }
}
