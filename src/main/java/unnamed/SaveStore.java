package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Thin RMS wrapper. Record store exceptions are swallowed.
 */
public final class SaveStore
{
    private RecordStore store;
    private String storeName;

    public SaveStore(final String inputStoreName) {
        try {
            this.storeName = inputStoreName;
            // Creates the store if absent. If opening fails, store stays null.
            this.store = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (RecordStoreFullException scrFullExcept) {
        }
        catch (RecordStoreException scrExcept) {
        }
    }

    // Always reads record 2; the index argument is ignored.
    public final byte[] readRecord(final int n) {
        byte[] record = null;
        try {
            record = this.store.getRecord(2);
        }
        catch (RecordStoreFullException scrFullExcept) {
        }
        catch (RecordStoreException scrExcept) {
        }
        return record;
    }

    public final void writeRecord(final int n, final byte[] data, final int n2, final int length) {
        try {
            // Writes record 2 from offset 0, ignoring n and n2. Record 2 must already exist.
            this.store.setRecord(2, data, 0, length);
        }
        catch (RecordStoreFullException scrFullExcept) {
        }
        catch (RecordStoreException scrExcept) {
        }
    }

    /**
     * Returns the new id, or 0 on failure. RMS ids start at 1, so 0 marks failure. offset is
     * ignored.
     */
    public final int addRecord(final byte[] data, final int offset, final int numBytes) {
        int addRecord = 0;
        try {
            addRecord = this.store.addRecord(data, 0, numBytes);
        }
        catch (RecordStoreFullException scrFullExcept) {
        }
        catch (RecordStoreException scrExcept) {
        }
        return addRecord;
    }
}
