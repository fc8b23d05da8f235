/*
 * Keeps string values under string keys in a record store, one record per key holding the key and
 * then the value, both written with writeUTF. open must run first: until a store is open, save,
 * close and lookups do nothing and load returns its default. Lookups enumerate the store with this
 * object as the RecordFilter, so findRecordId sets the static currentKey and matches compares each
 * record's key against it. Store and stream errors are printed and treated as a missing record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Record-store backed settings storage for string key/value pairs.
public final class Settings implements RecordFilter {
   private RecordStore store = null;
   /**
    * Static, so all Settings instances share it; matches reads it while an enumeration is built.
    */
   private static String currentKey = null;
   private String storeName;

   public Settings(String name) {
      this.storeName = name;
   }

   /**
    * The store is created if absent; on failure store stays null.
    */
   public final void open() {
      try {
         this.store = RecordStore.openRecordStore(this.storeName, true);
      } catch (RecordStoreException e) {
         System.out.println(e);
      }

   }

   public final void close() {
      // A store that failed to open stays null: there is nothing to close, list or write.
      if (this.store == null) {
         return;
      }
      try {
         this.store.closeRecordStore();
      } catch (RecordStoreException e) {
         System.out.println(e);
      }

   }

   public final void save(String key, String value) {
      if (this.store == null) {
         return;
      }
      currentKey = key;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeUTF(key);
         out.writeUTF(value);
      } catch (IOException e) {
         System.out.println(e);
         return;
      }

      byte[] data = bytes.toByteArray();

      try {
         int id;
         // Record ids start at 1, so 0 can mean not found; an existing record is overwritten in
         // place, keeping one record per key.
         if ((id = this.findRecordId(currentKey)) == 0) {
             this.store.addRecord(data, 0, data.length);
         } else {
             this.store.setRecord(id, data, 0, data.length);
         }
      } catch (RecordStoreException e) {
         System.out.println(e);
      }

   }

   /**
    * def comes back when there is no store, no matching record, or the value cannot be read.
    */
   public final String load(String key, String def) {
      String value = def;
      currentKey = key;

      try {
         int id;
         if ((id = this.findRecordId(currentKey)) != 0) {
             ByteArrayInputStream bytes = new ByteArrayInputStream(this.store.getRecord(id));
             DataInputStream in = new DataInputStream(bytes);

             try {
                 // Skips the stored key, since the value follows it.
                 in.readUTF();
                 value = in.readUTF();
             } catch (IOException e) {
                 System.out.println(e);
             }
         }
      } catch (RecordStoreException e) {
         System.out.println(e);
      }

      return value;
   }

   private int findRecordId(String key) {
      currentKey = key;
      RecordEnumeration records = this.enumerateRecords();
      // 0 means no record, as when the store fails.
      if (records == null) {
         return 0;
      }

      try {
         // Only the first matching record is used; with no comparator the enumeration order is not
         // defined.
         return records.hasNextElement() ? records.nextRecordId() : 0;
      } catch (RecordStoreException e) {
         System.out.println(e);
         return 0;
      } finally {
         // destroy runs on every path, releasing the enumeration.
         records.destroy();
      }
   }

   /**
    * Both strings are read, so a record holding a key but no value does not match.
    */
   public final boolean matches(byte[] data) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      try {
         String key = in.readUTF();
         in.readUTF();
         return key.compareTo(currentKey) == 0;
      } catch (EOFException e) {
         System.out.println(e);
         return false;
      } catch (IOException e) {
         System.out.println(e);
         return false;
      }
   }

   private RecordEnumeration enumerateRecords() {
      if (this.store == null) {
         return null;
      }
      // A null key reaches here as a null filter, so load(null, def) returns the value of
      // whichever record is listed first.
      try {
         // With no key set, every record is listed; the enumeration is read once, so it does not
         // track store changes, and it is null if the store fails.
         return this.store.enumerateRecords(currentKey == null ? null : this, null, false);
      } catch (RecordStoreException e) {
         System.out.println(e);
         return null;
      }
   }
}
