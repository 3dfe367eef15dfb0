/*
 * Supplies an item's commands to a list and handles each chosen command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public
interface Callback
{
	Command[] getCommands(Item item, ItemList form);
	void onCommand(Command command, Item item, ItemList form);
}
