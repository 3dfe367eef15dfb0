/*
 * Keeps one contact list per controller name as parallel arrays that share a slot index. Each slot
 * holds a name, nickname, alt name, flag, status, client type, optional mood code and status text,
 * and an attribute table, and a null name marks a free slot. Groups are a second set of slots,
 * each holding an int array of contact slot indices in which -1 marks a vacant entry. Block and
 * alert lists are field lists kept in string buffers and edited through MiscUtils. Mutators set a
 * dirty flag, and save() writes contacts, both lists and every group's members to a
 * PersistentStore only while that flag is set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ContactList {
  
    /**
     * Cache mapping a controller name to its ContactList, created on the first getInstance call.
     */
    private static Hashtable instances = null;
    private static Vector pendingItems = null;
    
    /**
     * Slot table for contacts: a non-null entry is a live contact, and every per-contact array
     * below is read at the same index.
     */
    private String[] names;
    private String[] groupNames;
    /**
     * For each group slot, the contact slot indices of its members; -1 entries are vacant and are
     * reused by later additions.
     */
    private int[][] groupMembers;
    private String[] nicknames;
    private String[] altNames;
    /**
     * Per-slot flag: -1 is undefined (set by addContact and clearFlags), 0 is unmarked and 1 is
     * marked; isMarked tests for greater than 0 and isFlagDefined tests for 0 or more.
     */
    private int[] flags;
    private String[] statuses;
    private String[] clientTypes;
    /**
     * moodCodes and statusTexts are allocated only outside mode two, so every accessor for them
     * checks isModeTwo first.
     */
    private String[] moodCodes;
    private String[] statusTexts;
    private Hashtable[] attributes;
    /**
     * save() does nothing while this is false.
     */
    private boolean dirty;
    /**
     * Count of non-null group names, used to size the array built by getGroupNames.
     */
    private int groupCount;
    /**
     * Number of live contact slots, raised by addContact and lowered by each removal.
     */
    public int contactCount;
    
    /**
     * Block and alert lists, seeded from configuration in initialize and rewritten through
     * updateList.
     */
    private StringBuffer blockList;
    private StringBuffer alertList;
    public PersistentStore store;
    /**
     * Index 0 is -1, and getMoodIconId maps each recognised mood code to one of entries 1 to 11.
     */
    public static int[] moodIconIds = new int[] {-1, 789248, 789249, 789250, 789251, 789252, 789253, 789254, 789255, 789256, 789257, 789258};
  
    /**
     * A freshly built object has no store yet, so this opens the store named by buildStoreName and
     * then allocates the arrays through initialize.
     */
    private ContactList(String controllerName) {
        if (this.store == null) {
            this.store = new PersistentStore(ContactList.buildStoreName(controllerName), -1, -1, false);
            this.initialize();
            return;
        } 
    } 
    
    /**
     * Only logs; unlike the private constructor it allocates no arrays and opens no store.
     */
    public ContactList() {
        DebugLog.log("OZC_ContactList");
    }

    /**
     * Drops only the cached object without saving it; the next getInstance for the same name
     * builds a new list and reopens its store.
     */
    public static final void removeInstance(String controllerName) {
        if (ContactList.instances == null) {
            return;
        } 
        if (ContactList.instances.containsKey(controllerName))
            ContactList.instances.remove(controllerName); 
    }
    
    /**
     * Returns the cached list for this controller, or creates, caches and returns a new one.
     */
    public static final ContactList getInstance(String controllerName) {
        ContactList created = null;
        if (ContactList.instances == null)
            ContactList.instances = new Hashtable(); 
        Object instance = null;
        if ((instance = ContactList.instances.get(controllerName)) == null) {
            created = new ContactList(controllerName);
            ContactList.instances.put(controllerName, created);
            return created;
        } 
        return (ContactList) instance;
    }
    
    /**
     * The store name is "CNT_" plus the controller name, cut to 32 characters; a 30-character name
     * gives 34 characters, so its last two are dropped and names that differ only there share one
     * store.
     */
    private static String buildStoreName(String controllerName) {
        String ret = new StringBuffer().append("CNT_").append(controllerName).toString();
        if (ret.length() > 32)
            ret = ret.substring(0, 32); 
        return ret;
    }
  
    /**
     * Sizes every contact array from config value 133 and every group array from config value 139;
     * calling it again replaces the arrays and discards all slot data held in memory.
     */
    public final void initialize() {
        int contactCount = AppConfig.getConfigInt((short)133);
        int groupCount = AppConfig.getConfigInt((short)139);
        this.names = new String[contactCount];
        this.groupNames = new String[groupCount];
        this.groupMembers = new int[groupCount][];
        this.flags = new int[contactCount];
        this.nicknames = new String[contactCount];
        this.altNames = new String[contactCount];
        this.statuses = new String[contactCount];
        this.clientTypes = new String[contactCount];
        if (AppConfig.isModeTwo() == false) {
            this.moodCodes = new String[contactCount];
            this.statusTexts = new String[contactCount];
        } 
        this.attributes = new Hashtable[contactCount];
        this.alertList = new StringBuffer();
        this.blockList = new StringBuffer();
        // The alert list is seeded from config string 35 and the block list from config string 36,
        // when each is present.
        String list = AppConfig.getConfigString((short)35);
        if (list != null)
            this.alertList.append(list); 
        list = AppConfig.getConfigString((short)36);
        if (list != null)
            this.blockList.append(list); 
    }
    
    public final void markDirty() {
        this.dirty = true;
    }
    
    /**
     * Each live contact is written as name, nickname, alt name, flag and status separated by "\n",
     * and the record ends with "\r\n". A new slot "a" with default values gives "a\n\n\n-1\n\r\n".
     * Free slots are skipped. If names is null, nothing is written and dirty stays set.
     */
    public final void save() {
        if (!this.dirty)
            return; 
        if (this.names != null) {
            DebugLog.log("Persisting Contact List");
            StringBuffer contacts = new StringBuffer();
            for (int i = 0; i < this.names.length; ) {
                if (this.names[i] != null) {
                    // StringBuffer writes a null nickname, alt name or status as the text "null".
                    contacts.append(new StringBuffer().append(this.names[i]).append('\n').toString()); 
                    contacts.append(new StringBuffer().append(this.nicknames[i]).append('\n').toString()); 
                    contacts.append(new StringBuffer().append(this.altNames[i]).append('\n').toString()); 
                    contacts.append(this.flags[i]);
                    contacts.append('\n');
                    contacts.append(new StringBuffer().append(this.statuses[i]).append("\r\n").toString()); 
                } 
                i++;
            } 
            this.store.putAll("CNT", new String[] { contacts.toString() });
            this.store.putAll("BLO", new String[] { this.blockList.toString() });
            this.store.putAll("ALE", new String[] { this.alertList.toString() });
            // Each group is stored under the key ":" plus its name, as member names that each end
            // in ";"; vacant -1 entries are skipped.
            for (int j = 0; j < this.groupNames.length; ) {
                if (this.groupNames[j] != null) {
                    StringBuffer grpList = new StringBuffer();
                    for (int k = 0; k < this.groupMembers[j].length; ) {
                        if (this.groupMembers[j][k] >= 0)
                            grpList.append(new StringBuffer().append(this.names[this.groupMembers[j][k]]).append(";").toString()); 
                        k++;
                    } 
                    this.store.putAll(new StringBuffer().append(":").append(this.groupNames[j]).toString(), new String[] { grpList.toString() });
                } 
                j++;
            } 
            // The store is closed after every save, and dirty is cleared only once all writes and
            // the close have returned.
            this.store.close();
            this.dirty = false;
            DebugLog.log("Persisting Contact List - DONE");
            return;
        } 
    }
    
    /**
     * Deletes the backing store only; the arrays in memory keep their contents.
     */
    public final void flushStore() {
        if (this.store != null)
            this.store.deleteStore(); 
    }
    
    /**
     * Takes the first free slot, scanning config value 133 slots, resets its per-slot values with
     * flag -1 and returns its index, or -1 when every slot is taken. It does not check for an
     * existing entry, so callers use indexOf first to avoid duplicates.
     */
    public final int addContact(String contact) {
        int newIndex = -1;
        int contactCount = AppConfig.getConfigInt((short)133);
        for (int i = 0; i < contactCount; ) {
            if (this.names[i] == null) {
                this.names[i] = contact;
                this.flags[i] = -1;
                this.nicknames[i] = "";
                this.altNames[i] = "";
                this.statuses[i] = "";
                this.clientTypes[i] = "";
                if (AppConfig.isModeTwo() == false) {
                    this.moodCodes[i] = "";
                    this.statusTexts[i] = "";
                } 
                this.attributes[i] = null;
                this.contactCount++;
                newIndex = i;
                break;
            } 
            i++;
        } 
        DebugLog.log(new StringBuffer().append("CsAddContact(").append(contact).append(") = ").append(newIndex).toString());
        return newIndex;
    }
    
    /**
     * Clears the contact from every group and from the alert list, then frees its name slot.
     * setAlert already saves for a non-empty name, so save runs twice. The other per-slot arrays
     * keep their old values until addContact reuses the slot.
     */
    public final void removeContact(String contact) {
        int index = -1;
        if ((index = indexOf(contact)) != -1) {
            for (int j = 0; j < this.groupNames.length; j++) {
                if (this.groupNames[j] != null)
                    removeFromGroupIndex(index, j);
            }
            setAlert(contact, false);
            this.names[index] = null;
            this.contactCount--;
            this.dirty = true;
            save();
        } 
    }
    
    /**
     * Each index must be a live slot and appear once, since every entry frees its slot and lowers
     * contactCount by one; a single save runs at the end.
     */
    public final void removeContacts(int[] indexes) {
        for (int i = 0; i < indexes.length; ) {
            for (int j = 0; j < this.groupNames.length; ) {
                if (this.groupNames[j] != null)
                    removeFromGroupIndex(indexes[i], j); 
                j++;
            } 
            setAlert(this.names[indexes[i]], false);
            this.names[indexes[i]] = null;
            this.contactCount--;
            i++;
        } 
        this.dirty = true;
        save();
    }
    
    /**
     * Takes the first free group slot and gives it 30 member entries, all -1, or returns -1 when
     * no slot is free. Names are not checked for duplicates, and groupIndex only ever finds the
     * first match.
     */
    public final int addGroup(String group) {
        int groupCount = this.groupNames.length;
        for (int i = 0; i < groupCount; ) {
            if (this.groupNames[i] == null) {
                this.groupNames[i] = group;
                this.groupMembers[i] = new int[30];
                for (int j = 0; j < this.groupMembers[i].length; ) {
                    this.groupMembers[i][j] = -1;
                    j++;
                } 
                this.groupCount++;
                return i;
            } 
            i++;
        } 
        return -1;
    }

    /**
     * Packs the non-null group names in slot order into an array of groupCount entries.
     */
    public final String[] getGroupNames() {
        String[] names = new String[this.groupCount];
        int count = 0;
        for (int i = 0; i < this.groupNames.length; ) {
            if (this.groupNames[i] != null)
                names[count++] = this.groupNames[i]; 
            i++;
        } 
        return names;
    }

    public final void addToGroup(String contact, String group) {
        int gIndex = groupIndex(group);
        if (gIndex != -1)
            addToGroupIndex(contact, gIndex);
    }

    /**
     * Adds an unknown contact first. When the list is full, cIndex is -1, and writing -1 leaves
     * the entry vacant. Adding a member twice stores it in two entries.
     */
    public final void addToGroupIndex(String contact, int gIndex) {
        int cIndex = -1;
        if ((cIndex = indexOf(contact)) == -1)
            cIndex = addContact(contact); 
        int gsize = this.groupMembers[gIndex].length;
        int i = 0;
        while (i < gsize) {
            if (this.groupMembers[gIndex][i] == -1) {
                this.groupMembers[gIndex][i] = cIndex;
                return;
            } 
            i++;
        } 
        // After the loop i equals the old length, which is the first of the new entries that
        // growGroup added.
        growGroup(gIndex);
        this.groupMembers[gIndex][i] = cIndex;
    }

    /**
     * Copies the members into an array 30 entries longer and fills the tail with -1, so 30 entries
     * become 60.
     */
    private void growGroup(int gIndex) {
        int[] grow = new int[this.groupMembers[gIndex].length + 30];
        int i = 0;
        while (i < this.groupMembers[gIndex].length) {
            grow[i] = this.groupMembers[gIndex][i]; 
            i++;
        }
        for (; i < grow.length; ) {
            grow[i] = -1;
            i++;
        } 
        this.groupMembers[gIndex] = grow;
    }
    
    public final void removeFromGroup(String contact, String group) {
        int gIndex = groupIndex(group);
        int cIndex = indexOf(contact);
        removeFromGroupIndex(cIndex, gIndex);
    }

    /**
     * Clears only the first entry that matches and leaves the hole in place; entries are not
     * compacted.
     */
    private void removeFromGroupIndex(int contactIndex, int groupIndex) {
        int gsize = this.groupMembers[groupIndex].length;
        int i = 0;
        while (i < gsize) {
            if (this.groupMembers[groupIndex][i] == contactIndex) {
                this.groupMembers[groupIndex][i] = -1;
                return;
            } 
            i++;
        } 
    }
    
    public final String[] getGroupsOf(String contact) {
        int cIndex = indexOf(contact);
        return getGroupsOfIndex(cIndex);
    }

    /**
     * An index of -1 skips every group and yields an empty array.
     */
    public final String[] getGroupsOfIndex(int cIndex) {
        int glen = this.groupNames.length;
        Vector v = new Vector();
        for (int i = 0; i < glen; i++) {
            if (this.groupNames[i] != null && cIndex != -1) {
                if (isMemberOf(cIndex, i))
                    v.addElement(this.groupNames[i]); 
            } 
        } 
        String[] groups = new String[v.size()];
        v.copyInto(groups);
        return groups;
    }
    
    public final boolean hasContact(String contact) {
        if (indexOf(contact) != -1)
            return true; 
        return false;
    }
    
    public final boolean isInGroup(String contact, String group) {
        int cIndex = -1;
        if ((cIndex = indexOf(contact)) < 0)
            return false; 
        int gIndex = groupIndex(group);
        return gIndex != -1 && isMemberOf(cIndex, gIndex);
    }

    /**
     * Linear scan of one group. A contactIndex of -1 would match vacant entries, so isInGroup and
     * getGroupsOfIndex check for -1 before calling it.
     */
    private boolean isMemberOf(int contactIndex, int groupIndex) {
        int gsize = this.groupMembers[groupIndex].length;
        int i = 0;
        while (i < gsize) {
            if (this.groupMembers[groupIndex][i] == contactIndex)
                return true; 
            i++;
        } 
        return false;
    }
    
    /**
     * True only when every slot up to config value 133 holds a name.
     */
    public final boolean isListFull() {
        boolean vacantCheck = false;
        int contactCount = AppConfig.getConfigInt((short)133);
        for (int i = 0; i < contactCount; i++) {
            if (this.names[i] == null) {
                vacantCheck = true;
                break;
            } 
        } 
        DebugLog.log(new StringBuffer().append("OZC_ContactList.CsIsListFull() = ").append(!vacantCheck).toString());
        if (!vacantCheck)
            return true; 
        return false;
    }
    
    public final int indexOf(String entry) {
        return findIndex(entry, this.names);
    }

    /**
     * Matches with AppConfig.sameAddress rather than equals and returns the first matching slot,
     * or -1. It reads config value 133 entries, which matches the length of both names and
     * altNames after initialize.
     */
    private int findIndex(String entry, String[] list) {
        int retval = -1;
        int max = AppConfig.getConfigInt((short)133);
        int i = 0;
        while (max > i) {
            String compare = null;
            if ((compare = list[i]) != null && 
                AppConfig.sameAddress(compare, entry)) {
                retval = i;
                break;
            } 
            i++;
        } 
        return retval;
    }

    /**
     * Group names use exact equals, and the first matching slot wins.
     */
    private int groupIndex(String group) {
        int max = AppConfig.getConfigInt((short)139);
        int i = 0;
        while (max > i) {
            String content = null;
            if ((content = this.groupNames[i]) != null) {
                if (content.equals(group))
                    return i; 
            }
            i++;
        }
        return -1;
    }
    
    /**
     * No bounds or free-slot check; a free slot returns null.
     */
    public final String getContactName(int cindex) {
        return this.names[cindex];
    }
    
    public final boolean isMarked(String item) {
        int index = indexOf(item);
        if (index != -1) {
            if (this.flags[index] > 0)
                return true; 
            return false;
        } 
        return false;
    }
    
    public final boolean isFlagDefined(String item) {
        int index = indexOf(item);
        if (index != -1) {
            if (this.flags[index] >= 0)
                return true; 
            return false;
        } 
        return false;
    }
    
    /**
     * Unlike isMarked, this takes a raw slot index and does no bounds check.
     */
    public final boolean isMarkedIndex(int index) {
        if (this.flags[index] > 0)
            return true; 
        return false;
    }
    
    public final void setMarked(String item, boolean marked) {
        int index = indexOf(item);
        if (index != -1)
            this.flags[index] = marked ? 1 : 0; 
    }
    
    /**
     * Resets every slot, free ones included, to -1 without marking the list dirty.
     */
    public final void clearFlags() {
        for (int i = 0; i < this.flags.length; i++)
            this.flags[i] = -1; 
    }
    
    /**
     * Collects live slots whose flag is still -1, not 0. With names {a, null, b} and flags {-1,
     * -1, 0}, the result is {0}. The first pass fills an array of full size and the second copies
     * its first cnt entries.
     */
    public final int[] getUnmarkedIndices() {
        int[] p_unmarked = new int[this.names.length];
        int cnt = 0;
        for (int i = 0; i < this.names.length; i++) {
            if (this.names[i] != null)
                if (this.flags[i] == -1)
                    p_unmarked[cnt++] = i;  
        } 
        int[] live_unmarked = new int[cnt];
        for (int j = 0; j < cnt; j++)
            live_unmarked[j] = p_unmarked[j]; 
        return live_unmarked;
    }
    
    /**
     * Taking -1 as "not found" lets getStatusByName pass the indexOf result straight through and
     * get "".
     */
    public final String getStatus(int index) {
        if (index != -1)
            return this.statuses[index]; 
        return "";
    }
    
    public final String getStatusByName(String name) {
        return getStatus(indexOf(name));
    }
    
    /**
     * This setter and the others like it ignore unknown contacts and do not set dirty, so their
     * values are only persisted by a later save that another change triggers.
     */
    public final void setStatus(String item, String status) {
        int index;
        if ((index = indexOf(item)) != -1)
            this.statuses[index] = status; 
    }
    
    public final void setNickname(String item, String nickname) {
        int index;
        if ((index = indexOf(item)) != -1)
            this.nicknames[index] = nickname; 
    }
    
    public final String getNicknameByName(String name) {
        return getNickname(indexOf(name));
    }

    public final String getNickname(int index) {
        if (index != -1)
            return this.nicknames[index]; 
        return "";
    }
    
    public final void setAltName(String item, String altName) {
        int index;
        if ((index = indexOf(item)) != -1)
            this.altNames[index] = altName; 
    }
    
    public final String getAltName(int index) {
        if (index != -1)
            return this.altNames[index]; 
        return "";
    }
    
    public final String getDisplayName(String contact) {
        int index = indexOf(contact);
        return getDisplayNameByIndex(index);
    }
    
    /**
     * Searches alt names first and falls back to the main names, so an address stored as an alt
     * name resolves to that slot.
     */
    public final String resolveDisplayName(String address) {
        int index = -1;
        index = findIndex(address, this.altNames);
        if (index == -1)
            index = findIndex(address, this.names); 
        return getDisplayNameByIndex(index);
    }

    /**
     * Falls back from nickname to alt name to name. For example, nickname "" and alt name "x" give
     * "x". In mode five, the raw name is passed through stripResource and then normalizeAddress.
     */
    public final String getDisplayNameByIndex(int index) {
        if (index == -1)
            return ""; 
        String disp = null;
        if (MiscUtils.isEmpty(disp = this.nicknames[index]))
            disp = this.altNames[index]; 
        if (MiscUtils.isEmpty(disp)) {
            disp = this.names[index];
            if (AppConfig.isModeFive()) {
                String tmp = AppConfig.stripResource(disp);
                disp = AppConfig.normalizeAddress(tmp);
            } 
        } 
        return disp;
    }

    public final String[] getContactNames() {
        Vector v = new Vector();
        for (int i = 0; i < this.names.length; i++) {
            if (this.names[i] != null)
                v.addElement(this.names[i]); 
        } 
        String[] contactNames = new String[v.size()];
        v.copyInto(contactNames);
        return contactNames;
    }
    
    /**
     * updateList removes any existing entry before it appends, so blocking twice leaves a single
     * entry; the change is saved at once.
     */
    public final void setBlocked(String contact, boolean blocked) {
        DebugLog.log(new StringBuffer().append("Block: ").append(contact).append(blocked ? " set" : " removed").toString());
        updateList(this.blockList, contact, blocked);
    }
    
    public final boolean isBlocked(String contact) {
        return listContains(this.blockList, contact);
    }
    
    public final void setAlert(String contact, boolean alert) {
        DebugLog.log(new StringBuffer().append("Alert: ").append(contact).append(alert ? " set" : " removed").toString());
        updateList(this.alertList, contact, alert);
    }
    
    public final boolean isAlert(String contact) {
        return listContains(this.alertList, contact);
    }
    
    public final String[] getBlockedList() {
        return MiscUtils.splitSemicolons(this.blockList.toString());
    }

    public final void setClientType(String item, String address) {
        int index;
        if ((index = indexOf(item)) != -1)
            this.clientTypes[index] = address; 
    }
    
    /**
     * Checks -1 and the upper bound, returning "" for either.
     */
    public final String getClientType(int index) {
        if (index != -1)
            if (index < this.clientTypes.length)
                return this.clientTypes[index];  
        return "";
    }
    
    public final String getMoodCode(String item) {
        if (AppConfig.isModeTwo())
            return ""; 
        int index;
        if ((index = indexOf(item)) != -1)
            if (index < this.moodCodes.length)
                return this.moodCodes[index];  
        return "";
    }

    /**
     * Expands the mood code and returns its position in AppConfig.moodNames. A code with no match
     * gives 0, the same as the first name, and mode two yields code "".
     */
    public final int getMoodIndex(String item) {
        String code = getMoodCode(item);
        if (code != null) {
            String mood = AppConfig.expandMood(code);
            int moodIndex = 0;
            for (int i = 0; i < AppConfig.moodNames.length; ) {
                if (mood.equals(AppConfig.moodNames[i])) {
                    moodIndex = i;
                    break;
                }  
                i++;
            } 
            return moodIndex;
        } 
        return 0;
    }
    
    public final void setMoodCode(String item, String code) {
        if (AppConfig.isModeTwo())
            return; 
        int index;
        if ((index = indexOf(item)) != -1)
            this.moodCodes[index] = code; 
    }
    
    public final void setStatusText(String item, String code) {
        if (AppConfig.isModeTwo())
            return; 
        int index;
        if ((index = indexOf(item)) != -1)
            this.statusTexts[index] = code; 
    }
    
    public final String getAttribute(int cIndex, String attribute) {
        if (cIndex != -1)
            if (cIndex < this.attributes.length)
                if (this.attributes[cIndex] != null)
                    return (String)this.attributes[cIndex].get(attribute);  
        return null;
    }
    
    public final void setAttributes(String item, Hashtable attributeMap) {
        int index;
        if ((index = indexOf(item)) != -1)
            this.attributes[index] = attributeMap; 
    }

    /**
     * An empty item is ignored and nothing is saved. Otherwise the item is removed and appended
     * again only when set is true.
     */
    private void updateList(StringBuffer buf, String item, boolean set) {
        if (!MiscUtils.isEmpty(item)) {
            MiscUtils.removeField(buf, item);
            if (set == true)
                MiscUtils.appendField(buf, item, false); 
            this.dirty = true;
            save();
            return;
        } 
    }

    private boolean listContains(StringBuffer buf, String item) {
        if (MiscUtils.indexOfField(buf, item) != -1)
            return true; 
        return false;
    }
    
    /**
     * The display name is truncated to the canvas width and followed by a newline and the status
     * text.
     */
    public final String getDescription(String contact, boolean online, String availability) {
        StringBuffer desc = new StringBuffer(new StringBuffer().append(Prompt.truncateText(getDisplayName(contact), UiWindowManager.getCanvasWidth(), 0)).append("\n").toString());
        desc.append(getStatusText(online, availability));
        return desc.toString();
    }
    
    /**
     * Offline always gives string 1017. Online defaults to 1002. NOT_AVAILABLE picks 42, 76 or
     * 1007 by mode, DISCREET gives 1007, and any other availability keeps 1002.
     */
    public final String getStatusText(boolean online, String availability) {
        String status = null;
        if (online == true) {
            status = LocalizedStrings.getString(1002);
            if (!MiscUtils.isEmpty(availability))
                if (availability.equals("NOT_AVAILABLE")) {
                    if (AppConfig.isModeThree()) {
                        status = LocalizedStrings.getString(42);
                    } else if (AppConfig.isModeTwo()) {
                        status = LocalizedStrings.getString(76);
                    } else {
                        status = LocalizedStrings.getString(1007);
                    } 
                } else if (availability.equals("DISCREET")) {
                    status = LocalizedStrings.getString(1007);
                }  
        } else {
          status = LocalizedStrings.getString(1017);
        } 
        return status;
    }
    
    /**
     * The group must exist, because an unknown name gives gIndex -1 and the array access throws.
     * Only members whose flag is greater than 0 and who are not blocked are added, as Integer slot
     * indices.
     */
    public final void addGroupMembersTo(String group, Vector list) {
        int gIndex = groupIndex(group);
        int cLen = this.groupMembers[gIndex].length;
        for (int i = 0; i < cLen; i++) {
            if (this.groupMembers[gIndex][i] >= 0) {
                if (this.flags[this.groupMembers[gIndex][i]] > 0)
                    if (!isBlocked(this.names[this.groupMembers[gIndex][i]]))
                        list.addElement(new Integer(this.groupMembers[gIndex][i])); 
            } 
        } 
    }
    
    /**
     * Adds live, unblocked slots whose flag is -1 or 0, as Integer slot indices.
     */
    public final void addAvailableIndices(Vector list) {
        int contactCount = AppConfig.getConfigInt((short)133);
        for (int i = 0; i < contactCount; i++) {
            if (this.names[i] != null)
                if (!isBlocked(this.names[i]))
                    if (this.flags[i] <= 0 || isBlocked(this.names[i]))
                        list.addElement(new Integer(i));  
        } 
    }

    /**
     * With showGroups, the codes MP, CO, PD and CL map to their own strings and anything else
     * gives string 4; without showGroups, the result is always string 6.
     */
    public static final String getCategoryLabel(String cString, boolean showGroups) {
        if (!MiscUtils.isEmpty(cString)) {
            if (showGroups == true) {
                if (cString.equals("MP"))
                    return LocalizedStrings.getString(5); 
                if (cString.equals("CO"))
                    return LocalizedStrings.getString(4); 
                if (cString.equals("PD"))
                    return LocalizedStrings.getString(7); 
                if (cString.equals("CL"))
                    return LocalizedStrings.getString(3); 
            } 
        } 
        if (showGroups)
            return LocalizedStrings.getString(4); 
        return LocalizedStrings.getString(6);
    }

    /**
     * An index outside the presence name array gives string 6.
     */
    public static final String getPresenceName(int index) {
        String[] presenceNames = getPresenceNames();
        if (index < presenceNames.length && index >= 0)
            return presenceNames[index]; 
        return LocalizedStrings.getString(6);
    }

    /**
     * Config value 116 chooses the set. In every branch it has the same length as the one
     * getPresenceNames builds, so icons and names line up by position.
     */
    public static final int[] getIconIds() {
        int[] ret = null;
        int modeSize = AppConfig.getConfigInt((short)116);
        if (modeSize == 10) {
            ret = new int[] { 4357, 4361, 4361, 4365 };
        } else if (modeSize == 4) {
            ret = new int[] { 4357, 4361, 4365 };
        } else if (modeSize == 2) {
            ret = new int[] { 4357, 4361 };
        } else if (modeSize == 1) {
            ret = new int[] { 4357, 4365 };
        } else {
            ret = new int[] { 4357, 4361, 4365 };
        } 
        return ret;
    }

    public static final String[] getPresenceNames() {
        String[] names = null;
        int modeSize;
        if ((modeSize = AppConfig.getConfigInt((short)116)) == 10) {
            names = new String[] { LocalizedStrings.getString(1013), LocalizedStrings.getString(1014), LocalizedStrings.getString(76), LocalizedStrings.getString(1012) };
        } else if (modeSize == 4) {
            names = new String[] { LocalizedStrings.getString(1013), LocalizedStrings.getString(1014), LocalizedStrings.getString(1012) };
        } else if (modeSize == 2) {
            names = new String[] { LocalizedStrings.getString(1013), LocalizedStrings.getString(1014) };
        } else if (modeSize == 1) {
            names = new String[] { LocalizedStrings.getString(1013), LocalizedStrings.getString(1012) };
        } else {
            names = new String[] { LocalizedStrings.getString(1013), LocalizedStrings.getString(1014), LocalizedStrings.getString(1012) };
        } 
        return names;
    }

    /**
     * Returns -1 in mode two, for an unknown contact, or for an empty or unrecognised code;
     * otherwise it looks up the code's entry, so "SA" gives moodIconIds[2].
     */
    public final int getMoodIconId(String item) {
        int cId = -1;
        if (AppConfig.isModeTwo() == false) {
            String code = null;
            int index;
            if (this.moodCodes != null)
                if (this.moodCodes.length > (index = indexOf(item)) && index != -1) {
                    if ((code = this.moodCodes[index]) != null) {
                        if (!code.equals("")) {
                            if (code.equals("HA")) {
                                cId = moodIconIds[1];
                            } else if (code.equals("SA")) {
                                cId = moodIconIds[2];
                            } else if (code.equals("AG")) {
                                cId = moodIconIds[3];
                            } else if (code.equals("JE")) {
                                cId = moodIconIds[4];
                            } else if (code.equals("AS")) {
                                cId = moodIconIds[5];
                            } else if (code.equals("IN")) {
                                cId = moodIconIds[6];
                            } else if (code.equals("IL")) {
                                cId = moodIconIds[7];
                            } else if (code.equals("SL")) {
                                cId = moodIconIds[8];
                            } else if (code.equals("BO")) {
                                cId = moodIconIds[9];
                            } else if (code.equals("EX")) {
                                cId = moodIconIds[10];
                            } else if (code.equals("AN")) {
                                cId = moodIconIds[11];
                            }  
                        } 
                    }  
                } 
        }  
        return cId;
    }
    
    /**
     * Returns -1 for an unknown address and 4366 for any blocked contact. Otherwise a flag greater
     * than 0 chooses by status, alert and whether the client type starts with "MP", and a lower
     * flag gives 4364 with alert or 4365 without. A marked, available pager contact with alert
     * gives 4358.
     */
    public final int getIconState(String address) {
        int iState = 4365;
        boolean alert = false;
        boolean isPager = false;
        int index;
        if ((index = indexOf(address)) == -1)
            return -1; 
        if (isBlocked(address)) {
            iState = 4366;
            if (index != -1)
                if (this.flags[index] > 0)
                    iState = 4366;  
            return iState;
        } 
        if (isAlert(address))
            alert = true; 
        if (this.clientTypes[index].startsWith("MP"))
            isPager = true; 
        if (index != -1)
            if (this.flags[index] > 0) {
                if (this.statuses[index].equals("AVAILABLE")) {
                    if (alert) {
                        iState = (isPager == true) ? 4358 : 4356;
                    } else {
                        iState = (isPager == true) ? 4359 : 4357;
                    } 
                } else {
                    // DISCREET and NOT_AVAILABLE share one set of icons; any other status falls
                    // back to the alert or plain value used for unmarked contacts.
                    if (this.statuses[index].equals("DISCREET") || this.statuses[index].equals("NOT_AVAILABLE")) {
                        if (alert) {
                            iState = (isPager == true) ? 4362 : 4360;
                        } else {
                            iState = (isPager == true) ? 4363 : 4361;
                        } 
                    } else {
                        if (alert) {
                            iState = 4364;
                        } else {
                            iState = 4365;
                        } 
                    } 
                } 
            } else if (alert) {
                iState = 4364;
            } else {
                iState = 4365;
            }  
        return iState;
    }

    public final void reset() {
        if (ContactList.pendingItems != null) {
            for (Enumeration en = ContactList.pendingItems.elements(); en.hasMoreElements();) {
                Object command;
                if ((command = en.nextElement()) != null);
            }   
        } 
    } 
}
