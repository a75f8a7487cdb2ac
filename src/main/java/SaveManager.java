/*
 * Packs the five profiles into one byte array with DataOutputStream, keeps it as the single record
 * of the store, and reads it back field by field when CMainApp starts. save and load must keep the
 * same field order: per slot a boolean, a byte, six ints, then the three ItemInfo byte arrays at
 * their own lengths. Each call opens the store only for itself and closes it in finally, ignoring
 * close errors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the five save slots in one record of the record store "saves", so a save outlives the run.
 */
public final class SaveManager {

    private static final String STORE = "saves";

    /** Writes all slots; true when they were written. */
    public static final boolean save(ItemInfo[] slots) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < slots.length; i++) {
                ItemInfo slot = slots[i];
                out.writeBoolean(slot.used);
                out.writeByte(slot.difficulty);
                out.writeInt(slot.battleCount);
                out.writeInt(slot.winCount);
                out.writeInt(slot.killCount);
                out.writeInt(slot.progress);
                out.writeInt(slot.score);
                out.writeInt(slot.money);
                out.write(slot.itemStates);
                out.write(slot.unitsOwned);
                out.write(slot.upgradesOwned);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE, true);
            // A fresh store has no record, so the first save adds one, which gets id 1 (record ids
            // start at 1); later saves overwrite that record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /** Reads the slots back; slots stay as they are when nothing was saved. */
    public static final void load(ItemInfo[] slots) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, false);
            // One slot takes 1 + 1 + 6 * 4 + 7 + 5 + 5 = 43 bytes, so the five slots read 215
            // bytes.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = 0; i < slots.length; i++) {
                ItemInfo slot = slots[i];
                slot.used = in.readBoolean();
                slot.difficulty = in.readByte();
                slot.battleCount = in.readInt();
                slot.winCount = in.readInt();
                slot.killCount = in.readInt();
                slot.progress = in.readInt();
                slot.score = in.readInt();
                slot.money = in.readInt();
                // readFully needs exactly the array's length in bytes; a short record throws
                // EOFException, and slots read before it keep their loaded values.
                in.readFully(slot.itemStates);
                in.readFully(slot.unitsOwned);
                in.readFully(slot.upgradesOwned);
            }
        } catch (Exception e) {
            // No store yet: every slot stays empty.
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
