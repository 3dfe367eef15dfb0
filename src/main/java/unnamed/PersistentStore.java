/*
 * Key-to-string-list store held in one RMS record store. Record 1 is a master index listing each
 * key with its record id and last write time, and each other record holds one key's strings. open
 * loads the index lazily into keys, recordIds and times, which share positions and must change
 * together, and any index change is followed by a master rewrite. Writes are capped by a character
 * limit per record and a byte limit for the whole store; with evictOld set they drop the oldest
 * strings or the least recently written keys to fit.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PersistentStore {
    private String name;
    /**
     * Maximum size of the whole record store in bytes, compared with RecordStore.getSize.
     */
    private int sizeLimit;
    /**
     * Maximum total characters of the strings in one record, counted as string lengths rather than
     * encoded bytes.
     */
    private int recordLimit;
    /**
     * When true, a write that exceeds a limit drops old data instead of failing.
     */
    private boolean evictOld;
    private RecordStore recordStore;
    private int[] recordIds;
    private long[] times;
    private Vector keys;
    /**
     * Size of the last record written, or the growth it needed when a size check failed.
     * evictOldest keeps removing keys until at least this much is released.
     */
    private int lastRecordSize;
    /**
     * Side results of readStrings that evictOldest uses to rank keys. lastReadTime is the key's
     * timestamp, or Long.MAX_VALUE if the key is missing or unreadable; lastKeySize is its total
     * character count.
     */
    private long lastReadTime;
    private int lastKeySize;
    private static final short MASTER_MAGIC = 23217;
    private static final short MASTER_END_MAGIC = 11242;
    /**
     * Shared by all instances, so putAll and load also exclude each other across different stores.
     */
    private static final Object lock = new Object();

    public PersistentStore(String name, int sizeLimit, int recordLimit, boolean evictOld) {
        this.name = name;
        // -1 becomes Integer.MAX_VALUE, so that limit never triggers.
        this.sizeLimit = sizeLimit == -1 ? 2147483647 : sizeLimit;
        this.recordLimit = recordLimit == -1 ? 2147483647 : recordLimit;
        this.evictOld = evictOld;
    }

    public final synchronized void close() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }

    public final synchronized boolean deleteStore() {
        boolean ret = true;
        // The store is closed first because RMS will not delete a record store that is still open.
        // A store that does not exist counts as deleted.
        this.close();
        try {
            RecordStore.deleteRecordStore(this.name);
        } catch (RecordStoreNotFoundException e) {

        } catch (RecordStoreException e) {
            DebugLog.logException("Store.format", e);
            ret = false;
        } catch (Exception e) {
            DebugLog.logException("Store.format", e);
            ret = false;
        }
        return ret;
    }

    public final synchronized String[] getKeys() {
        if (open()) {
            // The caller gets a copy, so changing it does not change the index.
            String[] result = new String[keys.size()];
            keys.copyInto(result);
            releaseIfBusy(0);
            return result;
        }
        return new String[0];
    }

    public final synchronized boolean remove(String key) {
        boolean ret = false;
        if (open()) {
            // The master is rewritten only when a key was actually removed; an unknown key returns
            // false.
            if (removeKey(key)) {
                ret = saveMaster();
            }
            releaseIfBusy(3);
        }
        return ret;
    }

    public final synchronized boolean rename(String from, String to) {
        int index;
        boolean ret = false;
        // Renaming keeps the record id and timestamp and changes only the index entry. It is
        // refused when the source is missing or the target already exists.
        if (open() && (index = this.keys.indexOf(from)) != -1 && this.keys.indexOf(to) == -1) {
            this.keys.setElementAt(to, index);
            ret = this.saveMaster();
            this.releaseIfBusy(2);
        }
        return ret;
    }

    /**
     * Appends the strings to whatever the key already holds, creating the key if needed.
     */
    public final synchronized boolean put(String key, String[] strings) {
        boolean ret = false;
        if (open()) {
            ret = this.writeStrings(key, strings);
            this.releaseIfBusy(2);
        }
        return ret;
    }

    public final synchronized boolean putSingle(String key, String data) {
        return this.put(key, new String[]{data});
    }

    /**
     * Replaces the key's strings. The old character total is passed so the size check counts only
     * the change.
     */
    public final synchronized boolean putAll(String key, String[] strings) {
        synchronized (lock) {
            boolean ret = false;
            if (this.open()) {
                ret = this.writeRecord(key, strings, this.totalLength(this.readStrings(key)));
                this.releaseIfBusy(2);
            }
            return ret;
        }
    }

    public final synchronized String[] load(String key) {
        synchronized (lock) {
            if (this.open()) {
                String[] ret = this.readStrings(key);
                this.releaseIfBusy(1);
                return ret;
            }

            return new String[0];
        }
    }

    public final synchronized int getFreeSpace() {
        int result = 0;
        if (this.open()) {
            result = this.computeFreeSpace();
        }
        return result;
    }

    public final synchronized int getRecordSize(String key) {
        int recordId;
        int size = 0;
        if (this.open()) {
            try {
                int index = this.keys.indexOf(key);
                if (index != -1) {
                    recordId = this.recordIds[index];
                    size = this.recordStore.getRecordSize(recordId);
                }
                this.releaseIfBusy(1);
            } catch (RecordStoreException e) {
                DebugLog.logException("Store.getAvailableSpace", e);
            }
        }
        return size;
    }

    public final synchronized boolean containsKey(String key) {
        boolean contains = false;
        if (this.open()) {
            contains = -1 != this.keys.indexOf(key);
            this.releaseIfBusy(0);
        }
        return contains;
    }

    private boolean open() {
        boolean ok;
        if (recordStore != null) {
            return true;
        }
        ok = false;
        // Up to three tries are made. A failed or corrupt read deletes the store, so the next try
        // recreates it empty.
        for (int attempt = 3; attempt > 0; attempt--) {
            try {
                recordStore = RecordStore.openRecordStore(name, true);
                recordIds = new int[16];
                times = new long[16];
                keys = new Vector<String>(16);
                // A new store gets its master written first, so the master takes record id 1.
                if (recordStore.getNumRecords() == 0) {
                    return saveMaster();
                }
                // record 1 holds the key index
                byte[] mainBytes = recordStore.getRecord(1);
                if (mainBytes != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(mainBytes));
                    if (MASTER_MAGIC == dis.readShort()) {
                        short recordCount = dis.readShort();
                        for (int i = 0; i < recordCount; i++) {
                            // Entry i lives at the same position in keys, recordIds and times.
                            // ensureCapacity grows the arrays before the slot is written.
                            int pos = keys.size();
                            keys.addElement(dis.readUTF());
                            ensureCapacity(pos);
                            recordIds[pos] = dis.readInt();
                            times[pos] = dis.readLong();
                        }
                        // The index is accepted only when the end marker follows the last entry.
                        if (MASTER_END_MAGIC == dis.readShort()) {
                            ok = true;
                        }
                    }
                    closeQuietly(dis);
                }
                if (ok) break;
            } catch (RecordStoreException e) {
                DebugLog.logException("Store.open", e);
            } catch (IOException e) {
                DebugLog.logException("Store.open", e);
            }
            this.deleteStore();
        }
        return ok;
    }

    /**
     * Closes the store only at level 4 or above. The callers here pass 0 to 3, so the store stays
     * open between calls.
     */
    private void releaseIfBusy(int accessLevel) {
        if (accessLevel >= 4) {
            this.close();
        }
    }

    /**
     * Reads a key's record and checks its start and end markers. A missing key, a bad marker or a
     * read failure yields an empty array, never null, and lastReadTime is set only when the start
     * marker matched.
     */
    private String[] readStrings(String key) {
        boolean found = false;
        String[] strings = null;
        this.lastKeySize = 0;
        this.lastReadTime = Long.MAX_VALUE;
        int id = this.recordIdOf(key);
        if (id != -1) {
            try {
                byte[] bytes = this.recordStore.getRecord(id);
                if (bytes != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                    if (32494 == dis.readShort()) {
                        this.lastReadTime = this.getTimestamp(key);
                        short count = dis.readShort();
                        strings = new String[count];
                        for (int i = 0; i < count; i++) {
                            strings[i] = dis.readUTF();
                            this.lastKeySize += strings[i].length();
                        }
                        if (4007 == dis.readShort()) {
                            found = true;
                        }
                    }
                    this.closeQuietly(dis);
                }
            } catch (Exception e) {
                DebugLog.logException("Store.getStringsInt", e);
            }
        }
        if (!found) {
            DebugLog.log("Store.getStringsInt: file: '" + key + "', FAILED!");
            strings = new String[0];
        }
        return strings;
    }

    /**
     * For example, stored {"ab","cde"} plus {"f"} is written as {"ab","cde","f"}, with an old size
     * of 5 characters.
     */
    private boolean writeStrings(String key, String[] data) {
        String[] existing = this.readStrings(key);
        int oldSize = this.totalLength(existing);
        String[] merged = new String[existing.length + data.length];
        if (existing.length > 0) {
            System.arraycopy(existing, 0, merged, 0, existing.length);
        }
        System.arraycopy(data, 0, merged, existing.length, data.length);
        return this.writeRecord(key, merged, oldSize);
    }

    private boolean writeRecord(String key, String[] strings, int oldSize) {
        int totalSize = 0;
        boolean ok = false;
        int startIdx = 0;
        // Walks back from the newest string. For example, lengths 4, 3, 5 with a limit of 8: 5 and
        // then 8 fit, but adding 4 makes 12. With eviction the first string is dropped (startIdx
        // 1, total 8); without it the write fails and the master is not rewritten.
        for (int i = strings.length - 1; i >= 0; i--) {
            totalSize += strings[i].length();
            if (totalSize <= this.recordLimit) continue;
            if (this.evictOld) {
                startIdx = i + 1;
                totalSize -= strings[i].length();
                break;
            }
            return false;
        }
        int attempt = 3;
        boolean skipSizeCheck = false;
        while (attempt > 0) {
            try {
                if (!skipSizeCheck) {
                    // The projected size uses character counts as an estimate of byte growth. When
                    // it exceeds the limit, the needed growth is stored and
                    // RecordStoreFullException is raised so handleException evicts old keys; the
                    // check is then skipped and the write is simply attempted.
                    int newSize = recordStore.getSize();
                    newSize = newSize + totalSize - oldSize;
                    if (newSize > this.sizeLimit) {
                        this.lastRecordSize = totalSize - oldSize;
                        skipSizeCheck = true;
                        throw new RecordStoreFullException();
                    }
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bytes);
                dos.writeShort(32494);
                int count = strings.length;
                dos.writeShort(count - startIdx);
                for (int i = startIdx; i < count; i++) {
                    dos.writeUTF(strings[i]);
                }
                dos.writeShort(4007);
                byte[] recordData = this.flushToBytes(dos, bytes);
                this.lastRecordSize = recordData.length - oldSize;
                // A new key gets a new record and is appended to the index. An existing key's
                // record is overwritten and its time refreshed.
                int id = this.recordIdOf(key);
                if (id == -1) {
                    int recordId = recordStore.addRecord(recordData, 0, recordData.length);
                    int pos = keys.size();
                    keys.addElement(key);
                    ensureCapacity(pos);
                    recordIds[pos] = recordId;
                    times[pos] = System.currentTimeMillis();
                } else {
                    recordStore.setRecord(id, recordData, 0, recordData.length);
                    this.times[this.keys.indexOf(key)] = System.currentTimeMillis();
                }
                ok = true;
                break;
            } catch (Exception e) {
                attempt = this.handleException(e, attempt, key);
            }
        }
        // The master is saved even after all attempts fail, and the result is true only when both
        // the write and the save succeeded.
        return this.saveMaster() && ok;
    }

    /**
     * Removes the index entry first, then shifts the later recordIds and times down one slot. For
     * example, removing position 1 of 3 copies one entry from 2 to 1. The master is not saved
     * here; callers do that.
     */
    private boolean removeKey(String key) {
        boolean success = false;
        try {
            int pos = this.keys.indexOf(key);
            if (pos != -1) {
                int recordId = this.recordIds[pos];
                this.keys.removeElementAt(pos);
                int count = this.keys.size();
                if (pos < count) {
                    System.arraycopy(this.recordIds, pos + 1, this.recordIds, pos, count - pos);
                    System.arraycopy(this.times, pos + 1, this.times, pos, count - pos);
                }
                this.recordStore.deleteRecord(recordId);
                success = true;
            }
        } catch (Exception e) {
            DebugLog.logException("Store.removeInt", e);
        }
        return success;
    }

    private int computeFreeSpace() {
        int free = 0;
        try {
            int used = this.recordStore.getSize();
            free = this.sizeLimit - used;
            // 64 bytes are held back from the reported space, so the result can be negative when
            // the store is near its limit.
            free -= 64;
            this.releaseIfBusy(1);
        } catch (RecordStoreNotOpenException e) {
            DebugLog.logException("Store.getAvailableSpaceInt", e);
        }
        return free;
    }

    /**
     * Returns the record id for the key, or -1 when the key is unknown.
     */
    private int recordIdOf(String key) {
        int index = 0;
        if ((index = this.keys.indexOf(key)) != -1) {
            index = this.recordIds[index];
        }
        return index;
    }

    /**
     * Time of the key's last write in milliseconds, or 0 when the key is unknown or the store
     * cannot be opened.
     */
    public final synchronized long getTimestamp(String key) {
        int index;
        long time = 0L;
        if (this.open() && (index = this.keys.indexOf(key)) != -1) {
            time = this.times[index];
        }
        return time;
    }

    /**
     * Each call uses up one attempt. A full store triggers eviction. An invalid record id reopens
     * the store, and the retries end with 0 if reopening fails.
     */
    private int handleException(Exception e, int attempt, String key) {
        DebugLog.logException(new StringBuffer().append("Store.handleException: (").append(attempt).append("): ").toString(), e);
        if (e instanceof RecordStoreFullException) {
            this.evictOldest(key);
        } else if (e instanceof InvalidRecordIDException) {
            this.close();
            if (!this.open()) {
                DebugLog.log("Store.handleException: can not reopen - stop!");
                return 0;
            }
        }
        return attempt - 1;
    }

    /**
     * Each pass scans every key except the one being written, reads its record to learn its time
     * and size, and deletes the oldest. released grows by the removed characters plus 64 per pass;
     * for example, a 200-byte need with 50-character keys stops after two removals (50, 114, 164,
     * 228). Records whose start marker fails keep Long.MAX_VALUE and are never chosen. A null key,
     * as passed from saveMaster, leaves every key eligible. After any removal the master is saved
     * and the store reopened, so the index is rebuilt.
     */
    private boolean evictOldest(String key) {
        boolean ret = false;
        boolean removed = false;
        if (this.evictOld) {
            for (int released = 0; released < this.lastRecordSize; released += 64) {
                long oldest = Long.MAX_VALUE;
                String oldestKey = null;
                int oldestSize = 0;
                for (int i = 0; i < this.keys.size(); i++) {
                    String aKey = (String) this.keys.elementAt(i);
                    if (aKey.equals(key)) continue;
                    this.readStrings(aKey);
                    if (!(this.lastReadTime < oldest)) continue;
                    oldest = this.lastReadTime;
                    oldestKey = aKey;
                    oldestSize = this.lastKeySize;
                }
                if (oldestKey != null && this.removeKey(oldestKey)) {
                    released += oldestSize;
                    removed = true;
                }
            }
            if (removed && this.saveMaster()) {
                this.close();
                ret = this.open();
            }
        }
        return ret;
    }

    /**
     * Rewrites the master index in up to three attempts, using handleException's recovery between
     * them.
     */
    private boolean saveMaster() {
        int attempt = 3;
        boolean ok = false;
        while (attempt > 0) {
            try {
                this.writeMaster();
                ok = true;
                break;
            } catch (Exception e) {
                attempt = this.handleException(e, attempt, null);
            }
        }
        return ok;
    }

    private void writeMaster() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        int count = this.keys.size();
        dos.writeShort(MASTER_MAGIC);
        dos.writeShort(count);
        for (int i = 0; i < count; i++) {
            String key = (String) this.keys.elementAt(i);
            dos.writeUTF(key);
            dos.writeInt(this.recordIds[i]);
            dos.writeLong(this.times[i]);
        }
        dos.writeShort(MASTER_END_MAGIC);
        byte[] masterBytes = this.flushToBytes(dos, bytes);
        this.lastRecordSize = masterBytes.length;
        if (this.recordStore.getNumRecords() == 0) {
            int recordId = this.recordStore.addRecord(masterBytes, 0, masterBytes.length);
            // Record 1 must hold the master. Any other id is raised as InvalidRecordIDException so
            // that handleException reopens the store.
            if (recordId != 1) {
                throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
            }
        } else {
            this.recordStore.setRecord(1, masterBytes, 0, masterBytes.length);
        }
    }

    private void closeQuietly(DataInputStream dis) {
        try {
            if (dis != null) {
                dis.close();
            }
        } catch (IOException e) {
        }
    }

    private void closeQuietly(DataOutputStream dos) {
        try {
            if (dos != null) {
                dos.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Flush failures are ignored, and whatever reached the byte buffer is returned.
     */
    private byte[] flushToBytes(DataOutputStream dos, ByteArrayOutputStream bytes) {
        byte[] result = null;
        try {
            dos.flush();
        } catch (IOException e) {
        }
        result = bytes.toByteArray();
        this.closeQuietly(dos);
        return result;
    }

    private int totalLength(String[] strings) {
        int total = 0;
        for (int i = strings.length - 1; i >= 0; i--) {
            total += strings[i].length();
        }
        return total;
    }

    /**
     * Doubles the arrays when a position reaches their length; for example, position 16 with 16
     * slots gives 32. Both arrays grow together so they stay parallel.
     */
    private synchronized void ensureCapacity(int capacity) {
        if (capacity >= recordIds.length) {
            int[] extended = new int[capacity * 2];
            System.arraycopy(recordIds, 0, extended, 0, recordIds.length);
            recordIds = extended;
            long[] extendedTimes = new long[capacity * 2];
            System.arraycopy(times, 0, extendedTimes, 0, times.length);
            times = extendedTimes;
        }
    }
}
