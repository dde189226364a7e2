/*
 * Wraps one record store, opened by name and created if absent, for saving game data. Reads and
 * writes always target record 2, and addRecord creates new records. Each record store exception is
 * caught and dropped, so a failed read returns null and a failed add returns 0 instead of
 * throwing.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class SaveStore
{
    private RecordStore store;
    private String storeName;

    /**
     * If opening fails the exception is dropped and store stays unset.
     */
    public SaveStore(final String inputStoreName) {
        try {
            this.storeName = inputStoreName;
            this.store = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (RecordStoreFullException ignored) {
        }
        catch (RecordStoreException ignored) {
        }
    }

    // Always reads record 2; the index argument is ignored.
    public final byte[] readRecord(final int recordId) {
        byte[] record = null;
        try {
            record = this.store.getRecord(2);
        }
        catch (RecordStoreFullException ignored) {
        }
        catch (RecordStoreException ignored) {
        }
        return record;
    }

    public final void writeRecord(final int recordId, final byte[] data, final int offset, final int length) {
        try {
            // Writes record 2 from offset 0, ignoring recordId and offset. Record 2 must already
            // exist.
            this.store.setRecord(2, data, 0, length);
        }
        catch (RecordStoreFullException ignored) {
        }
        catch (RecordStoreException ignored) {
        }
    }

    /**
     * Adds from offset 0 regardless of the offset argument and returns the store's new record id.
     * Record ids in a fresh store start at 1, so two adds are needed before record 2, which
     * readRecord and writeRecord use, exists.
     */
    public final int addRecord(final byte[] data, final int offset, final int numBytes) {
        int recordId = 0;
        try {
            recordId = this.store.addRecord(data, 0, numBytes);
        }
        catch (RecordStoreFullException ignored) {
        }
        catch (RecordStoreException ignored) {
        }
        return recordId;
    }
}
