package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RecentScanDao_Impl(
  __db: RoomDatabase,
) : RecentScanDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecentScanEntity: EntityInsertAdapter<RecentScanEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRecentScanEntity = object : EntityInsertAdapter<RecentScanEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recent_scans` (`mintAddress`,`symbol`,`name`,`logoUrl`,`priceUsd`,`priceChange24hPct`,`liquidityUsd`,`volume24hUsd`,`fdvUsd`,`marketCapUsd`,`poolName`,`dexName`,`mintAuthorityStatus`,`freezeAuthorityStatus`,`topHolderPct`,`top10HoldersPct`,`riskLevel`,`riskScore`,`riskExplanation`,`scannedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecentScanEntity) {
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
        val _tmpVolume24hUsd: Double? = entity.volume24hUsd
        if (_tmpVolume24hUsd == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpVolume24hUsd)
        }
        val _tmpFdvUsd: Double? = entity.fdvUsd
        if (_tmpFdvUsd == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpFdvUsd)
        }
        val _tmpMarketCapUsd: Double? = entity.marketCapUsd
        if (_tmpMarketCapUsd == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpMarketCapUsd)
        }
        val _tmpPoolName: String? = entity.poolName
        if (_tmpPoolName == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpPoolName)
        }
        val _tmpDexName: String? = entity.dexName
        if (_tmpDexName == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpDexName)
        }
        statement.bindText(13, entity.mintAuthorityStatus)
        statement.bindText(14, entity.freezeAuthorityStatus)
        val _tmpTopHolderPct: Double? = entity.topHolderPct
        if (_tmpTopHolderPct == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpTopHolderPct)
        }
        val _tmpTop10HoldersPct: Double? = entity.top10HoldersPct
        if (_tmpTop10HoldersPct == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpTop10HoldersPct)
        }
        statement.bindText(17, entity.riskLevel)
        statement.bindLong(18, entity.riskScore.toLong())
        statement.bindText(19, entity.riskExplanation)
        statement.bindLong(20, entity.scannedAt)
      }
    }
  }

  public override suspend fun upsertScan(scan: RecentScanEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecentScanEntity.insert(_connection, scan)
  }

  public override fun observeRecentScans(): Flow<List<RecentScanEntity>> {
    val _sql: String = "SELECT * FROM recent_scans ORDER BY scannedAt DESC LIMIT 25"
    return createFlow(__db, false, arrayOf("recent_scans")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMintAddress: Int = getColumnIndexOrThrow(_stmt, "mintAddress")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
        val _columnIndexOfPriceUsd: Int = getColumnIndexOrThrow(_stmt, "priceUsd")
        val _columnIndexOfPriceChange24hPct: Int = getColumnIndexOrThrow(_stmt, "priceChange24hPct")
        val _columnIndexOfLiquidityUsd: Int = getColumnIndexOrThrow(_stmt, "liquidityUsd")
        val _columnIndexOfVolume24hUsd: Int = getColumnIndexOrThrow(_stmt, "volume24hUsd")
        val _columnIndexOfFdvUsd: Int = getColumnIndexOrThrow(_stmt, "fdvUsd")
        val _columnIndexOfMarketCapUsd: Int = getColumnIndexOrThrow(_stmt, "marketCapUsd")
        val _columnIndexOfPoolName: Int = getColumnIndexOrThrow(_stmt, "poolName")
        val _columnIndexOfDexName: Int = getColumnIndexOrThrow(_stmt, "dexName")
        val _columnIndexOfMintAuthorityStatus: Int = getColumnIndexOrThrow(_stmt, "mintAuthorityStatus")
        val _columnIndexOfFreezeAuthorityStatus: Int = getColumnIndexOrThrow(_stmt, "freezeAuthorityStatus")
        val _columnIndexOfTopHolderPct: Int = getColumnIndexOrThrow(_stmt, "topHolderPct")
        val _columnIndexOfTop10HoldersPct: Int = getColumnIndexOrThrow(_stmt, "top10HoldersPct")
        val _columnIndexOfRiskLevel: Int = getColumnIndexOrThrow(_stmt, "riskLevel")
        val _columnIndexOfRiskScore: Int = getColumnIndexOrThrow(_stmt, "riskScore")
        val _columnIndexOfRiskExplanation: Int = getColumnIndexOrThrow(_stmt, "riskExplanation")
        val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
        val _result: MutableList<RecentScanEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecentScanEntity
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
          val _tmpVolume24hUsd: Double?
          if (_stmt.isNull(_columnIndexOfVolume24hUsd)) {
            _tmpVolume24hUsd = null
          } else {
            _tmpVolume24hUsd = _stmt.getDouble(_columnIndexOfVolume24hUsd)
          }
          val _tmpFdvUsd: Double?
          if (_stmt.isNull(_columnIndexOfFdvUsd)) {
            _tmpFdvUsd = null
          } else {
            _tmpFdvUsd = _stmt.getDouble(_columnIndexOfFdvUsd)
          }
          val _tmpMarketCapUsd: Double?
          if (_stmt.isNull(_columnIndexOfMarketCapUsd)) {
            _tmpMarketCapUsd = null
          } else {
            _tmpMarketCapUsd = _stmt.getDouble(_columnIndexOfMarketCapUsd)
          }
          val _tmpPoolName: String?
          if (_stmt.isNull(_columnIndexOfPoolName)) {
            _tmpPoolName = null
          } else {
            _tmpPoolName = _stmt.getText(_columnIndexOfPoolName)
          }
          val _tmpDexName: String?
          if (_stmt.isNull(_columnIndexOfDexName)) {
            _tmpDexName = null
          } else {
            _tmpDexName = _stmt.getText(_columnIndexOfDexName)
          }
          val _tmpMintAuthorityStatus: String
          _tmpMintAuthorityStatus = _stmt.getText(_columnIndexOfMintAuthorityStatus)
          val _tmpFreezeAuthorityStatus: String
          _tmpFreezeAuthorityStatus = _stmt.getText(_columnIndexOfFreezeAuthorityStatus)
          val _tmpTopHolderPct: Double?
          if (_stmt.isNull(_columnIndexOfTopHolderPct)) {
            _tmpTopHolderPct = null
          } else {
            _tmpTopHolderPct = _stmt.getDouble(_columnIndexOfTopHolderPct)
          }
          val _tmpTop10HoldersPct: Double?
          if (_stmt.isNull(_columnIndexOfTop10HoldersPct)) {
            _tmpTop10HoldersPct = null
          } else {
            _tmpTop10HoldersPct = _stmt.getDouble(_columnIndexOfTop10HoldersPct)
          }
          val _tmpRiskLevel: String
          _tmpRiskLevel = _stmt.getText(_columnIndexOfRiskLevel)
          val _tmpRiskScore: Int
          _tmpRiskScore = _stmt.getLong(_columnIndexOfRiskScore).toInt()
          val _tmpRiskExplanation: String
          _tmpRiskExplanation = _stmt.getText(_columnIndexOfRiskExplanation)
          val _tmpScannedAt: Long
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt)
          _item = RecentScanEntity(_tmpMintAddress,_tmpSymbol,_tmpName,_tmpLogoUrl,_tmpPriceUsd,_tmpPriceChange24hPct,_tmpLiquidityUsd,_tmpVolume24hUsd,_tmpFdvUsd,_tmpMarketCapUsd,_tmpPoolName,_tmpDexName,_tmpMintAuthorityStatus,_tmpFreezeAuthorityStatus,_tmpTopHolderPct,_tmpTop10HoldersPct,_tmpRiskLevel,_tmpRiskScore,_tmpRiskExplanation,_tmpScannedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteScan(mintAddress: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recent_scans WHERE mintAddress = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, mintAddress)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearAllScans(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recent_scans"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
