/*
 * Builds and drives the main contact screen: a header line with the user's own name and status
 * icon, a group of recent chats, one nested group per contact-list group, an ungrouped group and,
 * while blocked contacts exist, a blocked group. The constructor builds these groups and registers
 * every menu command. Later calls such as updateContact, removeContact, markDirty and
 * onContactChanged keep the groups and their counters in step with the contact list and
 * ActiveChats. getCommands picks the menu for the focused option, and onCommand and
 * handleContactCommand act on the choice, mostly by opening Prompt or BlockPage screens whose
 * results come back through onStatus, keyed by a numeric command id.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Main chat view screen.
 * Handles the display and interaction of the chat list.
 */
public final class ChatView extends Controller {

    /**
     * Upper bound on how many recent chats rebuildList shows. It is assigned at the end of the
     * constructor from AppConfig.networkLimits, indexed by config value 106.
     */
    private final int limit;
	/**
	 * Starts true so that the first prepareScreen fills the recent group. markDirty leaves it set
	 * while the list is off screen, and prepareScreen clears it after rebuilding.
	 */
	private boolean needsRefresh   = true; 
	private FormItem recentGroup;
	/**
	 * Holds contacts that are neither blocked nor marked once updateItem has placed them. Its
	 * title carries ungroupedCount through string 1033.
	 */
	private FormItem ungroupedGroup;      
	/**
	 * Parallel to groupCounts by index. Each item's label holds its group name, which is what
	 * groupIndexOf matches against.
	 */
	private FormItem[] groupItems;     
	/**
	 * Null whenever no blocked group is on the list. Code that uses it either checks for null or
	 * calls updateBlockedGroup first.
	 */
	private FormItem blockedGroup;
	/**
	 * Number of contacts added to blockedGroup, shown in its title through string 1034. When it
	 * drops to 0, the group is removed and the field is set back to null.
	 */
	private int blockedCount;                   
	private ItemList list;         
	private LabelItem headerItem;
    private int[]     groupCounts;  
    private int ungroupedCount;
    /**
     * Number of options in the recent group. rebuildList sets it and removeContactEntry lowers it
     * by one per removed chat.
     */
    private int visibleCount;
	
	private Command signOutCommand;
	private Command myStatusCommand;
	private Command addContactCommand;
	private Command chatWithIdCommand;
	private Command savedItemsCommand;
	
	private Command joinCommand;
	private Command newRoomCommand;
	private Command leaveRoomCommand;
	
	private Command okCommand;
	private Command cancelCommand;
	
	private Command openCommand;
	private Command saveChatCommand;
	private Command deleteCommand;
	private Command chatCommand;
	private Command viewCommand;
	private Command alertOnCommand;
	private Command alertOffCommand;
	private Command blockCommand;
	private Command unblockCommand;
	private Command editNicknameCommand;
	private Command deleteContactCommand;
	
	private Command aboutCommand;
	
	private Command sendCommand;
	private Command sendAltCommand;

    private Command moodCommand;
    private Command statusMessageCommand;

	private Command flagsCommand;

	/**
	 * Passed along with session presence requests. prepareScreen sets it to 0, the join command
	 * sets it to 1 and a confirmed sign-out sets it to 2.
	 */
	private int focusState = 0; 
	/**
	 * Session id kept between the delete or leave confirmation prompt and its answer in onStatus
	 * under ids 667 or 673.
	 */
	private String pendingChat;
	
	/**
	 * Lowered by one for each successful presence response in handleResponse. Reaching 0 is one of
	 * the two conditions that show the completion alert.
	 */
	private int pendingCount = 0;
	
	/**
	 * Steps run in display order, because each group is appended as it is built: header, recent
	 * chats, named groups, ungrouped, then possibly blocked. limit is assigned last.
	 */
	public ChatView(MainController game, SessionListener nextWindow) {
		super(game,nextWindow);
		DebugLog.log("MAIW: Const - "+game+","+nextWindow);

		list = new ItemList(this);
		list.centerItems = false;
		list.wrapAround = true; 

		// statusIcon(0) gives icon 4357. If that image loads, its width is reserved beside the
		// header text; otherwise 32 pixels are reserved.
		int statusWidth = 0;
		int icon = 0;
		
		Image imgHead;
		if( (imgHead=MiscUtils.getImage(statusIcon(icon))) != null)
			statusWidth = imgHead.getWidth();
		else
			statusWidth = 32;
		
		// The header starts with an empty text and is filled from buildHeader right after, so the
		// text is truncated against the reserved icon width.
		headerItem = LabelItem.createImageItem(list, "", statusIcon(icon), list.getWidth()+20);
		String hdr = buildHeader(statusWidth);
		headerItem.setText(hdr, AppConfig.isModeThree());
		list.append(headerItem);

        recentGroup = FormItem.createNestedGroup(
                list,
                LocalizedStrings.getString(1031),
                34078720,
                34144256,
                "0", true, true);
		
		// The ungrouped title starts from string 105 formatted into 1033. populateUngrouped
		// replaces it with the count text.
		String groupLabel = LocalizedStrings.getString(105);
		groupLabel = LocalizedStrings.getFormattedString(1033, new String[]{ groupLabel });
		ungroupedGroup = FormItem.createNestedGroup(
				list,
				groupLabel,
				34078720,
				34144256,                          
				"0", false, true);		

		list.append(recentGroup); 
		ungroupedCount = 0;
        String defName = game.session.getContactListId();
        String[] groupNames = MiscUtils.sortWithFirst( game.session.contactList.getGroupNames(), defName );

        // Both arrays are sized to the number of group names, so index a of groupItems,
        // groupCounts and groupNames refers to the same group.
        groupItems = new FormItem[groupNames.length];
        groupCounts = new int[groupNames.length];
		for (int a = 0; a < groupNames.length; a++) {
			String group = groupNames[a];
            String key = LocalizedStrings.getFormattedString(1032, new String[]{ LocalizedStrings.getString(105) });
			FormItem item = FormItem.createNestedGroup(list, key, 34078720, 34144256, "0", true, true);				
			// label and groupItems[a] must be set before populateGroup runs. Its groupIndexOf
			// lookup walks groupItems from the start and must find this entry before it reaches
			// the slots not yet filled.
			item.label = group;
            groupCounts[a] = 0;
			groupItems[a] = item;
			list.append(item);   
			populateGroup(group);
		}
        // Ungrouped contacts are appended after all named groups. populateBlocked runs last, so
        // the blocked group, if created, ends up at the bottom.
        list.append(ungroupedGroup);
        populateUngrouped();
        populateBlocked();

		// Secondary commands belong to focused options. getCommands chooses which of these command
		// objects to offer, and onCommand tells them apart by identity.
		openCommand = list.addSecondaryById(34);
		chatCommand = list.addSecondaryById(1016); 
		viewCommand = list.addSecondaryById(1027); 
		deleteCommand = list.addSecondaryById(1075); 
		saveChatCommand = list.addSecondaryById(22);
				
		// Outside mode two, alert on and off are registered. In mode two they stay null, and
		// getCommands also skips them in that mode.
		if (!AppConfig.isModeTwo()) {
			this.alertOnCommand = list.addSecondaryById(21); 
			this.alertOffCommand = list.addSecondaryById(17);           
		}
		
	    this.blockCommand = list.addSecondaryById(1026);
	    this.unblockCommand = list.addSecondaryById(1050);
		// Registered only while config flag 119 is off. getCommands tests the same flag before
		// offering editNicknameCommand, so a null command is not offered.
		if (!AppConfig.isConfigEnabled((short) 119)) {	    
			this.editNicknameCommand = list.addSecondaryById(19);		
		}
		this.deleteContactCommand = list.addSecondaryById(1015);

	    this.myStatusCommand = list.addCommand(
                list.addStandardCommand(1037)
            );

	    this.addContactCommand = list.addCommand(
                list.addStandardCommand( 1000 )
            );
	    this.chatWithIdCommand = list.addCommand(list.addStandardCommand(1030));
	    
	    this.savedItemsCommand = list.addCommand(
                list.addStandardCommand( 87 )
            );
			
		if (!AppConfig.isModeTwo()) {
	        this.moodCommand = list.addCommand(list.addStandardCommand(99));
	    }
		
		if (!AppConfig.isModeTwo()) {
	        this.statusMessageCommand = list.addCommand(list.addStandardCommand(100));
	    }
		
		// In mode two newRoomCommand and leaveRoomCommand stay null.
		if (!AppConfig.isModeTwo()) {
	        this.newRoomCommand = list.addCommand(
                list.addStandardCommand( 14 )
            );           
	        this.leaveRoomCommand = list.addSecondaryById(96);  
		}

        this.aboutCommand = list.addCommand(
                list.addStandardCommand( 1081 )
            );

		this.flagsCommand = list.addCommand(
                list.addStandardCommand( 55 )
            );

		// Sign-out is registered as a help command and then added to the list's command set as
		// well.
		signOutCommand = list.addHelpCommand(1029);
		list.addCommand(signOutCommand);   
		
        list.setPrimaryCommand( ItemList.selectCommand );

		// Config 106 is an index into networkLimits. getCommands also compares the same config
		// value with 3.
		int maxDisplay = AppConfig.getConfigInt((short) 106); 
		limit = AppConfig.networkLimits[maxDisplay];

        // Refreshes the global unread indicator from ActiveChats when this screen is built.
        ActiveChats.updateGlobalIndication( ActiveChats.hasUnread(null) );
	}
	
	/**
	 * Returns header text sized to the canvas width, minus the status icon width and minus a mood
	 * icon offset. The offset is the mood image width plus 6 when config 129 is above 0 and
	 * moodIconIds[1] is set. For example, a 176 pixel canvas with a 16 pixel icon and a 12 pixel
	 * mood image leaves 176-16-18 = 142 pixels for string 1038.
	 */
	public static final String buildHeader(int iconWidth) {
		int moodIconOffset = 0;

		int moodIndex = AppConfig.getConfigInt((short) 129);
		if (moodIndex > 0 && ContactList.moodIconIds[1] != -1) {
			moodIconOffset = MiscUtils.getImage(ContactList.moodIconIds[1]).getWidth() + 6;
		}

		Font font = AppConfig.getBodyFont();
        // In mode three the presence name is measured first and appended after the truncated text,
        // so it stays whole at the end.
        if (AppConfig.isModeThree()) {
            int availability = AppConfig.getConfigInt((short) 7);
            String presenceName = ContactList.getPresenceName(availability);
            int presenceWidth = font.stringWidth(presenceName);

            String hdr = AppConfig.getConfigString((short) 101);

            hdr = Prompt.formatText(1038, hdr,
                    UiWindowManager.getCanvasWidth()-iconWidth-presenceWidth-moodIconOffset, font
                );
            return hdr+presenceName;
        } else if (AppConfig.isModeFive()) {
            String s = MiscUtils.getOwnDisplayName();
            String hdr = Prompt.formatText(
                    1038, s,
                    UiWindowManager.getCanvasWidth()-iconWidth-moodIconOffset, font);
            return hdr;
        } else {
            String s = AppConfig.getConfigString((short) 101);
            String hdr = Prompt.formatText(1038, s,
                    UiWindowManager.getCanvasWidth()-iconWidth-moodIconOffset, font
                );
            return hdr;
        }
	}	

	/**
	 * A contact can sit in more than one group, so the loop removes one option per pass. Each pass
	 * lowers the counter of the group it came from and rewrites that title, then looks up the
	 * contact again until findItem returns null.
	 */
	public final void removeContact(String target) {
		FormItem item = findItem(target);
		while (item != null) {	
			FormItem option = item.findOption(target);
			item.removeOption(option);
			
			if (item == ungroupedGroup) {
				ungroupedCount--;
				String key = LocalizedStrings.getFormattedString(1033, 
						new String[] {Integer.toString(ungroupedCount)});
				ungroupedGroup.replaceText(key);

			} else if (item == blockedGroup) {
				blockedCount--;
				String key = LocalizedStrings.getFormattedString(1034, 
						new String[] {Integer.toString(blockedCount)});
				blockedGroup.replaceText(key);
				
				// An emptied blocked group is taken off the list and the field is nulled. findItem
				// then skips it on the next pass.
				if (blockedGroup != null && blockedCount == 0) {
					list.remove(blockedGroup);
					blockedGroup = null;
				}
			} else {
				// Any other container is a named group, found by its label so that the matching
				// groupCounts entry is lowered.
				int a = groupIndexOf(item.label);
				groupCounts[a]--;
                String key = LocalizedStrings.getFormattedString(1032, new String[] { Integer.toString(groupCounts[a]) });
				item.replaceText(key);
			}
			item = findItem(target);
		}
	}
	
	/**
	 * Places one contact in the right container for its state: blocked contacts go to
	 * blockedGroup, marked contacts go to the named group and all others go to ungroupedGroup.
	 * Counters and titles follow every move. It returns quietly if an argument is null, the group
	 * name is unknown or the key is not in the contact list.
	 */
	private void updateItem(String key, String newGroup) {
		if (newGroup == null || key == null) {
			return;
		}
		int a = groupIndexOf(newGroup);		
		if (a < 0) {
			return;
		}
		FormItem group = groupItems[a];
	
		// findIn looks in the named group first, then in ungrouped, then in blocked, and returns
		// where the contact currently sits or null.
		FormItem current = findIn(key, group);
		
		int index = game.session.contactList.indexOf(key);
		if (index < 0) {
			return;
		}
		String name = game.session.contactList.getDisplayNameByIndex(index);
		FormItem targetItem = null;
		// With no display name, the key with its resource stripped is shown.
		if ( MiscUtils.isEmpty(name) ) {
			name = AppConfig.stripResource(key);
		}
		
		boolean isAlert = game.session.contactList.isMarked(key);
		boolean isBlocked = game.session.contactList.isBlocked(key);
        String statusKey = buildSortKey(key, name, isAlert);
		int state = game.session.contactList.getIconState(key);

		/* Update name and status */
		if (current != null) {
			targetItem = current.findOption(key);		        
			targetItem.setImage(state);
			targetItem.replaceText(name);
		} else {				
			targetItem = FormItem.createLink(list, name, state, statusKey);
			targetItem.label = key; 
		}

		// The mood icon is shown only for marked, unblocked contacts. Every other contact gets -1.
		if (isAlert == true && isBlocked == false)
		{
			targetItem.setIcon(game.session.contactList.getMoodIconId(key));
		}
		else 
		{
			targetItem.setIcon(-1);
		}
		
		// If the contact already sits where its state says it belongs, only its sort key is
		// refreshed and nothing moves. Example: an unmarked, unblocked contact already in
		// ungroupedGroup stays put.
		if (current != null &&
				((isBlocked == true && current == blockedGroup) ||
				 (isBlocked == false && isAlert == true && current == group) ||
				 (isBlocked == false && isAlert == false && current == ungroupedGroup))) {
			current.setOptionKey(targetItem, statusKey);
			return ;
		}


		// The option is removed from its old container and its sort key is set directly, because
		// it is about to be added again. The old container's counter drops by one, and the blocked
		// group disappears if it empties.
		if (current != null) {
			current.removeOption(targetItem);						
			targetItem.sortKey = statusKey;

            if (current == blockedGroup) {
				blockedCount--;
                blockedGroup.replaceText(LocalizedStrings.getFormattedString(1034, new String[] { Integer.toString(blockedCount) }));
				if (blockedGroup != null && blockedCount == 0) {
					list.remove(blockedGroup);
					blockedGroup = null;
				}
			} else if (current == ungroupedGroup) {
				ungroupedCount--;
				ungroupedGroup.replaceText(LocalizedStrings.getFormattedString(1033, new String[] { Integer.toString(ungroupedCount) }));
			} else {
				groupCounts[a]--;
                group.replaceText(LocalizedStrings.getFormattedString(1032, new String[] { Integer.toString(groupCounts[a]) }));
			}
		}

		// updateBlockedGroup creates blockedGroup first when the contact list reports blocked
		// contacts, so the addOption below has a group to add to.
		if (isBlocked == true) {
			updateBlockedGroup();
			blockedGroup.addOption(targetItem);
			blockedCount++;
			blockedGroup.replaceText(LocalizedStrings.getFormattedString(1034, new String[] { Integer.toString(blockedCount) }));
		} else if (isAlert == true) {
			group.addOption(targetItem);
			groupCounts[a]++;
            group.replaceText(LocalizedStrings.getFormattedString(1032, new String[] { Integer.toString(groupCounts[a]) }));
		} else {
			ungroupedGroup.addOption(targetItem);
			ungroupedCount++;			
			ungroupedGroup.replaceText(LocalizedStrings.getFormattedString(1033, new String[] { Integer.toString(ungroupedCount) }));
		}					
	}

	/**
	 * A null group means every group the contact list reports for this key, with updateItem run
	 * once per group.
	 */
	public final void updateContact(String key, String newGroup) {
		if (newGroup == null) {
			String groups[] = game.session.contactList.getGroupsOf(key);
			for (int a = 0; a < groups.length; a++) {
				updateItem(key, groups[a]);
			}
		} else {
			updateItem(key, newGroup);
		}
	}

	/**
	 * Fresh OK and Cancel commands are stored in the fields because onCommand matches them by
	 * identity. OK opens BlockPage type 9 and Cancel returns to this screen.
	 */
	public final void showDialog() {
		
        okCommand = new Command(LocalizedStrings.getString(40),
                Command.OK, 1);            
        cancelCommand = new Command(LocalizedStrings.getString(39),
                Command.CANCEL, 1);

        ItemList prompt = Prompt.createDualPrompt(LocalizedStrings.getString(1093),
                LocalizedStrings.getString(1092),
                okCommand,
                cancelCommand,
                this);
 
        UiWindowManager.show(prompt);
	}

	/**
	 * Linear search by group label. It returns -1 when no group matches, and callers treat that as
	 * unknown.
	 */
	private int groupIndexOf(String groupName) {
		for (int a = 0; a < groupItems.length; a++) {
			if (groupItems[a].label.equals(groupName)) {
				return a;
			}
		}
		return -1;
	}

	/**
	 * Returns the first container holding an option with this label, searching named groups in
	 * order, then ungrouped, then blocked, or null.
	 */
	private FormItem findItem(String label) {
		for (int a = 0; a < groupItems.length; a++) {
			if (groupItems[a].findOption(label) != null) {
				return groupItems[a];
			}
		}
		if (ungroupedGroup.findOption(label) != null) {
			return ungroupedGroup;
		} 
		if (blockedGroup != null && blockedGroup.findOption(label) != null) {
			return blockedGroup;
		}
		return null;
	}
	     
	private FormItem findIn(String sessionId, FormItem group) {
		if (group.findOption(sessionId) != null) {
			return group;
		} 
		if (ungroupedGroup.findOption(sessionId) != null) {
			return ungroupedGroup;
		} 
		if (blockedGroup != null && blockedGroup.findOption(sessionId) != null) {
			return blockedGroup;
		}
		return null;
	}

	/**
	 * Synchronized together with the rebuild block in prepareScreen. If the list is showing, it
	 * rebuilds and repaints at once; otherwise it leaves needsRefresh set so the rebuild happens
	 * when the screen is next prepared.
	 */
	public final synchronized void markDirty() {
		this.needsRefresh = true;
		if (UiWindowManager.getCurrentScreen() == list) {
			rebuildList();
			needsRefresh = false;
			list.repaint();
		}
	}
		
	/**
	 * Rebuilds the recent group from ActiveChats, keeping the first min(chat count, limit) names
	 * in the order getChatNames returns them. For example, 12 chats with a limit of 10 show the
	 * first 10, and the title reads 10.
	 */
	public final void rebuildList() {
		String chats[] = ActiveChats.getChatNames();		
		int chatCount = chats.length < limit ? chats.length : limit;
		visibleCount = chatCount;
		FormItem items[] = new FormItem[chatCount];
		// The focused label is saved before the options are cleared, so the same chat can be
		// focused again after the rebuild.
		String selectedItem = this.recentGroup.getFocusedLabel();
		FormItem selectedOption = null;
		for (int a = 0; a < chatCount; a++) {
			String label = chats[a];
			long time = ActiveChats.chatList.getTimestamp(label);
			String chatTitle = game.session.contactList.getDisplayName(ActiveChats.stripPrefix(label));
			// Title choice, in order: the contact's display name. If that is empty and the label
			// has no slash, the label without its domain. Labels starting with "?" or ":" use the
			// stripped label. If the title is still empty, or a slash appears after position 1,
			// ContactUtils.formatName is used.
			if (MiscUtils.isEmpty(chatTitle) && label.indexOf("/") == -1) {
				chatTitle = AppConfig.stripDomain(label);
			}
			if (label.startsWith("?") || label.startsWith(":")) {
				chatTitle = ActiveChats.stripPrefix(label);
			}
			if ( MiscUtils.isEmpty(chatTitle) || label.indexOf("/") > 1) {
				chatTitle = ContactUtils.formatName(ActiveChats.stripPrefix(label));				
			}
			// The chat's timestamp, written as text, becomes the option's sort key. The label
			// keeps the raw chat name, prefix included.
			items[a] = FormItem.createLink(list, chatTitle, ActiveChats.getChatIcon(label), "" + time);
			items[a].label = label;
			if (label.equals(selectedItem)) {
				selectedOption = items[a];
			}
		}
		this.recentGroup.clearOptions();
		this.recentGroup.addOptions(items);
		if (selectedOption != null) {	
			this.recentGroup.setFocusedOption(selectedOption);		
		}
		String groupText =  LocalizedStrings.getFormattedString(1031, new String[]{Integer.toString(chatCount)});
		this.recentGroup.replaceText(groupText);
	}

	public final boolean isListActive() {
		if (list != null && list.isShown() == true) {
			return true;
		}
		return false;
	}

	/**
	 * Resets focusState and rebuilds the recent group when it was marked dirty, under the same
	 * lock as markDirty. It then makes the list this controller's screen and reports user activity
	 * to the session.
	 */
	public final void prepareScreen() {
		focusState =0;
		if (this.needsRefresh == true) {
			synchronized(this) {
				rebuildList();
				needsRefresh = false;
			}
		}
		this.screen = list;			
		game.session.onUserActive();		
	}

	private String statusKey(String sessionId, String name) {
        return buildSortKey(sessionId, name, game.session.contactList.isMarked(sessionId));
	}

    /**
     * Builds "order name" with the name in lower case. The order is 0 for marked, 1 for other and
     * 2 for blocked, and blocked wins over marked. Example: marked "Ann" gives "0 ann"; blocked
     * and marked "Bob" gives "2 bob".
     */
    private String buildSortKey(String sessionId, String name, boolean isMarked) {
        boolean isBlocked = game.session.contactList.isBlocked(sessionId);
        int keyOrder =  1; // 0 = marked, 1 = other, 2 = blocked
        if (isMarked) { keyOrder = 0; }
        if (isBlocked) { keyOrder = 2; }
        StringBuffer k = new StringBuffer();
        k.append(keyOrder);
        k.append(" ");
        k.append(name.toLowerCase());
        return k.toString();
    }

	/**
	 * Fills one named group from the contact list's member indices. Each member becomes a link
	 * labelled with its session id and given its mood icon. The value returned by addOptions is
	 * added to the group counter before the title is rewritten.
	 */
	public final void populateGroup(String groupKey) {
		int pos = groupIndexOf(groupKey);
		// An unknown group name is logged and nothing is added.
		if (pos < 0) {
			DebugLog.log("List: "+groupKey+" NOT FOUND ! ! !");
			return ;
		}
		FormItem currentList = groupItems[pos];
		Vector v = new Vector();
		game.session.contactList.addGroupMembersTo(groupKey, v);
		FormItem[] valueList = new FormItem[ v.size()];
		
		for (int a = 0; a != v.size(); a++) {		
			int index = ((Integer) v.elementAt(a)).intValue();
			String sessionId = game.session.contactList.getContactName(index);
			String name = game.session.contactList.getDisplayNameByIndex(index);
			valueList[a] = FormItem.createLink(list, name, game.session.contactList.getIconState(sessionId), statusKey(sessionId, name));
			valueList[a].label = sessionId;
			int  moodIconId = game.session.contactList.getMoodIconId(sessionId);
			
			valueList[a].setIcon(moodIconId);
		}
		int page = currentList.addOptions(valueList);
		groupCounts[pos] += page;
		currentList.replaceText(LocalizedStrings.getFormattedString(1032, new String[] { Integer.toString(groupCounts[pos]) }));
	}

	/**
	 * Same filling as populateGroup, but the source is the indices from addAvailableIndices, the
	 * target is ungroupedGroup and no mood icon is set.
	 */
	public final void populateUngrouped() {
		Vector v = new Vector();	
		game.session.contactList.addAvailableIndices(v);
		FormItem[] valueList = new FormItem[v.size()];
		for (int a = 0; a != v.size(); a++) {
			int index = ((Integer) v.elementAt(a)).intValue();
			String sessionId = game.session.contactList.getContactName(index);
			String name = game.session.contactList.getDisplayNameByIndex(index);					
			valueList[a] = FormItem.createLink(list, name, game.session.contactList.getIconState(sessionId), statusKey(sessionId, name));
			valueList[a].label = sessionId;
		}
		int page = ungroupedGroup.addOptions(valueList);
		ungroupedCount += page;
		ungroupedGroup.replaceText(LocalizedStrings.getFormattedString(1033, new String[] { Integer.toString(ungroupedCount) }));
	}

	/**
	 * Adds blockedGroup, titled with a count of 0, when the contact list has a non-empty blocked
	 * list and no group exists yet. It removes the group when the blocked list is null. An empty,
	 * non-null list leaves an existing group in place.
	 */
	public final void updateBlockedGroup() {
		if (game.session.contactList != null) {
            String[] blocked = game.session.contactList.getBlockedList();
            if (blocked != null && blocked.length > 0 && blockedGroup == null) {
                String label =
                    LocalizedStrings.getFormattedString(
                            1034,
                            new String[] {"0"}
                        );
                blockedGroup = FormItem.createNestedGroup(
                        list,
                        label,
                        34078720,
                        34144256,
                        "0",
                        true,
                        true
                    );
                list.append(blockedGroup);
            }

			if (blockedGroup != null && blocked == null) {
				list.remove(blockedGroup);
				blockedGroup = null;
			}
        }
	}
	/**
	 * Adds a link only for blocked entries that have a non-empty display name. The blocked group
	 * is created on demand for the first such entry, and the counter grows by the value addOptions
	 * returns.
	 */
	public final void populateBlocked() {
		String[] blockList = game.session.contactList.getBlockedList();
		DebugLog.log("OZC_MainWindow.populateBlocked() - BlockList="+blockList);
        if(blockList != null) {

            FormItem[] valueList = new FormItem[blockList.length];
            for (int a = 0; a != blockList.length; a++) {
                String sessionId = blockList[a];
                String name = game.session.contactList.getDisplayName(sessionId);
                if (MiscUtils.isEmpty(name) == false) {
					updateBlockedGroup();
					valueList[a] = FormItem.createLink(list, name, game.session.contactList.getIconState(sessionId), statusKey(sessionId, name));
					valueList[a].label = sessionId;	
                }
            }
			if (blockedGroup != null)
			{
            	int page = blockedGroup.addOptions(valueList);
            	blockedCount += page;
            	blockedGroup.replaceText(LocalizedStrings.getFormattedString(1034, new String[] { Integer.toString(blockedCount) }));
			}
        }

		// If no blocked contact was counted, the group is taken off the list again.
		if (blockedGroup != null && blockedCount == 0) {
			list.remove(blockedGroup);
			blockedGroup = null;
		}
	}

	/**
	 * Maps status 0 to 3 to an icon id and any other value to -1. Status 2 uses the same icon as 1
	 * and 3 in mode five.
	 */
	private int statusIcon(int status) {
		int icon = -1;

		if (status == 0) {
			icon = 4357;
		} else if (status == 1) {
			icon = 4361;
		} else if (status == 2) {
			if (AppConfig.isModeFive()) {
				icon = 4361;
			} else {
				icon = 4365;
			}
		} else if (status == 3) {
			icon = 4361;
		}
		return icon;
	}

    /**
     * Re-reads the status from config 7, swaps the header icon and recomputes the text with that
     * icon's width, or 32 pixels if the image is missing. This is the same measuring as in the
     * constructor.
     */
    public final void refreshHeader() {
        int index = AppConfig.getConfigInt((short) 7);
        int icon = statusIcon(index);
        int statusWidth = 0;

        Image headIcon;
        if ((headIcon = MiscUtils.getImage(icon)) != null) {
            statusWidth = headIcon.getWidth();
        } else {
            statusWidth = 32;
        }

        headerItem.iconId = icon;
        String headerText = buildHeader(statusWidth);
        headerItem.setText(headerText, AppConfig.isModeThree());
        applyState(index);
    }

    /**
     * Indexes 0, 1 and 2 map to the same state; any other index leaves -1, and the config reads
     * below are then skipped.
     */
    public final void applyState(int index) {
        int state = -1;

        switch (index) {
            case 0:
                state = 0;
                break;
            case 1:
                state = 1;
                break;
            case 2:
                state = 2;
                break;
        }

        if (state != -1) {
            AppConfig.getInstance();
            AppConfig.getConfigInt((short) 106);
        }
    }

	/**
	 * Returns the menu for the focused option of a group. It returns null for no item or for the
	 * header, and the block command is swapped for unblock when the focused contact is blocked.
	 */
	public final Command[] getCommands(final Item on, ItemList form) {
		if (on == null) {
			return null;
		}
		
		if (on == headerItem) {
			return null;
		}
		
		// getFocusedLabel yields an empty string when nothing is focused. The recent group then
		// returns null, while other groups return an empty array.
		String sessionId = ((FormItem) on).getFocusedLabel();
		
		int maxDisplay = AppConfig.getConfigInt((short) 106);
		
		Command blockAction = blockCommand;
		
		if ( sessionId.length() > 0 && 
                game.session.contactList.isBlocked(sessionId) )
		{
		    blockAction = unblockCommand;
		}

        boolean modeTwo = AppConfig.isModeTwo();

		if (on ==  this.recentGroup) {
			if (sessionId.length() > 0) {				
				// Question and invite chats get no save entry, so that array slot holds null.
				Command saveAction = (ActiveChats.isQuestion(sessionId) || ActiveChats.isInvite(sessionId)) ? null : this.saveChatCommand;
				// When config 106 is 3 and the chat partner is a known contact, block is left out.
				// A label with a slash is treated as a room and offers leave instead of view,
				// delete and block.
				if ((maxDisplay == 3) && game.session.contactList.hasContact(sessionId)) {
					return new Command[] { this.openCommand, this.viewCommand, this.deleteCommand, saveAction};
				} 
				if (sessionId.indexOf("/") != -1) {
					return new Command[] { this.openCommand, this.leaveRoomCommand, saveAction };
				}				
				return new Command[] { this.openCommand, this.viewCommand, this.deleteCommand, blockAction, saveAction};
			}
			return null;
		}

		Vector commands = new Vector();
		
		if ( sessionId.length() > 0) {	
			
			// In mode two the chat entry is left out for ungrouped contacts, the user's own
			// address from config 101, and blocked contacts.
			if (modeTwo &&
				(on == ungroupedGroup
				|| sessionId.compareTo( AppConfig.getConfigString( (short) 101 )) == 0
				|| game.session.contactList.isBlocked( sessionId ))) {
			} else {
				commands.addElement(chatCommand);
			}

			commands.addElement(this.viewCommand);
			boolean hasContact = game.session.contactList.hasContact(sessionId);			

			// Block or unblock is offered unless config 106 is 3 and the contact is known. Delete
			// is offered only for unblocked contacts.
			if ( maxDisplay != 3 || !hasContact ) {
				commands.addElement(blockAction);
			}
			
			if (!game.session.contactList.isBlocked( sessionId )) {
				commands.addElement(this.deleteContactCommand);
			}
			
			if (!AppConfig.isConfigEnabled((short) 119)) {
				commands.addElement(this.editNicknameCommand);
			}

			if (!modeTwo)
			{

				// Alert toggling is offered only in named and ungrouped groups. Alert off appears
				// when the contact is alerting; otherwise alert on appears if the contact is
				// unmarked or meets the other condition.
				if (on != recentGroup && on != blockedGroup)
				{
					if (game.session.contactList.isAlert(sessionId) == true)
					{
						commands.addElement(this.alertOffCommand);
					}
					else
					{
					
						boolean isAvailable = ( "AVAILABLE" == game.session.contactList.getStatusByName(sessionId) );
						
						boolean isConfirmed = game.session.contactList.isFlagDefined(sessionId);
						boolean isAlerting = game.session.contactList.isMarked(sessionId);
						
						if ((hasContact && isAvailable == false && isConfirmed == true) || isAlerting == false)
						{
							commands.addElement(this.alertOnCommand);
						}
					
					}
				}

			}
			
			Command commArray[] = new Command[commands.size()];
			
			commands.copyInto(commArray);
			
			return commArray;
		}		
		
		return new Command[0];
	}

	/**
	 * Commands that do not depend on the selection are checked first and return at once. The rest
	 * read the item's label, then either pick a next screen or hand the focused contact to
	 * handleContactCommand. Any exception is logged rather than passed on.
	 */
	public final void onCommand(Command command, Item item, ItemList form) {
		DebugLog.log("OZC_MainWindow.ozCommandAction( "+command+", "+item+", "+form+")");
		game.onUserActivity();
		try {			
			if (command == ItemList.stopCommand) {
				onSessionEnd();
				return;
			} 

 			if (command == this.signOutCommand) {
 				// Opens a confirmation with result id 668. onStatus logs out when it completes.
 				Prompt prompt = new Prompt(game, this);
 				prompt.initInfo(null, LocalizedStrings.getString(1018), false, LocalizedStrings.getString(33), 668, false);
                prompt.onSessionEnd();
 				return;
 			}
 			
			if (command == ItemList.backCommand) {
				onSessionEnd();
				return;
			}
			
			if (command == chatWithIdCommand) {
				// The address prompt uses id 0, which onStatus turns into a chat request unless
				// the address is the user's own.
				Prompt prompt = new Prompt(game, this);
 				prompt.initAddressPrompt(0, LocalizedStrings.getString(1030), "");
                prompt.onSessionEnd();
 				return;
			}
			
			if (command == moodCommand) {
				Prompt prompt = new Prompt(game, this);
				prompt.initList(LocalizedStrings.getString(99), MiscUtils.splitSemicolons(LocalizedStrings.getString(1087)), ContactList.moodIconIds, 0, false, 670, true, (short)-1);
                prompt.onSessionEnd();
 				return;
			}

			if (command == statusMessageCommand) {
				Prompt prompt = new Prompt(game, this);
				prompt.initLabeledInput(LocalizedStrings.getString(100), 
						"", 
						AppConfig.getConfigString((short) 130), 
						LocalizedStrings.getString(33), 4, 128, false, null, 671, false, true);
                prompt.onSessionEnd();
 				return;
			}
						
			if (command == this.okCommand) {
				// This is the OK of showDialog, which opens BlockPage type 9.
				BlockPage page = new BlockPage(game, this, (short) 9, "", "", "");
                page.onSessionEnd();
 				return;
			}

			if (command == cancelCommand) {
                onSessionEnd();
				return;
			}			

			if (command == newRoomCommand) {
				ContactUtils page = new ContactUtils(game, this, null, null);
				page.sendTo("");
 				return;
			}

			if (command == this.aboutCommand) {
                UiWindowManager.show(MainController.createMenuForm(this, true, true));
 				return;
			}
			
			String sessionId = "";
			
			if (item != null) {
				sessionId = item.label;			
			}
			
			SessionListener nextScreen = null;
			if (command == this.myStatusCommand) {
				nextScreen = new BlockPage(game, this, (short) 9, "", "" ,"");
			} else if (command == this.savedItemsCommand) {
				nextScreen = new SavedItemsScreen(game, this);
			} else if (command == addContactCommand) {
				String displayName = "";
				if (this.list.selectedItem == this.recentGroup) {
					displayName = ((FormItem) this.list.selectedItem).getFocusedLabel();
					int index = game.session.contactList.indexOf(displayName);
					if (index != -1) {
						displayName = "";
					} else if ( ContactUtils.isSelfAddress(displayName) ) {
						displayName = "";
					}
				}
				nextScreen = new BlockPage(game, this, (short) 4, displayName, "", sessionId);
			} else if (command == joinCommand) {
				// focusState 1 goes along with the presence request for all group names before the
				// waiting prompt is shown.
				focusState = 1;
				game.session.requestPresence(
                        "",
                        game.session.contactList.getGroupNames(),
                        this,
                        focusState,
                        true
                    );

                onSessionEnd();

                ItemList prompt = Prompt.createPromptWithCommand(
                    null,
                    LocalizedStrings.getString(1023),
                    new Command( LocalizedStrings.getString(30),
                            3, 1
                        ),
                    this);
                UiWindowManager.show(prompt);
				return;
			} else if (command == this.sendCommand || (command == this.sendAltCommand && !isHeaderSelected())) {		
				Item selected = this.list.selectedItem;
				String selectedId = ((FormItem) selected).getFocusedLabel();
				if ( selected != null && selectedId.length() > 0 ) {
					String name = ActiveChats.stripPrefix(selectedId);
					
					ActiveChats.closeChat(selectedId);
					this.markDirty();
					
					game.session.sendPresenceAuthUser(name, command == this.sendCommand, null, focusState, false);
					// In mode three or five, accepting someone who is not yet a contact opens
					// add-contact BlockPage type 4 and adds a nickname. The group is the item's
					// label, or the first group name in mode five.
					if ((AppConfig.isModeThree() || AppConfig.isModeFive()) && command == this.sendCommand && !game.session.contactList.hasContact(name)) {						
						String groupName = sessionId;
						if (AppConfig.isModeFive()) {
							groupName = game.session.contactList.getGroupNames()[0];
						}
						BlockPage page = new BlockPage(game, this, (short) 4, name, "", groupName);
						ItemList p = Prompt.createPromptWithCommand(null, LocalizedStrings.getString(1035), null, page);
						UiWindowManager.show(p);
						
				        game.session.addNickname(
                                groupName, 
                                "", 
                                name, page, 0,
                                true);

						return;				
					}
				}
			} else if (command == this.flagsCommand) {
				// The checklist is preset from config flags 140 and 141. Its answer arrives in
				// onStatus under id 672 as a two-character string.
				boolean args[] = new boolean[2];
				args[0] = AppConfig.isConfigEnabled((short) 140);
				args[1] = AppConfig.isConfigEnabled((short) 141);
				Prompt prompt = new Prompt(game, this);
				nextScreen = prompt;
				prompt.initChecklist(LocalizedStrings.getString(55), null, false, LocalizedStrings.getString(33), 672, true, new String[]{LocalizedStrings.getString(89), LocalizedStrings.getString(90)}, args, -1);
			} else if (this.isHeaderSelected()) {
				if (command == ItemList.okCommand || command == ItemList.selectCommand || command == List.SELECT_COMMAND) {
                    nextScreen = new BlockPage( game, this, (short) 9, "", "", "");
				}
			} else {
				Item selected = this.list.selectedItem;
				if (selected != null) {
					String selectedId = ((FormItem) selected).getFocusedLabel();
					if (selectedId.length() > 0) {
						// If handleContactCommand did not take over the screen, control returns
						// here, except after a save attempt, so that a save alert stays visible.
						if (!handleContactCommand(command, selectedId, sessionId)) {
							
							if ( command != this.saveChatCommand ) 
							{
								onSessionEnd();
							}
							
						}

						return ;
					}
				}
			}

			// A chosen next screen is given control through its onSessionEnd; otherwise this
			// controller's own onSessionEnd runs.
			if (nextScreen != null) {
                nextScreen.onSessionEnd();
			} else {
				onSessionEnd();
			}
		} catch (Exception e) {
			DebugLog.logException("OZC_MainWindow::commandAction",e);
		}	
	}	

	/**
	 * Returns true when it has shown or started something itself, and false when the caller should
	 * decide what to show. subName falls back to the contact's first group when empty.
	 */
	private boolean handleContactCommand(
            Command command,
            String sessionId,
            String subName
        ) {

		SessionListener nextScreen = null;
		String name = game.session.contactList.getDisplayName(sessionId);
		if (MiscUtils.isEmpty(subName)) {
			String groups[] = game.session.contactList.getGroupsOf(sessionId);
			if (groups != null && groups.length > 0) {
				subName = groups[0];
			}
		}
		
		if (command == this.chatCommand || command == this.openCommand || command == List.SELECT_COMMAND || command == ItemList.selectCommand ) {
            // Question chats open a two-button prompt. The send commands are created on first use,
            // and the stripped label is truncated to fit the canvas width minus 12.
            if (ActiveChats.isQuestion(sessionId)) {
				if (sendCommand == null) {
					sendCommand = list.addHelpCommand(40);
					sendAltCommand = list.addStandardCommand(39);
				}

				Font font = AppConfig.getDefaultFont();

				String label = ActiveChats.stripPrefix(sessionId);
				if (font.stringWidth(label) > UiWindowManager.getCanvasWidth() -12) {
					label = ItemList.truncateText(font, label, UiWindowManager.getCanvasWidth() - 12);
				}
	        
				ItemList p = Prompt.createDualPrompt(
                        LocalizedStrings.getString(16),
                        LocalizedStrings.getFormattedString(
                            1036,
                            new String[] { label }
                        ),
                        sendCommand,
                        sendAltCommand, this);
				UiWindowManager.show(p);				
                return true;
			} else if (ActiveChats.isInvite(sessionId)) {
				String groupName = ActiveChats.stripPrefix(sessionId);
				ContactUtils page = new ContactUtils(game, this, groupName, groupName);
				page.show();
                return true;
			}


			Item item = this.list.selectedItem;
			
			// In mode two, opening a blocked contact or an unmarked known contact from the recent
			// group, or through open, starts a chat request directly.
			if (AppConfig.isModeTwo() &&
			 (item == recentGroup || command == openCommand) &&
			 (game.session.contactList.isBlocked(sessionId) || game.session.contactList.isMarked(sessionId) == false && game.session.contactList.hasContact(sessionId))) {

                int finalState = 
                    ChatRequest.getDefaultMode();
                Object[] chatActivity =
                    ChatRequest.create(sessionId, name, false, finalState);
				MobileClient.app.send(chatActivity);

				return true;
			}

			// In mode two, ungrouped contacts and the user's own address start no chat here.
			// Control falls through to the later checks and ends with false.
			if (AppConfig.isModeTwo() &&
				 (item == ungroupedGroup || ((FormItem)item).getFocusedLabel().compareTo( AppConfig.getConfigString( (short) 101 )) == 0 || (item == ungroupedGroup && game.session.contactList.isBlocked(sessionId)))) 
			{
			
			} else {
                int finalState =
                    ChatRequest.getDefaultMode();
                Object[] chatActivity =
                    ChatRequest.create(
                            sessionId, name, false, finalState );

				MobileClient.app.send(chatActivity);
				return true;
			}
		}
		// The chat is saved only if the store's free space exceeds the chat record size and the
		// chat has at least one line. Otherwise an error alert shows and false is returned. A
		// successful check opens a name prompt whose answer comes back as id 699.
		if (command == saveChatCommand) {
			int left = SavedItemsScreen.store.getFreeSpace();
			boolean success = ( left > ActiveChats.chatList.getRecordSize(sessionId));
			if (!success) {
				Prompt.showAlertTimed(
                        null,
                        LocalizedStrings.getString(1080),
                        AlertType.ERROR,
                        -2, this);
			} else {	
				String chatLines[] = ActiveChats.getChatLines(sessionId);
				if (chatLines.length < 1) {
					Prompt.showAlertTimed(
                            null,
                            LocalizedStrings.getString(10),
                            AlertType.ERROR,
                            -2, this);
				} else {
					Prompt prompt = new Prompt(game, this);
					prompt.initLabeledInput(LocalizedStrings.getString(22), LocalizedStrings.getString(1063), AppConfig.buildUniqueName(sessionId), LocalizedStrings.getString(33), 0, 30, false, null, 699, false, true);
					prompt.onSessionEnd();
					return true;
				}
			}

		} else  if (command == deleteCommand) {
			Prompt prompt = new Prompt(game, this);
 			prompt.initInfo(null, LocalizedStrings.getString(1076), false,  LocalizedStrings.getString(33), 667, false);
 			this.pendingChat = sessionId;
            prompt.onSessionEnd();
            return true;
		} else if (command == leaveRoomCommand) {
			Prompt prompt = new Prompt(game, this);
 			prompt.initInfo(null, LocalizedStrings.getFormattedString(97, new String[] { ContactUtils.formatName(sessionId) }), false, LocalizedStrings.getString(33), 673, false);
 			this.pendingChat = sessionId;
            prompt.onSessionEnd();
            return true;
		} else if (command == this.viewCommand) {
            BlockPage page =
                new BlockPage(
                    game,
                    this,
                    (short) 10,
                    sessionId,
                    "",
                    subName);
            page.onSessionEnd();
            return true;
		} else if (command == this.alertOnCommand || command == this.alertOffCommand) {
			boolean on = (command == this.alertOnCommand);
			game.session.contactList.setAlert(sessionId, on);
			String confirmText;
			if (on == true) {
				confirmText = LocalizedStrings.getFormattedString(1, null);
			} else {
				confirmText = LocalizedStrings.getFormattedString(0, null);
			}
			Prompt.showAlert(confirmText, AlertType.CONFIRMATION, this);
			updateContact(sessionId, subName);
                    return true;
		} else {
			// Block, unblock, delete and nickname each open a BlockPage of type 1, 2, 3 or 5 with
			// the contact and group.
			if (command == this.blockCommand) {
                nextScreen= new BlockPage( game, this, (short) 1, sessionId, name, subName );
			} else if (command == this.unblockCommand) {
                nextScreen = new BlockPage( game, this, (short) 2, sessionId, name, subName );
			} else if (command == this.deleteContactCommand) {
                nextScreen = new BlockPage( game, this, (short) 3, sessionId, name, subName );
			} else if (command == this.editNicknameCommand) {
                nextScreen = new BlockPage( game, this, (short) 5, sessionId, name, subName );
			} else if (command == this.sendCommand || command == this.sendAltCommand) {
				String label = ActiveChats.stripPrefix(sessionId);
				ActiveChats.closeChat(sessionId);
				this.markDirty();
				// As in onCommand, accepting a non-contact in mode three or five continues to
				// add-contact BlockPage type 4. Any other send simply returns to this screen.
				boolean reStart = (AppConfig.isModeFive() || AppConfig.isModeThree()) && (command == this.sendCommand && !game.session.contactList.hasContact(label));
				if (!reStart) {
					onSessionEnd();
                    return true;
				}
				
				nextScreen = new BlockPage(game, this, (short) 4, label, AppConfig.stripDomain(label), subName);
			} 
		}

        if (nextScreen != null) {
            nextScreen.onSessionEnd();
            return true;
        }

        return false;
    }

	/**
	 * Group chats are removed through ContactUtils and others are closed in ActiveChats. Either
	 * way, the recent-group entry is dropped.
	 */
	public final void onContactChanged(String sessionId) {
        if (ActiveChats.isGroupChat( sessionId ) == true) {
            ContactUtils.removeChat( sessionId );
		} else {
			ActiveChats.closeChat(sessionId);
		}
		removeContactEntry(sessionId);
	}

	/**
	 * Lowers visibleCount only when the chat was shown, so the title count keeps matching the
	 * options.
	 */
	private void removeContactEntry(String sessionId) {
		FormItem item = this.recentGroup.findOption(sessionId);
		if (item != null) {		
			visibleCount--;
			String groupText = Integer.toString(visibleCount);
			this.recentGroup.removeOption(item);            
			this.recentGroup.replaceText(LocalizedStrings.getFormattedString(1031, new String[] {groupText}));
		}
	}

	/**
	 * Receives results of prompts opened here, keyed by the command id passed to them. A result
	 * for id 0 or 666 is acted on only when completed; ids 670 to 673 and 667 and 668 need
	 * completion and otherwise fall to the final onSessionEnd.
	 */
	public final void onStatus(String value, int index, int commandId, boolean completed) {
		if (commandId == 0) {
			if (completed) {
				String address = AppConfig.normalizeAddress(value);
				if (address.compareTo( AppConfig.getConfigString( (short) 101 )) == 0) {
					ItemList p = Prompt.createInfoPrompt(LocalizedStrings.getString(77), LocalizedStrings.getString(79), ItemList.okCommand, this);        
					UiWindowManager.show(p);       				
				} else {    
					int finalState = ChatRequest.getDefaultMode();
                    Object[] chatActivity =
                        ChatRequest.create(address, address, false, finalState );

                    MobileClient.app.send(chatActivity);
				}
			} else {
				onSessionEnd();
			}
		} else if (commandId == 666) {
			// The chosen index goes through getSortOrder to a presence code. A code of -1 sends an
			// empty mood, and the code is stored in config 7. In mode three, index 2 sends "F" and
			// other indexes send "T". The header is then refreshed.
			if (completed == true && value != null) {
                AppConfig.getConfigInt( (short) 116 );
				String moods[] = {
                    "AVAILABLE" ,
                    "DISCREET" ,
                    "NOT_AVAILABLE"
                };
				String text = "";
				int presenceCode[] = AppConfig.getSortOrder();
				String mood = "";
				if (presenceCode[index] != -1) {
					mood = moods[presenceCode[index]];
				}
				if ( AppConfig.isModeThree() ) {
					if (index == 2) {
				        game.session.updatePresence("F", mood, "", text, null, false, null, false, false, false, null, 0, false);
            		} else {
				        game.session.updatePresence("T", mood, "", text, null, false, null, false, false, false, null, 0, false);
					}
				} else {
					game.session.updatePresence("", mood, "", text, null, false, null, false, false, false, null, 0, false);
				}
				
               AppConfig.setConfigInt( (short) 7, presenceCode[index]  );
               game.session.persistState();
				
				this.refreshHeader();			
			}         
	   } else if (commandId == 699) {
			// The target chat is the one still focused in the list when the name prompt returns.
			String sessionId = ((FormItem) this.list.selectedItem).getFocusedLabel();
			if (completed == true && value != null) {
                ActiveChats.saveChat( sessionId, value,
                        this, SavedItemsScreen.store  );
			} else {				
				onSessionEnd();
			}
	   } else if (completed == true && commandId == 670) {
			// Index 0 clears the mood. It resends the mood name currently stored in config 129
			// with enabled false, then stores 0. Example: with 3 stored, choosing 0 sends
			// moodNames[3] disabled.
			String code = AppConfig.moodNames[index];
			boolean enabled = index != 0;
			if (index == 0) {
				int current = AppConfig.getConfigInt( (short) 129 );
				code = AppConfig.moodNames[current];
			}
			game.session.updatePresence("", "", "", "", code, enabled, null, false, false, false, null, 0, false);
			AppConfig.setConfigInt( (short) 129, index );
	   } else if (completed == true && commandId == 671) {
			// The text is stored in config 130 before it is sent, so the next prompt opens
			// prefilled with it.
			String phoneNumber = value;
			AppConfig.setConfigString( (short) 130, phoneNumber);
			game.session.updatePresence("", "", "", "", null, false, phoneNumber, false, false, false, null, 0, false);
	        UiWindowManager.show(
                    this.getScreen()
                ); 		
	   } else if (completed == true && commandId == 667) {
			onContactChanged(pendingChat);
            onSessionEnd();
	   } else if (completed == true && commandId == 673) {
            ContactUtils.removeChat( pendingChat );
			this.markDirty();
            onSessionEnd();
	   } else if (completed == true && commandId == 668) {
			focusState = 2;
            game.session.logout( false );
	   } else if (completed == true && commandId == 672) {
			// Each character of the two-character answer sets one flag, with '1' meaning on. For
			// example, "10" turns sound on and vibrate off.
			if (!MiscUtils.isEmpty(value) && value.length() == 2) {
				boolean sound = value.charAt(0) == '1';
				boolean vibrate = value.charAt(1) == '1';
				
				AppConfig.setConfigBoolean( (short) 140, sound );
				AppConfig.setConfigBoolean( (short) 141, vibrate );
			}
	   } else {
            onSessionEnd();
		}
	}

	/**
	 * Local handling runs first. If it throws, the session does not see the response.
	 */
	public final void handle(int type, String key, Response resp, Object data) throws Exception {
        handleResponse(type, key, resp, data);
		
        game.session.handle(type, key, ((BinaryResponse)resp).asResponse(), data);
	}	
	
	/**
	 * data must be an Integer state. A type 0 response with any state other than 1 is ignored. A
	 * type 0 response in state 1 with a success code is passed to the session, lowers pendingCount
	 * and may show the info alert. Every other response shows an error.
	 */
	private void handleResponse(int type, String key, Response resp, Object data) throws Exception {
		int state = ((Integer) data).intValue();
        if (type == 0) {
            if (state != 1) {
                return;
            }
            String text = ((BinaryResponse) resp).getText();
            if (AppConfig.isSuccessCode(text)) {
                MainController.instance.session.handlePresenceNotification((BinaryResponse)resp);

                --pendingCount;
                // The alert appears when the count reaches zero, or on every success while config
                // flag 14 is off.
                if (pendingCount == 0 ||
                        !AppConfig.isConfigEnabled((short) 14)) {
                    Prompt.showAlert(LocalizedStrings.getString(1004), AlertType.INFO, this);
                }
                return ;

            }
        }

        showError();
	}

	private boolean isHeaderSelected() {
		if (list.selectedItem == headerItem) {
			return true;
		}
		return false;
	}

	public final void onSessionEnd() {
		super.onSessionEnd();
	}
}
