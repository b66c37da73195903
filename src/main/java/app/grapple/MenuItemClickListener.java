/*
 * Routes native menu clicks to MenuManager by item id; runMenuItem's result tells Android whether
 * the click was consumed.
 */
package app.grapple;

import android.view.MenuItem;

final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

  private MenuManager owner;

  MenuItemClickListener(MenuManager owner) {
     super();

     this.owner = owner;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem item) {
    return owner.runMenuItem(item.getItemId());
  }
}
