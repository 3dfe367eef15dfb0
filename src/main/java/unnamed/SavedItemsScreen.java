package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Lists the names held in the shared static store and offers open, rename and delete on the
 * selected one.
 */
public final class SavedItemsScreen extends Controller {    
	private ItemList itemList;

	private boolean listEmpty = false;
	
	private Command openCommand;
	private Command renameCommand;
	private Command deleteCommand;
	private String selectedName;
	
	/**
	 * Must be assigned before prepareScreen, because buildList reads its keys.
	 */
	public static PersistentStore store;

	public SavedItemsScreen(MainController game, SessionListener parent) {
		super(game, parent);
    }

	private void buildList() {
		screen = new ItemList(this);
		itemList = (ItemList) screen;
		itemList.append(FormItem.createTitle(itemList, LocalizedStrings.getString(1069)));
		itemList.setDefaultCommand(ItemList.backCommand);
		
		String[] keys = store.getKeys();
		// With no entries, a single placeholder line is shown and listEmpty blocks the item
		// commands.
		if(keys.length == 0) {
			itemList.centerItems = true;
			listEmpty = true;
			itemList.append(FormItem.createPlain(itemList, LocalizedStrings.getString(41), false, false));
		} else {
			int[] order = MiscUtils.sortedIndices(keys, false);
			itemList.centerItems = false;
			listEmpty = false;
			for (int i = 0; i < order.length; i++) {
				FormItem option = FormItem.createSimpleOption(itemList, keys[order[i]]);
				itemList.append(option);
				// The first name in sorted order starts out selected.
				if (i == 0) {
					itemList.setSelectedItem(option);
				}
			}
			// The secondary commands are created once, on the first build with entries, and reused
			// on later rebuilds.
			if(openCommand == null) {
				openCommand = itemList.addSecondaryById(34);
				renameCommand = itemList.addSecondaryById(37);
				deleteCommand = itemList.addSecondaryById(1067);
			}
		}
	}

	public final void onCommand(Command c, Item item, ItemList itemList) {
		game.onUserActivity();
		
		// selectedName is null while only the placeholder is shown.
		final Item selected = this.itemList.selectedItem;
		if (selected != null && !listEmpty) {
			selectedName = ((FormItem) selected).getText();
		} else {
			selectedName = null;
		}
		if (c == deleteCommand) {
			String[] params = { selectedName };
			Prompt controller = new Prompt(game, this);
			controller.initMessage(null, LocalizedStrings.getFormattedString(1065, params), false, null, 1, false);
			controller.onSessionEnd();
		} else if (c == openCommand || c == List.SELECT_COMMAND) {
			if(listEmpty) {
				parent.onSessionEnd();
			} else {
				MobileClient.app.send(ChatRequest.createSession(selectedName, selectedName, true, ChatRequest.callbackFor(this)));
			}
		} else if (c == renameCommand) {
			selectedName = ((FormItem) this.itemList.selectedItem).getText();
			Prompt controller = new Prompt(game, this);
			controller.initLabeledInput(LocalizedStrings.getString(12), LocalizedStrings.getString(1063), selectedName, LocalizedStrings.getString(33), 0, 30, false, null, 0, false, true);
			controller.onSessionEnd();
		} else {
			parent.onSessionEnd();
		}
	}
	
	public final void prepareScreen() {
		buildList();
	}

	public final void onStatus(String newName, int statusCode, int requestType, boolean ok) {
		if (requestType == 0) { // rename response
			if (ok && newName != null) {
				// The rename is refused if the new name already exists, including the current name
				// itself. The old entry stays unchanged and the screen stays open.
				if (store.containsKey(newName)) {
					// Name exist already
					Prompt.showAlertTimed(null, LocalizedStrings.getString(1068), AlertType.ERROR, -2, this);
					return;
				}
				store.rename(selectedName, newName);
				// Rename OK
				Prompt.showAlert(LocalizedStrings.getString(1064), AlertType.CONFIRMATION, this);
				return;
			}
		} else if (requestType == 1) { // delete response
			if (ok) {
				String params[] = { selectedName };
				store.remove(selectedName);
				// Delete OK
				Prompt.showAlert(LocalizedStrings.getFormattedString(1066, params), AlertType.CONFIRMATION, this);
				String[] keys = store.getKeys();
				// listEmpty is only ever set to true here, never back to false.
				if (keys.length == 0) {
					listEmpty = true;
				}
				return;
			}
		}
		// Any other outcome, such as a failed or unknown response, ends this screen.
		onSessionEnd();
	}
	
	public final Command[] getCommands(Item item, ItemList itemList) {
		// Returns null while the list is empty, so no item commands are offered.
		if(!listEmpty) {
			return new Command[] {
					openCommand,
					renameCommand,
					deleteCommand,
				};
		}
		
		return null;
	}
}
