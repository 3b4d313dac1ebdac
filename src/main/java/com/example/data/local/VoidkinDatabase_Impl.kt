/*
 * Implements the Room database for three tables: recent token scans, a watchlist and payment
 * records. When Room opens a connection it uses the delegate from createOpenDelegate:
 * createAllTables runs on a fresh file, onValidateSchema checks an existing file's tables against
 * the expected layout, and onOpen starts change tracking. Each DAO is built on first use and
 * shares this database instance. The same three table names appear in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so any table
 * change has to be made in all of them.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
public class VoidkinDatabase_Impl : VoidkinDatabase() {
  /**
   * Each DAO is created on the first call to its accessor and then reused. Kotlin's default
   * synchronized lazy mode stops two threads that call at the same moment from building two
   * instances.
   */
  private val _recentScanDao: Lazy<RecentScanDao> = lazy {
    RecentScanDao_Impl(this)
  }

  private val _watchlistDao: Lazy<WatchlistDao> = lazy {
    WatchlistDao_Impl(this)
  }

  private val _paymentRecordDao: Lazy<PaymentRecordDao> = lazy {
    PaymentRecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash literal is also written into room_master_table by createAllTables. Room
    // compares the stored value with it when opening an existing file, so the two literals must
    // stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "3c1128bd79803f6e8931811e01e8c71e", "4165a53354db265cd472b79ebd6ed803") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // mintAddress is the sole primary key, so a token has at most one scan row. The market
        // figures are nullable REAL columns, so a missing figure is stored as NULL rather than as
        // zero.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recent_scans` (`mintAddress` TEXT NOT NULL, `symbol` TEXT NOT NULL, `name` TEXT NOT NULL, `logoUrl` TEXT, `priceUsd` REAL, `priceChange24hPct` REAL, `liquidityUsd` REAL, `volume24hUsd` REAL, `fdvUsd` REAL, `marketCapUsd` REAL, `poolName` TEXT, `dexName` TEXT, `mintAuthorityStatus` TEXT NOT NULL, `freezeAuthorityStatus` TEXT NOT NULL, `topHolderPct` REAL, `top10HoldersPct` REAL, `riskLevel` TEXT NOT NULL, `riskScore` INTEGER NOT NULL, `riskExplanation` TEXT NOT NULL, `scannedAt` INTEGER NOT NULL, PRIMARY KEY(`mintAddress`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watchlist` (`mintAddress` TEXT NOT NULL, `symbol` TEXT NOT NULL, `name` TEXT NOT NULL, `logoUrl` TEXT, `priceUsd` REAL, `priceChange24hPct` REAL, `liquidityUsd` REAL, `riskLevel` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`mintAddress`))")
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted payment row for a new one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `payment_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `direction` TEXT NOT NULL, `amountDisplay` REAL NOT NULL, `currency` TEXT NOT NULL, `usdcSettlementAmount` REAL NOT NULL, `payTokenSymbol` TEXT NOT NULL, `recipientAddress` TEXT NOT NULL, `merchantLabel` TEXT, `memo` TEXT, `solanaPayUri` TEXT NOT NULL, `status` TEXT NOT NULL, `txSignature` TEXT, `timestamp` INTEGER NOT NULL)")
        // Room's bookkeeping table holds the schema identity in one row with a fixed id. INSERT OR
        // REPLACE lets this step rerun without a primary-key conflict.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c1128bd79803f6e8931811e01e8c71e')")
      }

      // Drops only the three entity tables and leaves room_master_table in place. Its row is
      // refreshed by the INSERT OR REPLACE in createAllTables rather than by a fresh insert.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recent_scans`")
        connection.execSQL("DROP TABLE IF EXISTS `watchlist`")
        connection.execSQL("DROP TABLE IF EXISTS `payment_records`")
      }

      // No rows are seeded when the database file is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the invalidation tracker on this connection. Observing queries, such as the
        // Flow returned by WatchlistDao.observeWatchlist, depend on it to re-run after writes to
        // their tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // None of these tables is an FTS table, as the empty shadow-table map in
        // createInvalidationTracker shows.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn (recent_scans, watchlist, then payment_records), this builds the
      // expected TableInfo, reads the live one and compares them with equals. It returns at the
      // first mismatch, so later tables are not checked after a failure. Column order in the maps
      // does not need to match the CREATE statements, but every name, type, nullability and key
      // position does.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecentScans: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are the column name, the declared type, NOT NULL, the position in the
        // primary key, and the default value. Here NOT NULL is true and the key position is 1, so
        // mintAddress is the first and only key column, while 0 on the other columns means they
        // are not part of the key.
        _columnsRecentScans.put("mintAddress", TableInfo.Column("mintAddress", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("symbol", TableInfo.Column("symbol", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("priceUsd", TableInfo.Column("priceUsd", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("priceChange24hPct", TableInfo.Column("priceChange24hPct", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("liquidityUsd", TableInfo.Column("liquidityUsd", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("volume24hUsd", TableInfo.Column("volume24hUsd", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("fdvUsd", TableInfo.Column("fdvUsd", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("marketCapUsd", TableInfo.Column("marketCapUsd", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("poolName", TableInfo.Column("poolName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("dexName", TableInfo.Column("dexName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("mintAuthorityStatus", TableInfo.Column("mintAuthorityStatus",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("freezeAuthorityStatus", TableInfo.Column("freezeAuthorityStatus",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("topHolderPct", TableInfo.Column("topHolderPct", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("top10HoldersPct", TableInfo.Column("top10HoldersPct", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("riskLevel", TableInfo.Column("riskLevel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("riskScore", TableInfo.Column("riskScore", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("riskExplanation", TableInfo.Column("riskExplanation", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentScans.put("scannedAt", TableInfo.Column("scannedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign-key and index sets mean the live table must also have none. Adding an
        // index in SQL without listing it here would make validation fail.
        val _foreignKeysRecentScans: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesRecentScans: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoRecentScans: TableInfo = TableInfo("recent_scans", _columnsRecentScans,
            _foreignKeysRecentScans, _indicesRecentScans)
        // Reads the live table's columns, foreign keys and indices from this connection so they
        // can be compared with the expected layout.
        val _existingRecentScans: TableInfo = read(connection, "recent_scans")
        // A false result reports the table and its entity class, with the expected and found
        // schemas printed one after the other so the difference can be read off directly.
        if (!_infoRecentScans.equals(_existingRecentScans)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recent_scans(com.example.data.local.RecentScanEntity).
              | Expected:
              |""".trimMargin() + _infoRecentScans + """
              |
              | Found:
              |""".trimMargin() + _existingRecentScans)
        }
        // The watchlist layout repeats the identity, price, liquidity and risk columns of
        // recent_scans and adds addedAt. The two tables are validated separately, so a change to a
        // shared column must be made in both.
        val _columnsWatchlist: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWatchlist.put("mintAddress", TableInfo.Column("mintAddress", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("symbol", TableInfo.Column("symbol", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("logoUrl", TableInfo.Column("logoUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("priceUsd", TableInfo.Column("priceUsd", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("priceChange24hPct", TableInfo.Column("priceChange24hPct", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("liquidityUsd", TableInfo.Column("liquidityUsd", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("riskLevel", TableInfo.Column("riskLevel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchlist: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesWatchlist: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoWatchlist: TableInfo = TableInfo("watchlist", _columnsWatchlist,
            _foreignKeysWatchlist, _indicesWatchlist)
        val _existingWatchlist: TableInfo = read(connection, "watchlist")
        if (!_infoWatchlist.equals(_existingWatchlist)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |watchlist(com.example.data.local.WatchlistEntity).
              | Expected:
              |""".trimMargin() + _infoWatchlist + """
              |
              | Found:
              |""".trimMargin() + _existingWatchlist)
        }
        // The id column is the single key column (position 1). Nullability is checked like any
        // other column, so id must remain INTEGER NOT NULL in the live table.
        val _columnsPaymentRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPaymentRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("amountDisplay", TableInfo.Column("amountDisplay", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("usdcSettlementAmount", TableInfo.Column("usdcSettlementAmount",
            "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("payTokenSymbol", TableInfo.Column("payTokenSymbol", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("recipientAddress", TableInfo.Column("recipientAddress", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("merchantLabel", TableInfo.Column("merchantLabel", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("memo", TableInfo.Column("memo", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("solanaPayUri", TableInfo.Column("solanaPayUri", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("txSignature", TableInfo.Column("txSignature", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRecords.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPaymentRecords: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesPaymentRecords: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoPaymentRecords: TableInfo = TableInfo("payment_records", _columnsPaymentRecords,
            _foreignKeysPaymentRecords, _indicesPaymentRecords)
        val _existingPaymentRecords: TableInfo = read(connection, "payment_records")
        if (!_infoPaymentRecords.equals(_existingPaymentRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |payment_records(com.example.data.local.PaymentRecordEntity).
              | Expected:
              |""".trimMargin() + _infoPaymentRecords + """
              |
              | Found:
              |""".trimMargin() + _existingPaymentRecords)
        }
        // All three tables matched, so the open can continue with no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Empty shadow-table and view maps mean that only the three named base tables are tracked. A
   * write to any of them invalidates the queries that read that table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap()
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recent_scans", "watchlist",
        "payment_records")
  }

  /**
   * The false flag matches the empty foreign-key sets validated above. Only the three entity
   * tables are cleared, never room_master_table.
   */
  public override fun clearAllTables() {
    super.performClear(false, "recent_scans", "watchlist", "payment_records")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing. The map
   * is keyed by the interface, so each DAO has exactly one entry.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _typeConvertersMap.put(RecentScanDao::class, RecentScanDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WatchlistDao::class, WatchlistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PaymentRecordDao::class, PaymentRecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so the database needs no auto-migration spec classes.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no auto-migrations, so only manually added migrations or destructive recreation can
   * handle a change to the schema version.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  /**
   * Each call returns the same instance, built on the first call by the lazy property.
   */
  public override fun recentScanDao(): RecentScanDao = _recentScanDao.value

  public override fun watchlistDao(): WatchlistDao = _watchlistDao.value

  public override fun paymentRecordDao(): PaymentRecordDao = _paymentRecordDao.value
}
