package alt.dev.szdb;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import jdbm.btree.BTree;
import jdbm.helper.ByteArrayComparator;
import jdbm.helper.MRU;
import jdbm.helper.ObjectCache;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;
import jdbm.recman.RecordManager;

/**
 *  Database.
 *
 *
 */
public final class SZDB  {
  private static final String Extension = ".szdb";
  private static final String DataName = "Data";
  private static final int CacheSize = SZConfiguration.get(SZDB.class).get("cache.size", 20);
  public static final FilenameFilter Filter = new SZFile.SuffixFilter(Extension);

  /**
   * Instances are kept per database directory; when the cache releases one, the delegate closes
   * it, so a later lookup builds a new instance that reopens lazily.
   */
  private static final Map _cache = new SZCache(CacheSize, Delegate.delegate());

  private File _directory = null;
  private transient RecordManager _database = null;
  private transient BTree _index = null;

  /**
   *  If an instance already is created it is reused.
   *  If name has no extension ".szdb" it is added.
   *
   */
  public static SZDB dbWithNameInDirectory(String name, File directory)  {
    if (name != null) {
      if (directory != null) {
        if (!name.endsWith(Extension)) {
          name = name + Extension;
        }
        File file = new File(directory, name);
        SZDB result = null;
        synchronized (SZDB.class) {
          // Lookup and insert share one lock on the class, so two callers asking for the same file
          // always get the same instance and never open the store twice.
          result = (SZDB)_cache.get(file);
          if (result == null) {
            result = new SZDB(file);
            _cache.put(file, result);
          }
        }
        return result;
      }
      else {
        throw new IllegalArgumentException("SZDB.dbWithNameInDirectory: null directory.");
      }
    }
    else {
      throw new IllegalArgumentException("SZDB.dbWithNameInDirectory: null name.");
    }
  }

  /**
   *  Designated.
   *
   */
  private SZDB(File directory) {
    super();

    this.setDirectory(directory);
  }

  private File directory() {
    return _directory;
  }

  private void setDirectory(File directory) {
    if (directory != null) {
      _directory = directory;

      if (!_directory.exists()) {
        _directory.mkdirs();
      }
    }
    else {
      throw new IllegalArgumentException("SZDB.setDirectory: null value.");
    }
  }

  public String toString() {
    return "<" + getClass().getName() + ": " + this.directory().getName() + ">";
  }

  // database & index

  private RecordManager database() throws IOException {
    synchronized (this) {
      if (_database == null) {
        File file = new File(this.directory(), DataName);

        _database = new RecordManager(file.getPath());
        // Transactions are off, so each commit writes straight to the data file; a crash between
        // insert and commit can leave partial updates.
        _database.disableTransactions();
      }

      return _database;
    }
  }

  /**
   * The tree's record id is saved under the class name, so reopening the same directory loads the
   * existing tree instead of starting an empty one.
   */
  private BTree index() throws IOException {
    synchronized (this) {
      if (_index == null) {
        String name = this.getClass().getName();
        RecordManager database = this.database();
        ObjectCache cache = new ObjectCache(database, new MRU(1000));
        long recid = database.getNamedObject(name);

        // A zero record id means no tree has been saved under that name yet.
        if (recid != 0) {
          _index = BTree.load(database, cache, recid);
        }
        else {
          _index = new BTree(database, cache, new ByteArrayComparator());

          database.setNamedObject(name, _index.getRecid());
        }
      }
    }

    return _index;
  }

  // closing

  /**
   *  Closes database connections.
   *  Next use recreates them.
   *
   */
  public void close() {
    synchronized (this) {
      // Both steps run even if commit fails, and the fields are always reset, so the next call to
      // database() or index() reopens the store.
      if (_database != null) {
        try {
          _database.commit();
        }
        catch (Exception ex) {
          SZSystem.gc();
        }

        try {
          _database.close();
        }
        catch (Exception ex) {
          SZSystem.gc();
        }

        _database = null;
      }

      _index = null;
    }
  }

  // cleaning & optimizing

  /**
   *  Checks database by reading all entries and logs their count.
   *
   */
  public void check() {
    synchronized (this) {
      try {
        TupleBrowser browser = this.index().browse();
        Tuple tuple = new Tuple();
        long count = 0;

        while (browser.getNext(tuple)) {
          tuple.getKey();
          tuple.getValue();
          count++;
        }

        SZLog.debug("count: " + count);
      }
      catch (Exception ex) {
        SZLog.error(ex);
      }
    }
  }

  /**
   *  Checks database and packs data removing holes.
   *
   */
  public void clean() {
    synchronized (this) {
      try {
        // Entries are copied into a sibling directory named with a leading "~", for example
        // "~users.szdb" next to "users.szdb", which then takes the original's place.
        String tempName = "~" + this.directory().getName();
        File tempDir = new File(this.directory().getParentFile(), tempName);
        SZDB tempDB = SZDB.dbWithNameInDirectory(tempName, directory().getParentFile());
        BTree tempIndex = tempDB.index();
        RecordManager tempDatabase = tempDB.database();
        TupleBrowser browser = this.index().browse();
        Tuple tuple = new Tuple();
        long count = 0;
        int uncommited = 0;

        while (browser.getNext(tuple)) {
          try {
            // A failure on one entry is logged and skipped, and count only counts the ones copied;
            // a copy that holds fewer entries than the source is dropped below.
            tempIndex.insert(tuple.getKey(), tuple.getValue(), true);

            // Commits every 1001 inserts to keep pending changes bounded during a long copy.
            if (++uncommited > 1000) {
              tempDatabase.commit();
              uncommited = 0;
            }

            count++;
          }
          catch (Exception ex) {
            SZLog.warning(ex);
          }
        }

        try {
          // Unlike close(), a commit here reports a failed write.
          tempDatabase.commit();
          if (count != this.index().size()) {
            throw new IOException("SZDB.clean: copied " + count + " of " + this.index().size() + " entries.");
          }
        }
        catch (IOException ex) {
          // The original is kept and the incomplete copy deleted.
          tempDB.delete();
          throw ex;
        }

        // The copy must be closed before the rename and the original deleted before it, since the
        // rename cannot replace a directory that still exists.
        tempDB.close();
        _cache.remove(tempDir);
        synchronized (SZDB.class) {
          // Lookups share this lock, so none finds the cache without this database while it is
          // replaced, and none opens a second instance on its folder.
          this.delete();
          _cache.put(this.directory(), this);
          if (!tempDir.renameTo(this.directory())) {
            // The original directory could not be deleted, so the copy's files move into it.
            for (File file: tempDir.listFiles()) {
              if (!file.renameTo(new File(this.directory(), file.getName()))) {
                throw new IOException("SZDB.clean: could not move " + file + ".");
              }
            }
            tempDir.delete();
          }
        }

        SZLog.debug("count: " + count);
      }
      catch (Exception ex) {
        SZLog.error(ex);
      }
    }
  }

  /**
   *  Does nothing.
   *
   */
  public void optimize() {
  }

  // deleting

  /**
   *  Closes database and deletes all files.
   *
   */
  public void delete() {
    synchronized (this) {
      File directory = this.directory();
      // The file list is taken before close(), while the directory's contents are as they stand.
      File[] files = directory.listFiles();

      this.close();

      if (files != null) {
        for (File file: files) {
          file.delete();
        }
      }

      directory.delete();

      // Dropping the cache entry makes the next lookup for this path create a fresh instance.
      _cache.remove(directory);
    }
  }

  // db

  /**
   *  Fetch value stored with key.
   *  Returns null if no value is stored for key.
   *
   */
  public byte[] read(byte[] key) throws IOException {
    if (key != null) {
      synchronized (this) {
        return (byte[])this.index().find(key);
      }
    }
    else {
      throw new IllegalArgumentException("SZDB.read: null key.");
    }
  }

  /**
   *  Stores value for key.
   *  If an value already is stored for the key it is replaced.
   *  Use delete() to remove value.
   *
   */
  public void write(byte[] key, byte[] value) throws IOException {
    if (key != null) {
      if (value != null) {
        synchronized (this) {
          this.index().insert(key, value, true);
          this.database().commit();
        }
      }
      else {
        throw new IllegalArgumentException("SZDB.write: null value.");
      }
    }
    else {
      throw new IllegalArgumentException("SZDB.write: null key.");
    }
  }

  /**
   *  Removes any value stored for key.
   *
   */
  public void delete(byte[] key) throws IOException {
    if (key != null) {
      synchronized (this) {
        if (this.read(key) != null) {
          this.index().remove(key);
          this.database().commit();
        }
      }
    }
    else {
      throw new IllegalArgumentException("SZDB.remove: null key.");
    }
  }

  // collections

  /**
   *  Returns size.
   *
   */
  public long size() throws IOException {
    // Not synchronized, unlike the other accessors.
    return this.index().size();
  }

  /**
   *  Returns all keys, or null if there are none.
   *
   */
  public Collection keys() throws IOException {
    // Callers must handle null instead of an empty collection when the index holds no entries.
    synchronized (this) {
      Collection result = new ArrayList();
      TupleBrowser browser = this.index().browse();
      Tuple tuple = new Tuple();

      while (browser.getNext(tuple))  {
        result.add(tuple.getKey());
      }

      if (result.isEmpty()) {
        result = null;
      }

      return result;
    }
  }

  // SZDB.Delegate

  private static final class Delegate implements SZCache.Delegate  {
    private static final Delegate _delegate = new Delegate();

    private static Delegate delegate() {
      return _delegate;
    }

    private Delegate() {
      super();
    }

    /**
     * Called on eviction; closing commits pending data and frees the file handles.
     */
    public void cacheDidReleaseObjectWithKey(SZCache cache, Object value, Object key) {
      ((SZDB)value).close();
    }
  }
}
