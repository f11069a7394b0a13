/*
 * Saves and loads one byte block per record store, always in record 1, and tells soft-key codes
 * apart from other keys.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps named blocks of bytes in the phone's record stores, and tells the menu keys apart.
 */
final class Storage {
  /** The first record added to a new store gets this id. */
  static final int RECORD_ID = 1;

  /** Keeps data as the one record of the store of that name, replacing what was there. */
  static void save(String name, byte[] data) throws RecordStoreException {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      // An empty store takes an add, which gives id 1; after that the same record is overwritten,
      // so saves alone keep the store at one record.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(RECORD_ID, data, 0, data.length);
      }
    } finally {
      // Closed in finally, so a failed write still releases the store.
      store.closeRecordStore();
    }
  }

  /** Returns what was saved under name; throws RecordStoreNotFoundException when nothing was. */
  static byte[] load(String name) throws RecordStoreException {
    RecordStore store = RecordStore.openRecordStore(name, false);
    try {
      return store.getRecord(RECORD_ID);
    } finally {
      store.closeRecordStore();
    }
  }

  /** The left and right soft keys, as a full-screen canvas gets them. */
  static boolean isMenuKey(int key) {
    return key == -6 || key == -7;
  }
}
