/*
 * Stores watchlist tokens in the Room-managed SQLite table `watchlist`, one row per mintAddress.
 * The upsert, delete and snapshot-update writes each run through performSuspending on a writable
 * connection inside a transaction, while isWatchlisted uses a read-only connection.
 * observeWatchlist returns a Flow that Room re-queries whenever the watchlist table changes, so
 * each write here pushes a fresh newest-first list to collectors.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
public class WatchlistDao_Impl(
  private val __db: RoomDatabase,
) : WatchlistDao {
  /**
   * Binds a WatchlistEntity to the nine placeholders in column order. OR REPLACE means inserting
   * an existing mintAddress replaces the whole row, including addedAt, instead of failing on the
   * primary key.
   */
  private val __insertAdapterOfWatchlistEntity: EntityInsertAdapter<WatchlistEntity> = object :
      EntityInsertAdapter<WatchlistEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `watchlist` (`mintAddress`,`symbol`,`name`,`logoUrl`,`priceUsd`,`priceChange24hPct`,`liquidityUsd`,`riskLevel`,`addedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Placeholder indices are 1-based and must match the column list in createQuery. Nullable
    // fields use bindNull, so SQL NULL is stored rather than zero or an empty string.
    protected override fun bind(statement: SQLiteStatement, entity: WatchlistEntity) {
      statement.bindText(1, entity.mintAddress)
      statement.bindText(2, entity.symbol)
      statement.bindText(3, entity.name)
      val _tmpLogoUrl: String? = entity.logoUrl
      if (_tmpLogoUrl == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpLogoUrl)
      }
      val _tmpPriceUsd: Double? = entity.priceUsd
      if (_tmpPriceUsd == null) {
        statement.bindNull(5)
      } else {
        statement.bindDouble(5, _tmpPriceUsd)
      }
      val _tmpPriceChange24hPct: Double? = entity.priceChange24hPct
      if (_tmpPriceChange24hPct == null) {
        statement.bindNull(6)
      } else {
        statement.bindDouble(6, _tmpPriceChange24hPct)
      }
      val _tmpLiquidityUsd: Double? = entity.liquidityUsd
      if (_tmpLiquidityUsd == null) {
        statement.bindNull(7)
      } else {
        statement.bindDouble(7, _tmpLiquidityUsd)
      }
      statement.bindText(8, entity.riskLevel)
      statement.bindLong(9, entity.addedAt)
    }
  }

  /**
   * Saving an item whose mintAddress is already stored overwrites that row. For example, re-adding
   * it with the default addedAt gives it a new timestamp, which moves it to the top of
   * observeWatchlist's order.
   */
  public override suspend fun upsertWatchlistItem(item: WatchlistEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatchlistEntity.insert(_connection, item)
  }

  public override fun observeWatchlist(): Flow<List<WatchlistEntity>> {
    val _sql: String = "SELECT * FROM watchlist ORDER BY addedAt DESC"
    // false runs the query outside a transaction. The table array tells Room which table's
    // invalidations re-run this block and emit a new list.
    return createFlow(__db, false, arrayOf("watchlist")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the order in which SELECT * returns them does not
        // matter. A missing column throws.
        val _columnIndexOfMintAddress: Int = getColumnIndexOrThrow(_stmt, "mintAddress")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
        val _columnIndexOfPriceUsd: Int = getColumnIndexOrThrow(_stmt, "priceUsd")
        val _columnIndexOfPriceChange24hPct: Int = getColumnIndexOrThrow(_stmt, "priceChange24hPct")
        val _columnIndexOfLiquidityUsd: Int = getColumnIndexOrThrow(_stmt, "liquidityUsd")
        val _columnIndexOfRiskLevel: Int = getColumnIndexOrThrow(_stmt, "riskLevel")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<WatchlistEntity> = mutableListOf()
        // Each step advances one row. An empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: WatchlistEntity
          val _tmpMintAddress: String
          _tmpMintAddress = _stmt.getText(_columnIndexOfMintAddress)
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLogoUrl: String?
          if (_stmt.isNull(_columnIndexOfLogoUrl)) {
            _tmpLogoUrl = null
          } else {
            _tmpLogoUrl = _stmt.getText(_columnIndexOfLogoUrl)
          }
          val _tmpPriceUsd: Double?
          if (_stmt.isNull(_columnIndexOfPriceUsd)) {
            _tmpPriceUsd = null
          } else {
            _tmpPriceUsd = _stmt.getDouble(_columnIndexOfPriceUsd)
          }
          val _tmpPriceChange24hPct: Double?
          if (_stmt.isNull(_columnIndexOfPriceChange24hPct)) {
            _tmpPriceChange24hPct = null
          } else {
            _tmpPriceChange24hPct = _stmt.getDouble(_columnIndexOfPriceChange24hPct)
          }
          val _tmpLiquidityUsd: Double?
          if (_stmt.isNull(_columnIndexOfLiquidityUsd)) {
            _tmpLiquidityUsd = null
          } else {
            _tmpLiquidityUsd = _stmt.getDouble(_columnIndexOfLiquidityUsd)
          }
          val _tmpRiskLevel: String
          _tmpRiskLevel = _stmt.getText(_columnIndexOfRiskLevel)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = WatchlistEntity(_tmpMintAddress,_tmpSymbol,_tmpName,_tmpLogoUrl,_tmpPriceUsd,_tmpPriceChange24hPct,_tmpLiquidityUsd,_tmpRiskLevel,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even if reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun isWatchlisted(mintAddress: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM watchlist WHERE mintAddress = ?)"
    // true requests a read-only connection, and false skips the transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mintAddress)
        val _result: Boolean
        // EXISTS always yields exactly one row holding 0 or 1, so the else branch only guards
        // against an empty result.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting a mintAddress that is not stored changes no rows and raises no error.
   */
  public override suspend fun removeWatchlistItem(mintAddress: String): Unit {
    val _sql: String = "DELETE FROM watchlist WHERE mintAddress = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mintAddress)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Refreshes only the market fields, so symbol, name, logoUrl and addedAt keep their stored
   * values. A null argument writes NULL over any previous value, and an unknown mintAddress
   * updates no row.
   */
  public override suspend fun updateWatchlistSnapshot(
    mintAddress: String,
    priceUsd: Double?,
    change24h: Double?,
    liquidityUsd: Double?,
    riskLevel: String,
  ): Unit {
    val _sql: String = "UPDATE watchlist SET priceUsd = ?, priceChange24hPct = ?, liquidityUsd = ?, riskLevel = ? WHERE mintAddress = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices follow the SET order from 1 to 4, with the WHERE key last at 5.
        var _argIndex: Int = 1
        if (priceUsd == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, priceUsd)
        }
        _argIndex = 2
        if (change24h == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, change24h)
        }
        _argIndex = 3
        if (liquidityUsd == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, liquidityUsd)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, riskLevel)
        _argIndex = 5
        _stmt.bindText(_argIndex, mintAddress)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column here is a String, Double or Long that binds
     * directly, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
