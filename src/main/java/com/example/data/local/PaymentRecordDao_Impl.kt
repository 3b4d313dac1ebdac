/*
 * Implements the payment record DAO against a Room database by binding statements and mapping rows
 * directly. All inserts go through one insert adapter built at construction, whose SQL and bind
 * order must stay in step with the entity's column list. The writes run through performSuspending.
 * observePayments wraps its query in createFlow, which watches the payment_records table, so each
 * committed insert, status update or delete re-runs the query and emits a fresh list. Each
 * statement is closed after use.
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

@Suppress("UNCHECKED_CAST")
public class PaymentRecordDao_Impl(
  __db: RoomDatabase,
) : PaymentRecordDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert; it holds the INSERT OR REPLACE SQL and the
   * binding for each column.
   */
  private val __insertAdapterOfPaymentRecordEntity: EntityInsertAdapter<PaymentRecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPaymentRecordEntity = object : EntityInsertAdapter<PaymentRecordEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id. An entity with the
      // default id 0 gets a fresh id, while one with id 7 replaces the existing row 7.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `payment_records` (`id`,`direction`,`amountDisplay`,`currency`,`usdcSettlementAmount`,`payTokenSymbol`,`recipientAddress`,`merchantLabel`,`memo`,`solanaPayUri`,`status`,`txSignature`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 13 follow the column order in createQuery, and reordering either side
      // writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PaymentRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.direction)
        statement.bindDouble(3, entity.amountDisplay)
        statement.bindText(4, entity.currency)
        statement.bindDouble(5, entity.usdcSettlementAmount)
        statement.bindText(6, entity.payTokenSymbol)
        statement.bindText(7, entity.recipientAddress)
        // Nullable fields bind SQL NULL explicitly rather than text, so a missing merchant label
        // reads back as null; memo and txSignature follow the same pattern.
        val _tmpMerchantLabel: String? = entity.merchantLabel
        if (_tmpMerchantLabel == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpMerchantLabel)
        }
        val _tmpMemo: String? = entity.memo
        if (_tmpMemo == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpMemo)
        }
        statement.bindText(10, entity.solanaPayUri)
        statement.bindText(11, entity.status)
        val _tmpTxSignature: String? = entity.txSignature
        if (_tmpTxSignature == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpTxSignature)
        }
        statement.bindLong(13, entity.timestamp)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and returns the row id of the inserted row,
   * which for an id of 0 is the newly assigned one.
   */
  public override suspend fun insertPayment(record: PaymentRecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPaymentRecordEntity.insertAndReturnId(_connection,
        record)
    _result
  }

  public override fun observePayments(): Flow<List<PaymentRecordEntity>> {
    val _sql: String = "SELECT * FROM payment_records ORDER BY timestamp DESC LIMIT 50"
    // Passing payment_records as the watched table makes the flow re-query whenever that table
    // changes, and false means the query is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("payment_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are resolved once per query, before stepping through rows, and a missing
        // column throws instead of reading a wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfAmountDisplay: Int = getColumnIndexOrThrow(_stmt, "amountDisplay")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfUsdcSettlementAmount: Int = getColumnIndexOrThrow(_stmt,
            "usdcSettlementAmount")
        val _columnIndexOfPayTokenSymbol: Int = getColumnIndexOrThrow(_stmt, "payTokenSymbol")
        val _columnIndexOfRecipientAddress: Int = getColumnIndexOrThrow(_stmt, "recipientAddress")
        val _columnIndexOfMerchantLabel: Int = getColumnIndexOrThrow(_stmt, "merchantLabel")
        val _columnIndexOfMemo: Int = getColumnIndexOrThrow(_stmt, "memo")
        val _columnIndexOfSolanaPayUri: Int = getColumnIndexOrThrow(_stmt, "solanaPayUri")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTxSignature: Int = getColumnIndexOrThrow(_stmt, "txSignature")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<PaymentRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpAmountDisplay: Double
          _tmpAmountDisplay = _stmt.getDouble(_columnIndexOfAmountDisplay)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpUsdcSettlementAmount: Double
          _tmpUsdcSettlementAmount = _stmt.getDouble(_columnIndexOfUsdcSettlementAmount)
          val _tmpPayTokenSymbol: String
          _tmpPayTokenSymbol = _stmt.getText(_columnIndexOfPayTokenSymbol)
          val _tmpRecipientAddress: String
          _tmpRecipientAddress = _stmt.getText(_columnIndexOfRecipientAddress)
          // Nullable columns are checked with isNull first, so a NULL maps to null rather than
          // being read as text.
          val _tmpMerchantLabel: String?
          if (_stmt.isNull(_columnIndexOfMerchantLabel)) {
            _tmpMerchantLabel = null
          } else {
            _tmpMerchantLabel = _stmt.getText(_columnIndexOfMerchantLabel)
          }
          val _tmpMemo: String?
          if (_stmt.isNull(_columnIndexOfMemo)) {
            _tmpMemo = null
          } else {
            _tmpMemo = _stmt.getText(_columnIndexOfMemo)
          }
          val _tmpSolanaPayUri: String
          _tmpSolanaPayUri = _stmt.getText(_columnIndexOfSolanaPayUri)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTxSignature: String?
          if (_stmt.isNull(_columnIndexOfTxSignature)) {
            _tmpTxSignature = null
          } else {
            _tmpTxSignature = _stmt.getText(_columnIndexOfTxSignature)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Arguments are positional, so their order must match the entity constructor's parameter
          // order.
          _item =
              PaymentRecordEntity(_tmpId,_tmpDirection,_tmpAmountDisplay,_tmpCurrency,_tmpUsdcSettlementAmount,_tmpPayTokenSymbol,_tmpRecipientAddress,_tmpMerchantLabel,_tmpMemo,_tmpSolanaPayUri,_tmpStatus,_tmpTxSignature,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally closes the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(id: Long, status: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE payment_records SET status = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // A single step executes the update. No affected-row count is read, so an unknown id changes
      // nothing and raises no error.
      _stmt.step()
    }
  }

  public override suspend fun deletePayment(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM payment_records WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // As with updateStatus, deleting an id that has no row completes silently.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every column binds as a Long, Double or String, so no type converters are
     * involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
