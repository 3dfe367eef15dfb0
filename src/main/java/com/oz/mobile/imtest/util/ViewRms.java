/*
 * Lists every record store of the MIDlet suite in a List titled with a storage summary, and lets
 * the user open a store to see its records or delete it. Choosing a name builds a Form with each
 * record's id, content and size. The content is shown as text or hex depending on binaryMode, and
 * the Form's Back and Bin/Txt commands route through the same commandAction. selectedIndex is
 * shared between showing records and returning, so the list selection can be restored. Record
 * store failures end the MIDlet.
 */
package com.oz.mobile.imtest.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ViewRms extends MIDlet implements CommandListener {

	private Command toggleModeCommand = new Command("Bin/Txt", Command.ITEM, 1);
	private Command deleteCommand = new Command("Delete", Command.ITEM, 2);
	private Command backCommand = new Command("Back", Command.BACK, 3);
	private List storeList;
	private int selectedIndex;
	private boolean binaryMode = false;

	public ViewRms() {
	}


	public final void startApp() throws MIDletStateChangeException {
		// The List is built only on the first start, so a later startApp call does not append the
		// store names a second time.
		if (storeList == null) {
			// Construct the List UI
			storeList = new List(ViewRms.storageSummary(), List.IMPLICIT);
			storeList.setCommandListener(this);
			storeList.addCommand(deleteCommand);

			// Show the List
			Display.getDisplay(this).setCurrent(storeList);

			// Discover the Record Stores
			String[] names = RecordStore.listRecordStores();
			// listRecordStores returns null rather than an empty array when the suite owns no
			// stores.
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					storeList.append(names[i], null);
				}
			}
		}
	}


	public final void pauseApp() {
	}


	public final void destroyApp(boolean unconditional)
	throws MIDletStateChangeException {
	}


	public final void commandAction(Command c, Displayable d) {
		// SELECT_COMMAND arrives from the IMPLICIT list when a name is chosen; the final else
		// branch handles backCommand from the record Form.
		if (c == List.SELECT_COMMAND) {
			showRecords();
		} else if (c == deleteCommand) {
			deleteStore();
			// The title is recomputed so the used total no longer counts the deleted store.
			storeList.setTitle(ViewRms.storageSummary());
		} else if (c == toggleModeCommand) {
			// Flipping the mode redraws the same store, because showRecords rereads the list index
			// that is still selected.
			binaryMode = !binaryMode;
			showRecords();
		} else {
			// Show the List
			storeList.setSelectedIndex(selectedIndex, true);
			Display.getDisplay(this).setCurrent(storeList);
		}
	}


	private void showRecords() {
		// Saved so the Back branch can reselect this entry; -1 means the list is empty and nothing
		// is shown.
		selectedIndex = storeList.getSelectedIndex();
		if (selectedIndex == -1) {
			return;
		}
		String name = storeList.getString(selectedIndex);
		try {
			Form form = new Form(storeList.getString(selectedIndex));
			form.addCommand(backCommand);
			form.addCommand(toggleModeCommand);
			form.setCommandListener(this);
			RecordStore store = RecordStore.openRecordStore(name, false);
			RecordEnumeration rs = store.enumerateRecords(null, null, false);
			int i = 0;
			int bytes = 0;
			while(rs.hasNextElement()) {
				int id = rs.nextRecordId();
				String text;
				if (binaryMode) {
					text = ViewRms.toHexString(store.getRecord(id));
				} else {
					// Text mode decodes the raw bytes with the platform default encoding.
					text = new String(store.getRecord(id));
				}
				addFormItem(form, Integer.toString(id), text + " (" + store.getRecordSize(id) + "b)");
				i++;
				// bytes sums record payload sizes only, while the Alloc line compares the store's
				// total size against the space still available.
				bytes += store.getRecordSize(id);
			}
			form.append("\n\n");
			addFormItem(form, "Records", Integer.toString(i) + " (" + Integer.toString(bytes) + "b)");
			addFormItem(form, "Alloc", Integer.toString(store.getSize()) + " / " + Integer.toString(store.getSizeAvailable()));
			store.closeRecordStore();
			Display.getDisplay(this).setCurrent(form);
		} catch (RecordStoreException e) {
			// Any open or read failure ends the whole MIDlet instead of being shown to the user.
			this.notifyDestroyed();
		}
	}


	private void deleteStore() {
		selectedIndex = storeList.getSelectedIndex();
		if(selectedIndex == -1) {
			return;
		} else {
			String name = storeList.getString(selectedIndex);
			try {
				RecordStore.deleteRecordStore(name);
				// The list entry is removed only after the store deletion succeeds, which keeps
				// the list and storage in step.
				storeList.delete(selectedIndex);
			} catch (RecordStoreException e) {
				this.notifyDestroyed();
			}
		}
	}


	private void addFormItem(Form form, String name, String value) {
		form.append(new StringItem(name + ": ", value));
	}


	public static final String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		// Each byte is masked to 0..255 first, so byte -1 becomes 255 and prints as ff; every byte
		// gives two digits, with no separator.
		for(int i = 0; i < bytes.length; i++) {
			sb.append(ViewRms.toHexByte(bytes[i] & 0xff));
		}
		return sb.toString();
	}


	public static final String toHexByte(int i) {
		String s = Integer.toString(i, 16);
		// Single hex digits get a leading zero: 10 formats as a and becomes 0a, while 200 stays
		// c8.
		if(i < 16) {
			s = "0" + s;
		}
		return s;
	}


	/**
	 * @return string such that:
	 * "U:89000 A:2000"
	 */
	public static final String storageSummary() {
		int used = 0;
		// min starts high so that the first store's available size replaces it; if no store opens,
		// the summary reads A:999999.
		int min = 999999;
		String[] stores = RecordStore.listRecordStores();
		boolean createdStore = false;
		// With no stores at all, a store named Tid is created by the open call below only to read
		// the available space, and it is deleted afterwards.
		if (stores == null) {
			stores = new String[] { "Tid" };
			createdStore = true;
		}
		for (int i = 0; stores.length > i; i++) {
			if (stores[i].startsWith("")) {
				try {
					RecordStore store = RecordStore.openRecordStore(stores[i], true);
					used += store.getSize();
					int alloc = store.getSizeAvailable();
					if (alloc < min)
						min = alloc;
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		if (createdStore) {
			try {
				RecordStore.deleteRecordStore("Tid");
			} catch (RecordStoreException e) {
			}
		}
		// U is the summed size of all stores and A is the smallest available space found.
		return "U:" + used + " A:" + min;
	}

}
