import javax.microedition.rms.RecordStore;

public class ZorroMIDlet extends GameMIDlet {
   private static final String APP_NAME = "Zorro";
   private static final int SAVE_SLOTS = 3;
   /**
    * Record layout: type at 0, world at 1, play time at 2-5, slot at 6, weapon levels at 7-9, score
    * at 10-13, shop progress at 14, message flags at 15-18 and 19-22, which is 23 bytes.
    */
   private static final int RECORD_SIZE = 23;
   public static boolean loaded = false;
   /**
    * openStore reads the ids from the store, and createRecords replaces them with the ids that
    * addRecord returns.
    */
   public static int[] recordIds = {1, 2, 3};
   /**
    * One buffer is shared by save, load and clear, so each call overwrites what the previous one
    * left.
    */
   public static byte[] recordBuffer = new byte[RECORD_SIZE];
   public RecordStore store;
   public byte[] slotTypes;
   public int[] slotTimes;
   public GameEngine game;

   public ZorroMIDlet() {
      this.openStore();
      this.slotTypes = new byte[SAVE_SLOTS];
      this.slotTimes = new int[SAVE_SLOTS];

      this.game = new GameEngine(this);
      GameEngine.state = 99;
      String cheat;
      if ((cheat = this.getAppProperty("Cheat-Mode")) != null) {
         GameEngine.cheatsEnabled = cheat.equals("true");
      }
   }

   public final void loadRecords() {
      // Reads only once, and createRecords clears the flag so the next call reads again.
      if (!loaded) {
         loaded = true;
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore(APP_NAME, false);
            for (int slot = 0; slot < SAVE_SLOTS; ++slot) {
               store.getRecord(recordIds[slot], recordBuffer, 0);
               this.slotTypes[slot] = recordBuffer[0];
               // slotTimes caches the play time at bytes 2-5.
               this.slotTimes[slot] = this.readInt(recordBuffer, 2);
            }
            store.closeRecordStore();
         } catch (Exception ignored) {
            // A failed read closes the store and leaves the flag clear, so the next call reads
            // again.
            loaded = false;
            try {
               store.closeRecordStore();
            } catch (Exception notOpen) {}
         }
      }
   }

   /**
    * Big-endian: 0x01020304 is written as 01 02 03 04.
    */
   public final void writeInt(int value, byte[] buffer, int offset) {
      buffer[offset++] = (byte) ((value >> 24) & 0xFF);
      buffer[offset++] = (byte) ((value >> 16) & 0xFF);
      buffer[offset++] = (byte) ((value >> 8) & 0xFF);
      buffer[offset] = (byte) (value & 0xFF);
   }

   /**
    * Masking with 0xFF stops sign extension, so a stored byte 0xFF adds 255 rather than -1.
    */
   public final int readInt(byte[] buffer, int offset) {
      return ((buffer[offset] & 0xFF) << 24) | ((buffer[1 + offset] & 0xFF) << 16)
              | ((buffer[2 + offset] & 0xFF) << 8) | (buffer[3 + offset] & 0xFF);
   }

   public final void openStore() {
      try {
         this.store = RecordStore.openRecordStore(APP_NAME, true);
         // createRecords adds the three slots one after another as the last records, so their ids
         // are the three before the next id, also after a rebuild in an earlier run.
         int firstId = this.store.getNextRecordID() - SAVE_SLOTS;
         for (int slot = 0; slot < SAVE_SLOTS; ++slot) {
            recordIds[slot] = firstId + slot;
         }
         int count;
         // With fewer than three records, all slots are rebuilt.
         if ((count = this.store.getNumRecords()) < SAVE_SLOTS) {
            this.createRecords();
            this.store.closeRecordStore();
         } else {
            // Recreate all slots if any record has an unexpected size
            for (int slot = 0; slot < SAVE_SLOTS; ++slot) {
               if (this.store.getRecordSize(recordIds[slot]) != RECORD_SIZE) {
                  this.createRecords();
                  this.store.closeRecordStore();
                  return;
               }
            }
            this.store.closeRecordStore();
         }
      } catch (Exception ignored) {
         try {
            this.store.closeRecordStore();
         } catch (Exception notOpen) {}
      }
   }

   public final void createRecords() {
      loaded = false;
      try {
         // Deletes at most three ids from recordIds, and never more than the store holds.
         for (int numRecords = this.store.getNumRecords(), i = 0; i < numRecords && i < SAVE_SLOTS; ++i) {
            this.store.deleteRecord(recordIds[i]);
         }
         for (int i = 0; i < SAVE_SLOTS; ++i) {
            // Each new record is a copy of the current recordBuffer contents.
            recordIds[i] = this.store.addRecord(recordBuffer, 0, RECORD_SIZE);
         }
      } catch (Exception ignored) {}
   }

   public final void saveSlot(int slot, int time) {
      recordBuffer[0] = 1;
      recordBuffer[1] = (byte) GameEngine.worldIndex;
      this.writeInt(time, recordBuffer, 2);
      recordBuffer[6] = (byte) slot;
      recordBuffer[7] = GameEngine.weaponLevels[0];
      recordBuffer[8] = GameEngine.weaponLevels[1];
      recordBuffer[9] = GameEngine.weaponLevels[2];
      this.writeInt(GameEngine.score, recordBuffer, 10);
      recordBuffer[14] = (byte) GameEngine.shopProgress;
      this.writeInt(GameEngine.messageTriggersLow, recordBuffer, 15);
      this.writeInt(GameEngine.messageTriggersHigh, recordBuffer, 19);

      try {
         RecordStore store;
         (store = RecordStore.openRecordStore(APP_NAME, false)).setRecord(recordIds[slot], recordBuffer, 0, RECORD_SIZE);
         store.closeRecordStore();
      } catch (Exception ignored) {
         return;
      }

      // The cache is refreshed from the buffer only once the store write succeeded.
      this.slotTypes[slot] = recordBuffer[0];
      this.slotTimes[slot] = this.readInt(recordBuffer, 2);
   }

   public final void loadSlot(int slot) {
      RecordStore store = null;
      try {
         (store = RecordStore.openRecordStore(APP_NAME, false)).getRecord(recordIds[slot], recordBuffer, 0);
         store.closeRecordStore();
         this.restoreState(recordBuffer);
      } catch (Exception ignored) {
         try {
            store.closeRecordStore();
         } catch (Exception notOpen) {}
      }
   }

   public final void clearSlot(int slot) {
      try {
         RecordStore store = RecordStore.openRecordStore(APP_NAME, false);
         for (int idx = 0; idx < RECORD_SIZE; ++idx) {
            recordBuffer[idx] = 0;
         }
         store.setRecord(recordIds[slot], recordBuffer, 0, RECORD_SIZE);
         store.closeRecordStore();
      } catch (Exception ignored) {
         return;
      }

      // Once the store is cleared, the slot's type and play time read back as 0.
      this.slotTypes[slot] = recordBuffer[0];
      this.slotTimes[slot] = this.readInt(recordBuffer, 2);
   }

   public final void startApp() {
      this.game.start();
      this.showScreen(this.game);
   }

   public final void destroyApp(boolean unconditional) {
      super.destroyApp(unconditional);
   }

   public final void restoreState(byte[] buffer) {
      // Byte fields come back sign-extended, so world, shop progress and weapon levels round-trip
      // only within -128..127.
      GameEngine.worldIndex = buffer[1];
      GameEngine.selectedSlot = buffer[6];
      GameEngine.elapsedTime = this.readInt(buffer, 2);
      GameEngine.weaponLevels[0] = buffer[7];
      GameEngine.weaponLevels[1] = buffer[8];
      GameEngine.weaponLevels[2] = buffer[9];
      GameEngine.score = this.readInt(buffer, 10);
      GameEngine.shopProgress = buffer[14];
      GameEngine.messageTriggersLow = this.readInt(buffer, 15);
      GameEngine.messageTriggersHigh = this.readInt(buffer, 19);
      // The world is loaded only after every field is restored.
      this.game.startWorld(GameEngine.worldIndex);
   }
}
