/*
 * Stores byte records in one named MIDP record store, opening it, creating it if absent, and
 * closing it again on each call so no handle is kept between calls. Failures are printed and
 * swallowed: count then returns 0 and readRecord null.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class RmsStore {

    RecordStore store;
    String storeName;

    public RmsStore(String name) {
        storeName = name;
    }

    public int count() {
        int recordCount = 0;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            recordCount = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("totalNumRMS ERROR");
            e.printStackTrace();
        }
        return recordCount;
    }

    public void addRecord(byte[] data) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("addRMS ERROR");
            e.printStackTrace();
        }
    }

    /**
     * index is an RMS record ID, starting at 1 for the first added record; finally closes the
     * store even when setRecord throws.
     */
    public void setRecord(int index, byte[] data) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            try {
                store.setRecord(index, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("setRMS ERROR");
            e.printStackTrace();
        }
    }

    public byte[] readRecord(int index) {
        byte[] data;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            try {
                data = store.getRecord(index);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("readRMS ERROR");
            e.printStackTrace();
            data = null;
        }
        return data;
    }
}
