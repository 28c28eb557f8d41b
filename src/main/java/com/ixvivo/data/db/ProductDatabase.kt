/*
 * Keeps a vending-style product store in one SQLite file with three tables: products keyed by slot
 * number, a sales log, and an error log. Product rows are written in bulk by saveProducts (update
 * or insert) and rebuildInventoryData (delete all, then insert), and changed per slot by the
 * inventory, out-of-order, out-of-stock and decrement methods. Most product methods first call
 * columnExists to pick either slot or mdb_code as the lookup column, so they also run against a
 * products table that still has mdb_code. Sales rows are inserted once per vend, and later updates
 * target the newest row for that slot. Many public methods open the helper's database themselves
 * and close it in a finally block.
 */
package com.ixvivo.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.ixvivo.data.model.InventoryRecord
import com.ixvivo.domain.model.Product
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Hilt provides one shared instance built on the application context; SQLiteOpenHelper calls
 * onCreate for a missing file and onUpgrade when the stored version is below DATABASE_VERSION.
 */
@Singleton
class ProductDatabase @Inject constructor(
    @ApplicationContext context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    
    /**
     * SQL table and column names are shared by the schema builders and by every query; the sales
     * and error-log names reuse the same strings as some product columns (id, timestamp, slot,
     * price, source), which works because each table is addressed separately.
     */
    companion object {
        private const val TAG = "ProductDatabase"
        private const val DATABASE_NAME = "product_store.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so a
         * schema change needs both a new oldVersion-gated step in onUpgrade and the matching
         * change in onCreate or the create helpers.
         */
        private const val DATABASE_VERSION = 6
        
        // Table names
        private const val TABLE_PRODUCTS = "products"
        private const val TABLE_SALES = "sales"
        private const val TABLE_ERROR_LOGS = "error_logs"
        
        // Column definitions
        private const val COLUMN_ID = "id"
        private const val COLUMN_NAME = "name"
        private const val COLUMN_PRICE = "price"
        private const val COLUMN_DESCRIPTION = "description"
        private const val COLUMN_IMAGE_URL = "image_url"
        private const val COLUMN_SLOT = "slot"
        private const val COLUMN_CURRENT_QTY = "current_qty"
        private const val COLUMN_MAX_QTY = "max_qty"
        private const val COLUMN_SLOT_STATUS = "slot_status"
        private const val COLUMN_OUT_OF_ORDER = "out_of_order"
        private const val COLUMN_TIMESTAMP = "timestamp"
        private const val COLUMN_LAST_UPDATED = "last_updated"
        /**
         * onCreate never creates this column; it exists only in a products table that has not been
         * through the version 2 step, and the slot-lookup methods fall back to it when
         * columnExists finds no slot column.
         */
        private const val COLUMN_MDB_CODE = "mdb_code"
        
        // Sales table columns
        private const val COLUMN_SALE_ID = "id"
        private const val COLUMN_SALE_TIMESTAMP = "timestamp"
        private const val COLUMN_SALE_SLOT = "slot"
        private const val COLUMN_SALE_PRODUCT_ID = "product_id"
        private const val COLUMN_SALE_PRODUCT_NAME = "product_name"
        private const val COLUMN_SALE_PRICE = "price"
        private const val COLUMN_SALE_SOURCE = "source"
        private const val COLUMN_SALE_STATUS = "status"
        private const val COLUMN_SALE_ERROR = "error"
        /**
         * Holds 0 or 1; insert paths write 0, and markLatestSaleSyncForSlot sets it together with
         * acked_at and ack_response.
         */
        private const val COLUMN_SALE_SENT = "sent_to_server"
        private const val COLUMN_SALE_ACKED_AT = "acked_at"
        private const val COLUMN_SALE_ACK_RESPONSE = "ack_response"

        // Error log columns
        private const val COLUMN_ERROR_ID = "id"
        private const val COLUMN_ERROR_TIMESTAMP = "timestamp"
        private const val COLUMN_ERROR_CODE = "code"
        private const val COLUMN_ERROR_MESSAGE = "message"
        private const val COLUMN_ERROR_SOURCE = "source"
        /**
         * Error rows get 0 here on insert; this class never updates it, and the two ack columns
         * stay NULL.
         */
        private const val COLUMN_ERROR_SENT = "sent_to_server"
        private const val COLUMN_ERROR_ACKED_AT = "acked_at"
        private const val COLUMN_ERROR_ACK_RESPONSE = "ack_response"
    }
    
    /**
     * Builds the full version 6 schema in one go, so a fresh install never runs onUpgrade. The
     * UNIQUE constraint on slot allows at most one product row per slot, which makes a second
     * insert for the same slot fail (SQLiteDatabase.insert then returns -1). Price is kept as
     * TEXT, so values such as "$1.50" and "0.00" are stored as given.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createProductsTable = """
            CREATE TABLE $TABLE_PRODUCTS (
                $COLUMN_ID INTEGER PRIMARY KEY,
                $COLUMN_NAME TEXT NOT NULL,
                $COLUMN_PRICE TEXT NOT NULL,
                $COLUMN_DESCRIPTION TEXT,
                $COLUMN_IMAGE_URL TEXT,
                $COLUMN_SLOT INTEGER UNIQUE,
                $COLUMN_CURRENT_QTY INTEGER DEFAULT 0,
                $COLUMN_MAX_QTY INTEGER DEFAULT 0,
                $COLUMN_SLOT_STATUS INTEGER DEFAULT 1,
                $COLUMN_OUT_OF_ORDER INTEGER DEFAULT 0,
                $COLUMN_TIMESTAMP TEXT,
                $COLUMN_LAST_UPDATED INTEGER
            )
        """.trimIndent()
        
        // The products statement has no IF NOT EXISTS and is only reached when the table is
        // absent, while the two helper statements tolerate existing tables, which lets onUpgrade
        // reuse this method after dropping only products.
        db.execSQL(createProductsTable)
        db.execSQL(createSalesTableSql())
        db.execSQL(createErrorTableSql())
        Log.d(TAG, "Database created")
    }
    
    /**
     * Steps are cumulative: each block runs when the stored version is below its target, in
     * ascending order. For example, oldVersion 4 skips the first three blocks, adds out_of_order,
     * adds the three sales sync columns and creates error_logs; oldVersion 1 runs all five blocks
     * unless the first one rebuilds the schema and returns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "Upgrading database from version $oldVersion to $newVersion")
        
        // Any exception from a step lands in the catch below, which rebuilds products instead of
        // letting the upgrade fail.
        try {
            // First upgrade - add new columns for inventory data
            if (oldVersion < 2) {
                // Check what column exists
                val cursor = db.rawQuery("PRAGMA table_info($TABLE_PRODUCTS)", null)
                var hasMdbCode = false
                var hasSlot = false
                
                if (cursor.moveToFirst()) {
                    do {
                        val nameIndex = cursor.getColumnIndex("name")
                        if (nameIndex >= 0) {
                            val columnName = cursor.getString(nameIndex)
                            if (columnName == "mdb_code") hasMdbCode = true
                            if (columnName == "slot") hasSlot = true
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
                
                // Layout with mdb_code and no slot: the column is renamed in place so existing
                // rows keep their values, and the inventory columns are added with the same
                // defaults onCreate uses.
                if (hasMdbCode && !hasSlot) {
                    Log.d(TAG, "Adding new columns for inventory data")
                    
                    // Rename mdb_code to slot
                    db.execSQL("ALTER TABLE $TABLE_PRODUCTS RENAME COLUMN $COLUMN_MDB_CODE TO $COLUMN_SLOT")
                    
                    // Add new inventory columns
                    db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COLUMN_CURRENT_QTY INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COLUMN_MAX_QTY INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COLUMN_SLOT_STATUS INTEGER DEFAULT 1")
                    db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COLUMN_TIMESTAMP TEXT")
                    
                } else if (!hasMdbCode && !hasSlot) {
                    // Table is in unexpected state - recreate
                    Log.w(TAG, "Unexpected schema - recreating table")
                    // Neither column was found, so the products table is dropped and onCreate
                    // rebuilds every table at version 6; the early return skips the later steps,
                    // which would otherwise try to add columns that now exist.
                    db.execSQL("DROP TABLE IF EXISTS $TABLE_PRODUCTS")
                    onCreate(db)
                    return
                }
                // If hasSlot is true, we're good - table already correct
            }
            
            // Second upgrade - add description column
            if (oldVersion < 3) {
                // The version 2 step does not add description, so every table older than 3 gets it
                // here, including one that already had slot.
                db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COLUMN_DESCRIPTION TEXT")
            }
            
            // Third upgrade - add sales table
            if (oldVersion < 4) {
                // Uses the version 6 layout, so a table made here already has the sync columns;
                // the existing-table check below relies on this.
                db.execSQL(createSalesTableSql())
            }

            // Fourth upgrade - add out_of_order column to products
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COLUMN_OUT_OF_ORDER INTEGER DEFAULT 0")
            }

            // Fifth upgrade - add sent_to_server flag on sales and error_logs table
            if (oldVersion < 6) {
                // A sales table made by the version 4 step above already has these columns.
                if (oldVersion >= 4) {
                    db.execSQL("ALTER TABLE $TABLE_SALES ADD COLUMN $COLUMN_SALE_SENT INTEGER DEFAULT 0")
                    db.execSQL("ALTER TABLE $TABLE_SALES ADD COLUMN $COLUMN_SALE_ACKED_AT INTEGER")
                    db.execSQL("ALTER TABLE $TABLE_SALES ADD COLUMN $COLUMN_SALE_ACK_RESPONSE TEXT")
                }
                // CREATE TABLE IF NOT EXISTS, so this runs harmlessly for every version below 6.
                db.execSQL(createErrorTableSql())
            }
        } catch (e: Exception) {
            // Only products is dropped; onCreate then recreates products and creates sales and
            // error_logs only if they are missing, so stored sales and error rows survive while
            // all product rows are lost until a later save or rebuild writes them again.
            Log.e(TAG, "Error migrating database", e)
            // If migration fails, recreate the table
            db.execSQL("DROP TABLE IF EXISTS $TABLE_PRODUCTS")
            onCreate(db)
        }
    }

    /**
     * Shared by onCreate, the version 4 step and the catch path of onUpgrade; IF NOT EXISTS keeps
     * a second call from failing. AUTOINCREMENT gives each sale a new id, timestamp is required,
     * and sent_to_server defaults to 0 so unsent rows need no explicit value.
     */
    private fun createSalesTableSql(): String {
        return """
            CREATE TABLE IF NOT EXISTS $TABLE_SALES (
                $COLUMN_SALE_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_SALE_TIMESTAMP INTEGER NOT NULL,
                $COLUMN_SALE_SLOT INTEGER,
                $COLUMN_SALE_PRODUCT_ID INTEGER,
                $COLUMN_SALE_PRODUCT_NAME TEXT,
                $COLUMN_SALE_PRICE TEXT,
                $COLUMN_SALE_SOURCE TEXT,
                $COLUMN_SALE_STATUS TEXT,
                $COLUMN_SALE_ERROR TEXT,
                $COLUMN_SALE_SENT INTEGER DEFAULT 0,
                $COLUMN_SALE_ACKED_AT INTEGER,
                $COLUMN_SALE_ACK_RESPONSE TEXT
            )
        """.trimIndent()
    }

    /**
     * Same pattern as the sales builder: IF NOT EXISTS lets both onCreate and the version 6 step
     * call it, and sent_to_server defaults to 0.
     */
    private fun createErrorTableSql(): String {
        return """
            CREATE TABLE IF NOT EXISTS $TABLE_ERROR_LOGS (
                $COLUMN_ERROR_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_ERROR_TIMESTAMP INTEGER NOT NULL,
                $COLUMN_ERROR_CODE TEXT,
                $COLUMN_ERROR_MESSAGE TEXT,
                $COLUMN_ERROR_SOURCE TEXT,
                $COLUMN_ERROR_SENT INTEGER DEFAULT 0,
                $COLUMN_ERROR_ACKED_AT INTEGER,
                $COLUMN_ERROR_ACK_RESPONSE TEXT
            )
        """.trimIndent()
    }
    
    /**
     * Upserts each Product, using product.id as the slot number. For each item it first updates by
     * slot; on no match it checks whether the table still uses mdb_code and retries the update on
     * that column; only then does it insert. For example, with slot 1 stored and products with ids
     * 1 and 2, the call ends with Updated: 1, Inserted: 1. out_of_order is never written, so an
     * update keeps the stored flag and an insert gets the default 0; slots missing from the list
     * are left untouched.
     */
    fun saveProducts(products: List<Product>) {
        val db = writableDatabase
        // Captured once, so every row written by one call gets the same last_updated, which is
        // what getLastUpdateTime later reports as the maximum.
        val currentTime = System.currentTimeMillis()
        
        Log.i(TAG, "Saving ${products.size} products to database")
        
        // All writes share one transaction: if anything throws inside the loop, the catch logs it
        // and endTransaction runs without setTransactionSuccessful, rolling back every row from
        // this call. The caller receives no exception.
        db.beginTransaction()
        try {
            var updatedCount = 0
            var insertedCount = 0
            
            for (product in products) {
                val values = ContentValues().apply {
                    put(COLUMN_NAME, product.name)
                    put(COLUMN_PRICE, product.price)
                    put(COLUMN_DESCRIPTION, product.description)
                    put(COLUMN_IMAGE_URL, product.imageUrl)
                    put(COLUMN_SLOT, product.id)
                    put(COLUMN_CURRENT_QTY, product.currentQty)
                    put(COLUMN_MAX_QTY, product.maxQty)
                    put(COLUMN_SLOT_STATUS, product.slotStatus)
                    put(COLUMN_LAST_UPDATED, currentTime)
                }
                
                // Try to update existing product first
                Log.d(TAG, "Attempting to save product - ID: ${product.id}, Name: ${product.name}")
                // The id is bound as text; because slot has INTEGER affinity, SQLite converts the
                // bound value, so "7" matches a stored 7. update returns the number of rows
                // changed, 0 when no row has that slot.
                val updated = db.update(TABLE_PRODUCTS, values, "$COLUMN_SLOT = ?", arrayOf(product.id.toString()))
                
                if (updated == 0) {
                    // Check which column exists before falling back to old schema
                    val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
                    Log.d(TAG, "No rows updated for product ${product.id}, using column $columnName")
                    
                    if (columnName != COLUMN_SLOT) {
                        // Try with old column name
                        val oldValues = ContentValues().apply {
                            put(COLUMN_NAME, product.name)
                            put(COLUMN_PRICE, product.price)
                            put(COLUMN_DESCRIPTION, product.description)
                            put(COLUMN_IMAGE_URL, product.imageUrl)
                            put(columnName, product.id)
                            put(COLUMN_CURRENT_QTY, product.currentQty)
                            put(COLUMN_MAX_QTY, product.maxQty)
                            put(COLUMN_SLOT_STATUS, product.slotStatus)
                            put(COLUMN_LAST_UPDATED, currentTime)
                        }
                        
                        // Same values, but keyed by the mdb_code column so the row is found and
                        // written in that table layout.
                        val oldUpdated = db.update(TABLE_PRODUCTS, oldValues, "$columnName = ?", arrayOf(product.id.toString()))
                        if (oldUpdated != 0) {
                            updatedCount++
                            Log.d(TAG, "Updated product with old column - ID: ${product.id}, Name: ${product.name}")
                            // A match through the older column means the insert below must not run
                            // for this product.
                            continue
                        }
                    }
                    
                    // Insert new product as last resort
                    val insertedId = db.insert(TABLE_PRODUCTS, null, values)
                    if (insertedId > 0) {
                        insertedCount++
                        Log.d(TAG, "Inserted new product - ID: ${product.id}, Name: ${product.name}")
                    } else {
                        Log.e(TAG, "Failed to insert product - ID: ${product.id}, Name: ${product.name}")
                    }
                } else {
                    updatedCount++
                    Log.d(TAG, "Updated product - ID: ${product.id}, Name: ${product.name}")
                }
            }
            
            // Marks the transaction for commit; the commit itself happens in endTransaction in the
            // finally block.
            db.setTransactionSuccessful()
            Log.i(TAG, "Database transaction successful - Updated: $updatedCount, Inserted: $insertedCount")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving products to database", e)
        } finally {
            db.endTransaction()
        }
        
        // Verify the save worked
        try {
            // Runs after endTransaction, so the count reflects what was committed, or the earlier
            // state if the loop threw and the transaction rolled back.
            val productCount = getProductCount()
            Log.i(TAG, "After save operation, database contains $productCount products")
        } catch (e: Exception) {
            Log.e(TAG, "Error getting product count after save", e)
        }
        
        db.close()
    }
    
    /**
     * Returns every product row ordered by slot, mapped into Product with defaults for columns the
     * table lacks: quantities 0, slot status 1, outOfOrder false. For example, a table without
     * out_of_order still loads, with outOfOrder false on every item. On an exception, the list
     * holds the rows read so far, which may be none.
     */
    fun getAllProducts(): List<Product> {
        val products = mutableListOf<Product>()
        val db = readableDatabase
        
        try {
            // Check which column exists for backward compatibility
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            // These probes let the same query serve tables from before the inventory and
            // out_of_order columns existed; a missing column becomes index -1 below.
            val hasInventoryColumns = columnExists(db, TABLE_PRODUCTS, COLUMN_CURRENT_QTY)
            val hasMaxQtyColumn = columnExists(db, TABLE_PRODUCTS, COLUMN_MAX_QTY)
            val hasSlotStatusColumn = columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT_STATUS)
            val hasOutOfOrderColumn = columnExists(db, TABLE_PRODUCTS, COLUMN_OUT_OF_ORDER)
            
            // SELECT * means the cursor has exactly the table's real columns, so each index is
            // looked up by name and checked for -1 rather than assumed.
            val cursor = db.rawQuery("SELECT * FROM $TABLE_PRODUCTS ORDER BY $columnName", null)
            
            cursor.use {
                if (it.moveToFirst()) {
                    // Product.id is filled from the slot column, the reverse of saveProducts,
                    // which writes product.id into slot, so ids round-trip as slot numbers.
                    val idIndex = it.getColumnIndex(if (columnName == COLUMN_SLOT) COLUMN_SLOT else COLUMN_MDB_CODE)
                    val nameIndex = it.getColumnIndex(COLUMN_NAME)
                    val priceIndex = it.getColumnIndex(COLUMN_PRICE)
                    val descriptionIndex = it.getColumnIndex(COLUMN_DESCRIPTION)
                    val imageIndex = it.getColumnIndex(COLUMN_IMAGE_URL)
                    val currentQtyIndex = if (hasInventoryColumns) it.getColumnIndex(COLUMN_CURRENT_QTY) else -1
                    val maxQtyIndex = if (hasMaxQtyColumn) it.getColumnIndex(COLUMN_MAX_QTY) else -1
                    val slotStatusIndex = if (hasSlotStatusColumn) it.getColumnIndex(COLUMN_SLOT_STATUS) else -1
                    val outOfOrderIndex = if (hasOutOfOrderColumn) it.getColumnIndex(COLUMN_OUT_OF_ORDER) else -1
                    
                    // Reached only when moveToFirst succeeded, so an empty table skips the loop
                    // and returns an empty list.
                    do {
                        products.add(
                            Product(
                                id = if (idIndex >= 0) it.getLong(idIndex) else 0L,
                                name = if (nameIndex >= 0) it.getString(nameIndex) else "",
                                price = if (priceIndex >= 0) it.getString(priceIndex) else "",
                                description = if (descriptionIndex >= 0) it.getString(descriptionIndex) else null,
                                imageUrl = if (imageIndex >= 0) it.getString(imageIndex) else "",
                                currentQty = if (currentQtyIndex >= 0) it.getInt(currentQtyIndex) else 0,
                                maxQty = if (maxQtyIndex >= 0) it.getInt(maxQtyIndex) else 0,
                                slotStatus = if (slotStatusIndex >= 0) it.getInt(slotStatusIndex) else 1,
                                outOfOrder = if (outOfOrderIndex >= 0) it.getInt(outOfOrderIndex) == 1 else false
                            )
                        )
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading products from database", e)
        } finally {
            db.close()
        }
        
        return products
    }
    
    /**
     * Looks up one product by slot, or by mdb_code on the older layout, and returns null when no
     * row matches or on any exception. The slot UNIQUE constraint means at most one row matches
     * there; otherwise the first row is used. Missing optional columns give index -1 and the same
     * defaults as getAllProducts.
     */
    fun getProductBySlot(slot: Int): Product? {
        val db = readableDatabase
        
        try {
            // Check which column exists for backward compatibility
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            
            val cursor = db.query(
                TABLE_PRODUCTS,
                null,
                "$columnName = ?",
                arrayOf(slot.toString()),
                null,
                null,
                null
            )
            
            cursor.use {
                if (it.moveToFirst()) {
                    val idIndex = it.getColumnIndex(columnName)
                    val nameIndex = it.getColumnIndex(COLUMN_NAME)
                    val priceIndex = it.getColumnIndex(COLUMN_PRICE)
                    val descriptionIndex = it.getColumnIndex(COLUMN_DESCRIPTION)
                    val imageIndex = it.getColumnIndex(COLUMN_IMAGE_URL)
                    val currentQtyIndex = it.getColumnIndex(COLUMN_CURRENT_QTY)
                    val maxQtyIndex = it.getColumnIndex(COLUMN_MAX_QTY)
                    val slotStatusIndex = it.getColumnIndex(COLUMN_SLOT_STATUS)
                    val outOfOrderIndex = it.getColumnIndex(COLUMN_OUT_OF_ORDER)
                    
                    // Returning inside use closes the cursor, and the finally block still closes
                    // the database before the value reaches the caller.
                    return Product(
                        id = if (idIndex >= 0) it.getLong(idIndex) else 0L,
                        name = if (nameIndex >= 0) it.getString(nameIndex) else "",
                        price = if (priceIndex >= 0) it.getString(priceIndex) else "",
                        description = if (descriptionIndex >= 0) it.getString(descriptionIndex) else null,
                        imageUrl = if (imageIndex >= 0) it.getString(imageIndex) else "",
                        currentQty = if (currentQtyIndex >= 0) it.getInt(currentQtyIndex) else 0,
                        maxQty = if (maxQtyIndex >= 0) it.getInt(maxQtyIndex) else 0,
                        slotStatus = if (slotStatusIndex >= 0) it.getInt(slotStatusIndex) else 1,
                        outOfOrder = if (outOfOrderIndex >= 0) it.getInt(outOfOrderIndex) == 1 else false
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading product from database", e)
        } finally {
            db.close()
        }
        
        return null
    }
    
    /**
     * Check if a column exists in a table
     */
    private fun columnExists(db: SQLiteDatabase, tableName: String, columnName: String): Boolean {
        val cursor = db.rawQuery("PRAGMA table_info($tableName)", null)
        var exists = false
        
        if (cursor.moveToFirst()) {
            do {
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex >= 0) {
                    val currentColumnName = cursor.getString(nameIndex)
                    if (currentColumnName == columnName) {
                        exists = true
                        // Leaves the do-while at the first match, so the cursor is closed right
                        // after.
                        break
                    }
                }
            } while (cursor.moveToNext())
        }
        
        cursor.close()
        return exists
    }
    
    /**
     * Returns the largest last_updated in products, which every product writer sets to
     * System.currentTimeMillis(), so the result is the epoch milliseconds of the most recent
     * product write. It stays 0L when no row can be read or the query throws.
     */
    fun getLastUpdateTime(): Long {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT MAX($COLUMN_LAST_UPDATED) FROM $TABLE_PRODUCTS",
            null
        )
        
        var lastUpdate = 0L
        try {
            if (cursor.moveToFirst()) {
                lastUpdate = cursor.getLong(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting last update time", e)
        } finally {
            cursor.close()
            db.close()
        }
        
        return lastUpdate
    }
    
    /**
     * COUNT(*) always produces one row, so for an empty table the result is 0 read from that row;
     * 0 is also returned after a logged exception.
     */
    fun getProductCount(): Int {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_PRODUCTS", null)
        
        var count = 0
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting product count", e)
        } finally {
            cursor.close()
            db.close()
        }
        
        return count
    }

    /**
     * Check if a product exists for a given slot
     */
    fun productExists(slot: Int): Boolean {
        // Counts rows with the given slot on whichever lookup column exists; false when the count
        // is 0, when no row comes back, or on any exception.
        val db = readableDatabase
        
        return try {
            // Check which column exists for backward compatibility
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            val cursor = db.rawQuery(
                "SELECT COUNT(*) FROM $TABLE_PRODUCTS WHERE $columnName = ?",
                arrayOf(slot.toString())
            )
            cursor.use {
                if (it.moveToFirst()) {
                    it.getInt(0) > 0
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking if product exists", e)
            false
        }
    }

    /**
     * Sets out-of-order status for a specific slot
     * 
     * @param slot The machine slot number
     * @param outOfOrder true to mark as out of order, false for in order
     */
    fun setOutOfOrder(slot: Int, outOfOrder: Boolean) {
        // Updates the flag and last_updated for the slot; if no row has that slot, it inserts a
        // placeholder instead. For example, setOutOfOrder(12, true) on an empty table creates
        // "Product 12" priced "0.00" with quantities 0, slot status 1 and out_of_order 1. A later
        // saveProducts update for that slot overwrites name and price but keeps this flag, because
        // it never writes out_of_order.
        val db = writableDatabase
        
        try {
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            val values = ContentValues().apply {
                put(COLUMN_OUT_OF_ORDER, if (outOfOrder) 1 else 0)
                put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
            }
            
            val updated = db.update(
                TABLE_PRODUCTS,
                values,
                "$columnName = ?",
                arrayOf(slot.toString())
            )
            
            // Nothing matched, so the placeholder row carries the requested flag; the slot value
            // goes into whichever lookup column the table has.
            if (updated == 0) {
                val insertValues = ContentValues().apply {
                    put(columnName, slot)
                    put(COLUMN_NAME, "Product $slot")
                    put(COLUMN_PRICE, "0.00")
                    put(COLUMN_CURRENT_QTY, 0)
                    put(COLUMN_MAX_QTY, 0)
                    put(COLUMN_SLOT_STATUS, 1)
                    put(COLUMN_OUT_OF_ORDER, if (outOfOrder) 1 else 0)
                    put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
                }
                db.insert(TABLE_PRODUCTS, null, insertValues)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting out-of-order status for slot $slot", e)
        } finally {
            db.close()
        }
    }
    
    /**
     * Sets out-of-stock status for a specific slot
     * This uses the quantity field
     * 
     * @param slot The machine slot number
     * @param outOfStock true to mark as out of stock, false for in stock
     */
    fun setOutOfStock(slot: Int, outOfStock: Boolean) {
        // With outOfStock true, current_qty is forced to 0; with false, only last_updated changes,
        // so a slot holding 5 keeps 5. slot_status and out_of_order are never touched on an
        // existing row. A missing slot gets a placeholder row like the one in setOutOfOrder, with
        // out_of_order 0.
        val db = writableDatabase
        
        try {
            // Check which column exists for backward compatibility
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            // Update current_qty to 0 if out of stock, otherwise leave as is
            val values = ContentValues().apply {
                if (outOfStock) {
                    put(COLUMN_CURRENT_QTY, 0)
                }
                put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
            }
            
            val updated = db.update(
                TABLE_PRODUCTS,
                values,
                "$columnName = ?",
                arrayOf(slot.toString())
            )
            
            // update counts matched rows, so the placeholder is written only for a slot that has
            // no row yet.
            if (updated == 0) {
                // Insert a placeholder product if it doesn't exist
                val insertValues = ContentValues().apply {
                    put(columnName, slot)
                    put(COLUMN_NAME, "Product $slot")
                    put(COLUMN_PRICE, "0.00")
                    put(COLUMN_CURRENT_QTY, if (outOfStock) 0 else 1) // If setting to "in stock", at least make quantity 1
                    put(COLUMN_MAX_QTY, 0)
                    put(COLUMN_SLOT_STATUS, 1)
                    put(COLUMN_OUT_OF_ORDER, 0)
                    put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
                }
                db.insert(TABLE_PRODUCTS, null, insertValues)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting out-of-stock status for slot $slot", e)
        } finally {
            db.close()
        }
    }

    /**
     * Get complete inventory report with quantities and status
     */
    fun getInventoryReport(): List<InventoryItem> {
        // Returns one InventoryItem per product row ordered by slot, with defaults of 0 for
        // quantities, 1 for status and null for timestamp when a column probe fails. The SELECT
        // names all seven columns, so the query runs only on a table that has them; if it throws,
        // the catch logs and returns whatever was collected, usually nothing.
        val inventory = mutableListOf<InventoryItem>()
        val db = readableDatabase
        
        try {
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            val hasCurrentQty = columnExists(db, TABLE_PRODUCTS, COLUMN_CURRENT_QTY)
            val hasMaxQty = columnExists(db, TABLE_PRODUCTS, COLUMN_MAX_QTY)
            val hasSlotStatus = columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT_STATUS)
            val hasTimestamp = columnExists(db, TABLE_PRODUCTS, COLUMN_TIMESTAMP)
            
            val query = """
                SELECT $columnName, $COLUMN_NAME, $COLUMN_PRICE, 
                       $COLUMN_CURRENT_QTY, $COLUMN_MAX_QTY, $COLUMN_SLOT_STATUS, $COLUMN_TIMESTAMP
                FROM $TABLE_PRODUCTS
                ORDER BY $columnName
            """.trimIndent()
            
            val cursor = db.rawQuery(query, null)
            
            cursor.use {
                if (it.moveToFirst()) {
                    // Indices come from the explicit select list, so the slot column matches
                    // whichever name was chosen above.
                    val slotIndex = it.getColumnIndex(columnName)
                    val nameIndex = it.getColumnIndex(COLUMN_NAME)
                    val priceIndex = it.getColumnIndex(COLUMN_PRICE)
                    val currentQtyIndex = if (hasCurrentQty) it.getColumnIndex(COLUMN_CURRENT_QTY) else -1
                    val maxQtyIndex = if (hasMaxQty) it.getColumnIndex(COLUMN_MAX_QTY) else -1
                    val slotStatusIndex = if (hasSlotStatus) it.getColumnIndex(COLUMN_SLOT_STATUS) else -1
                    val timestampIndex = if (hasTimestamp) it.getColumnIndex(COLUMN_TIMESTAMP) else -1
                    
                    do {
                        inventory.add(
                            InventoryItem(
                                slot = if (slotIndex >= 0) it.getInt(slotIndex) else 0,
                                name = if (nameIndex >= 0) it.getString(nameIndex) else "",
                                price = if (priceIndex >= 0) it.getString(priceIndex) else "",
                                currentQty = if (currentQtyIndex >= 0) it.getInt(currentQtyIndex) else 0,
                                maxQty = if (maxQtyIndex >= 0) it.getInt(maxQtyIndex) else 0,
                                status = if (slotStatusIndex >= 0) it.getInt(slotStatusIndex) else 1,
                                timestamp = if (timestampIndex >= 0) it.getString(timestampIndex) else null
                            )
                        )
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading inventory from database", e)
        } finally {
            db.close()
        }
        
        return inventory
    }
    
    /**
     * Update inventory data for a slot
     */
    fun updateInventoryData(slot: Int, currentQty: Int, maxQty: Int, slotStatus: Int, timestamp: String?, forceUpdate: Boolean = false) {
        // Writes the inventory fields for one slot. With forceUpdate, the slot's row is deleted
        // and a new one is inserted that has the given inventory data but a default name and
        // price, so the stored name, price, description and image URL are lost; on success the
        // method returns. Otherwise it updates the existing row and calls
        // verifyInventoryDataSaved, or, when no row matched, calls tryInsertingProduct. For
        // example, slot 4 holding 2 and a call with (4, 6, 10, 1, ts) updates one row, and the
        // read-back sees 6/10/1.
        val db = writableDatabase
        
        Log.d(TAG, "Database updateInventoryData called - Slot: $slot, Qty: $currentQty/$maxQty, Status: $slotStatus")
        
        try {
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            Log.d(TAG, "Using column name '$columnName' for slot lookup")
            
            val values = ContentValues().apply {
                put(COLUMN_CURRENT_QTY, currentQty)
                put(COLUMN_MAX_QTY, maxQty)
                put(COLUMN_SLOT_STATUS, slotStatus)
                put(COLUMN_TIMESTAMP, timestamp)
                put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
            }
            
            // Force update by deleting existing record first and creating a new one
            if (forceUpdate) {
                Log.i(TAG, "Force update requested for slot $slot")
                // The delete and insert run outside a transaction; if the insert fails, the slot
                // has no row and the normal path below ends in tryInsertingProduct.
                val deleted = db.delete(TABLE_PRODUCTS, "$columnName = ?", arrayOf(slot.toString()))
                Log.d(TAG, "Deleted $deleted rows for slot $slot")
                
                // Create new record with basic info in addition to inventory data
                val insertValues = ContentValues().apply {
                    put(columnName, slot)
                    put(COLUMN_NAME, "Product $slot") // Default name
                    put(COLUMN_PRICE, "0.00") // Default price
                    put(COLUMN_CURRENT_QTY, currentQty)
                    put(COLUMN_MAX_QTY, maxQty)
                    put(COLUMN_SLOT_STATUS, slotStatus)
                    put(COLUMN_OUT_OF_ORDER, 0)
                    put(COLUMN_TIMESTAMP, timestamp)
                    put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
                }
                
                // Insert returns -1 on failure, which drops through to the update path.
                val insertId = db.insert(TABLE_PRODUCTS, null, insertValues)
                if (insertId > 0) {
                    Log.d(TAG, "Force-created new record for slot $slot with inventory data")
                    return
                } else {
                    // Fall through to the regular update path
                    Log.e(TAG, "Failed to force-create record for slot $slot")
                }
            }
            
            // Check if product exists before updating
            val exists = productExists(slot)
            Log.d(TAG, "Product with slot $slot exists in database: $exists")
            
            val updated = db.update(
                TABLE_PRODUCTS,
                values,
                "$columnName = ?",
                arrayOf(slot.toString())
            )
            
            if (updated > 0) {
                Log.d(TAG, "Updated inventory data for slot $slot")
                
                // Verify the update
                verifyInventoryDataSaved(slot, currentQty, maxQty, slotStatus)
            } else {
                Log.w(TAG, "No records updated for slot $slot - may not exist in database yet")
                
                // Try to insert a product if it doesn't exist
                tryInsertingProduct(slot, currentQty, maxQty, slotStatus, timestamp)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating inventory data for slot $slot", e)
        } finally {
            db.close()
        }
    }
    
    /**
     * Decrease product quantity for a specific slot
     * @return The new quantity after decreasing, or -1 if the product was not found or could not be read
     */
    fun decreaseProductQuantity(slot: Int): Int {
        // Reads current_qty for the slot, writes back one less, and returns the new value. The
        // read and the write are separate statements with no transaction around them. For example,
        // quantity 3 becomes 2; quantity 0 stays 0 but last_updated is still refreshed. A missing
        // slot returns -1 without writing, and a failed update still returns the computed value.
        val db = writableDatabase
        var newQty = -1
        var currentQty = 0
        
        try {
            Log.d(TAG, "Decreasing quantity for product in slot $slot")
            
            // Use the correct column name
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            
            // First get the current quantity
            val cursor = db.rawQuery(
                "SELECT $COLUMN_CURRENT_QTY FROM $TABLE_PRODUCTS WHERE $columnName = ?",
                arrayOf(slot.toString())
            )
            
            if (cursor.moveToFirst()) {
                // Throws if current_qty is absent from the cursor; the catch then returns -1,
                // because newQty has not been set yet.
                val currentQtyIndex = cursor.getColumnIndexOrThrow(COLUMN_CURRENT_QTY)
                currentQty = cursor.getInt(currentQtyIndex)
                // Clamping means repeated vends from an empty slot keep returning 0 rather than
                // negative counts.
                newQty = Math.max(0, currentQty - 1) // Ensure quantity never goes below 0
                cursor.close()
            } else {
                Log.e(TAG, "Product in slot $slot not found in database")
                cursor.close()
                return -1
            }
            
            // Now update the quantity
            Log.d(TAG, "Product in slot $slot: quantity changed from $currentQty to $newQty")
            
            // Only quantity and last_updated are written; slot_status and out_of_order stay as
            // they were.
            val values = ContentValues().apply {
                put(COLUMN_CURRENT_QTY, newQty)
                put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
            }
            
            val updated = db.update(
                TABLE_PRODUCTS,
                values,
                "$columnName = ?",
                arrayOf(slot.toString())
            )
            
            if (updated > 0) {
                Log.d(TAG, "Successfully updated quantity for slot $slot to $newQty")
            } else {
                Log.e(TAG, "Failed to update quantity for slot $slot")
            }
            
            return newQty
        } catch (e: Exception) {
            Log.e(TAG, "Error decreasing product quantity for slot $slot", e)
            // Still -1 if the failure happened before the new quantity was computed
            return newQty
        } finally {
            db.close()
        }
    }

    /**
     * Insert a sales record into the local database
     */
    fun insertSaleRecord(
        slot: Int,
        productId: Int?,
        productName: String?,
        price: String?,
        source: String,
        status: String,
        error: String? = null
    ) {
        // Appends one sale with the current epoch milliseconds as its timestamp and sent_to_server
        // 0. A null productId leaves the column NULL, while null name and price are stored as
        // empty strings. Failures are only logged; an insert that returns -1 is not reported to
        // the caller. The update methods below find this row again as the newest sale for its
        // slot.
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_SALE_TIMESTAMP, System.currentTimeMillis())
                put(COLUMN_SALE_SLOT, slot)
                if (productId != null) put(COLUMN_SALE_PRODUCT_ID, productId)
                put(COLUMN_SALE_PRODUCT_NAME, productName ?: "")
                put(COLUMN_SALE_PRICE, price ?: "")
                put(COLUMN_SALE_SOURCE, source)
                put(COLUMN_SALE_STATUS, status)
                put(COLUMN_SALE_ERROR, error)
                put(COLUMN_SALE_SENT, 0)
            }
            db.insert(TABLE_SALES, null, values)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to insert sale record for slot $slot", e)
        }
    }

    /**
     * Update the most recent sale for a slot with final status or error.
     */
    fun updateLatestSaleStatusForSlot(slot: Int, status: String, error: String? = null) {
        // Selects the sale with the latest timestamp for the slot and overwrites its status and
        // error; passing a null error writes NULL, which clears an earlier error. If two sales for
        // the slot share the same millisecond, the query does not decide which one is picked. With
        // no sale for the slot, only a warning is logged.
        val db = writableDatabase
        try {
            // Find the latest sale row id for the slot
            val cursor = db.rawQuery(
                "SELECT $COLUMN_SALE_ID FROM $TABLE_SALES WHERE $COLUMN_SALE_SLOT = ? ORDER BY $COLUMN_SALE_TIMESTAMP DESC LIMIT 1",
                arrayOf(slot.toString())
            )
            // The finally block closes the cursor even if reading the id throws, before the outer
            // catch sees the exception.
            val id = try {
                if (cursor.moveToFirst()) cursor.getLong(0) else null
            } finally {
                cursor.close()
            }
            if (id == null) {
                Log.w(TAG, "No sale record found to update for slot $slot")
                return
            }
            val values = ContentValues().apply {
                put(COLUMN_SALE_STATUS, status)
                put(COLUMN_SALE_ERROR, error)
            }
            db.update(TABLE_SALES, values, "$COLUMN_SALE_ID = ?", arrayOf(id.toString()))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update sale status for slot $slot", e)
        }
    }

    /**
     * If the latest sale for the slot has no final status (success, failed or error),
     * mark it with the timeout status and error.
     */
    fun markLatestSaleTimedOutIfPending(
        slot: Int,
        timeoutStatus: String = "error",
        timeoutError: String = "vend_timeout_no_confirm"
    ): Boolean {
        // Finds the newest sale for the slot and treats any status other than success, failed or
        // error (after trimming and lowercasing) as pending, including null. For example, "
        // Success " normalises to "success", so the method returns false; a status of "started" is
        // overwritten with the timeout values and the method returns true. Because the default
        // timeout status is "error", a second call on the same sale returns false.
        val db = writableDatabase
        try {
            val cursor = db.rawQuery(
                "SELECT $COLUMN_SALE_ID, $COLUMN_SALE_STATUS FROM $TABLE_SALES WHERE $COLUMN_SALE_SLOT = ? ORDER BY $COLUMN_SALE_TIMESTAMP DESC LIMIT 1",
                arrayOf(slot.toString())
            )
            // Both values are declared without initial values and assigned in each branch, so the
            // compiler proves they are set before use after the try.
            val id: Long?
            val currentStatus: String?
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0)
                    currentStatus = cursor.getString(1)
                } else {
                    id = null
                    currentStatus = null
                }
            } finally {
                cursor.close()
            }

            if (id == null) {
                Log.w(TAG, "No sale record found for timeout check on slot $slot")
                return false
            }

            val normalizedStatus = currentStatus?.trim()?.lowercase()
            val isPending = normalizedStatus != "success" &&
                normalizedStatus != "failed" &&
                normalizedStatus != "error"
            if (!isPending) {
                return false
            }

            val values = ContentValues().apply {
                put(COLUMN_SALE_STATUS, timeoutStatus)
                put(COLUMN_SALE_ERROR, timeoutError)
            }
            // Reports true only if the row was actually changed; a vanished row gives 0 and false.
            val rows = db.update(TABLE_SALES, values, "$COLUMN_SALE_ID = ?", arrayOf(id.toString()))
            return rows > 0
        } catch (e: Exception) {
            Log.e(TAG, "Failed to mark sale timeout for slot $slot", e)
            return false
        } finally {
            db.close()
        }
    }

    /**
     * Update sync acknowledgements for the most recent sale on a slot
     */
    fun markLatestSaleSyncForSlot(slot: Int, sent: Boolean, ackResponse: String?) {
        // Records the server sync outcome on the newest sale for the slot: sent true stores flag 1
        // and the current time in acked_at, sent false stores flag 0 and NULL. ack_response is
        // written either way, so null clears it. Because the target is chosen by latest timestamp,
        // this must run before another sale for the same slot is inserted, or the newer sale is
        // marked instead.
        val db = writableDatabase
        try {
            val cursor = db.rawQuery(
                "SELECT $COLUMN_SALE_ID FROM $TABLE_SALES WHERE $COLUMN_SALE_SLOT = ? ORDER BY $COLUMN_SALE_TIMESTAMP DESC LIMIT 1",
                arrayOf(slot.toString())
            )
            val id = try {
                if (cursor.moveToFirst()) cursor.getLong(0) else null
            } finally {
                cursor.close()
            }
            if (id == null) {
                Log.w(TAG, "No sale record found to sync for slot $slot")
                return
            }
            val values = ContentValues().apply {
                put(COLUMN_SALE_SENT, if (sent) 1 else 0)
                if (sent) {
                    put(COLUMN_SALE_ACKED_AT, System.currentTimeMillis())
                } else {
                    putNull(COLUMN_SALE_ACKED_AT)
                }
                put(COLUMN_SALE_ACK_RESPONSE, ackResponse)
            }
            db.update(TABLE_SALES, values, "$COLUMN_SALE_ID = ?", arrayOf(id.toString()))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update sale sync status for slot $slot", e)
        }
    }

    /**
     * Insert error log into local database
     */
    fun insertErrorLog(code: String, message: String, source: String) {
        // Appends one error row stamped with the current epoch milliseconds and sent_to_server 0;
        // failures are logged and not thrown.
        try {
            val db = writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_ERROR_TIMESTAMP, System.currentTimeMillis())
                put(COLUMN_ERROR_CODE, code)
                put(COLUMN_ERROR_MESSAGE, message)
                put(COLUMN_ERROR_SOURCE, source)
                put(COLUMN_ERROR_SENT, 0)
            }
            db.insert(TABLE_ERROR_LOGS, null, values)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to insert error log ($code)", e)
        }
    }

    /**
     * One sales row as getRecentSales reads it; productId and ackedAt are null when the stored
     * value is NULL or not positive, and sentToServer is true only for a stored 1.
     */
    data class SaleRecord(
        val timestamp: Long,
        val slot: Int,
        val productId: Int?,
        val productName: String?,
        val price: String?,
        val source: String?,
        val status: String?,
        val error: String?,
        val sentToServer: Boolean,
        val ackedAt: Long?,
        val ackResponse: String?
    )

    /**
     * Fetch recent sales history ordered by newest first
     */
    fun getRecentSales(limit: Int = 100): List<SaleRecord> {
        /**
         * Returns at most limit sales, newest first, read by column position. The positions 0 to
         * 10 must stay in the same order as the select list, so adding a column means changing
         * both. If reading throws, the rows already built are returned.
         */
        val result = mutableListOf<SaleRecord>()
        val db = readableDatabase
        val cursor = db.rawQuery(
            """
            SELECT $COLUMN_SALE_TIMESTAMP, $COLUMN_SALE_SLOT, $COLUMN_SALE_PRODUCT_ID, $COLUMN_SALE_PRODUCT_NAME,
                   $COLUMN_SALE_PRICE, $COLUMN_SALE_SOURCE, $COLUMN_SALE_STATUS, $COLUMN_SALE_ERROR,
                   $COLUMN_SALE_SENT, $COLUMN_SALE_ACKED_AT, $COLUMN_SALE_ACK_RESPONSE
            FROM $TABLE_SALES
            ORDER BY $COLUMN_SALE_TIMESTAMP DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        )
        try {
            // A fresh cursor sits before the first row, so moveToNext visits every row and an
            // empty result leaves the list empty.
            while (cursor.moveToNext()) {
                val timestamp = cursor.getLong(0)
                val slot = cursor.getInt(1)
                // Reading a NULL product_id through getInt gives 0, which the positive check turns
                // into null, matching the NULL written by insertSaleRecord for a missing id.
                val productId = cursor.getInt(2).let { if (it > 0) it else null }
                val productName = cursor.getString(3)
                val price = cursor.getString(4)
                val source = cursor.getString(5)
                val status = cursor.getString(6)
                val error = cursor.getString(7)
                val sent = cursor.getInt(8) == 1
                // acked_at is NULL until a sync is marked sent, so it reads as 0 and becomes null
                // here.
                val ackedAt = cursor.getLong(9).let { if (it > 0) it else null }
                val ackResponse = cursor.getString(10)

                result.add(
                    SaleRecord(
                        timestamp = timestamp,
                        slot = slot,
                        productId = productId,
                        productName = productName,
                        price = price,
                        source = source,
                        status = status,
                        error = error,
                        sentToServer = sent,
                        ackedAt = ackedAt,
                        ackResponse = ackResponse
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read sales history", e)
        } finally {
            cursor.close()
        }
        return result
    }
    
    /**
     * Completely rebuild the product database with new inventory data
     * 
     * @param products List of InventoryRecord to store as products
     */
    fun rebuildInventoryData(products: List<InventoryRecord>) {
        // Replaces every product row in one transaction: deletes all rows, then inserts one row
        // per record with out_of_order reset to 0. A failed insert for a single record is counted
        // and skipped, and the rest are still committed. For example, records for slots 1, 2 and 2
        // leave two rows, with one failure caused by the UNIQUE slot. Only an exception outside
        // the per-record try rolls back the whole rebuild, including the delete.
        val db = writableDatabase
        
        Log.i(TAG, "Completely rebuilding inventory data with ${products.size} products")
        
        db.beginTransaction()
        try {
            // First clear the products table completely
            db.execSQL("DELETE FROM $TABLE_PRODUCTS")
            Log.d(TAG, "Cleared products table")
            
            var insertedCount = 0
            var failedCount = 0
            
            // Insert all products
            for (record in products) {
                val values = ContentValues().apply {
                    put(COLUMN_SLOT, record.slot)
                    put(COLUMN_NAME, record.productName)
                    put(COLUMN_DESCRIPTION, record.description)
                    // The price is stored as the sync path writes it ("$1.50"), whatever the locale.
                    put(COLUMN_PRICE, "$" + String.format(Locale.US, "%.2f", record.price))
                    // A null image URL becomes an empty string, the same default getAllProducts
                    // uses for a missing column.
                    put(COLUMN_IMAGE_URL, record.productImageUrl ?: "")
                    put(COLUMN_CURRENT_QTY, record.currentQty)
                    put(COLUMN_MAX_QTY, record.maxQty)
                    put(COLUMN_SLOT_STATUS, record.slotStatus)
                    put(COLUMN_OUT_OF_ORDER, 0)
                    put(COLUMN_TIMESTAMP, record.timestamp)
                    put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
                }
                
                // Catching per record keeps one bad record from aborting the transaction and
                // undoing the delete and the other inserts.
                try {
                    val insertedId = db.insert(TABLE_PRODUCTS, null, values)
                    if (insertedId > 0) {
                        insertedCount++
                        Log.d(TAG, "Inserted slot ${record.slot}: ${record.productName} with qty ${record.currentQty}/${record.maxQty}")
                    } else {
                        failedCount++
                        Log.e(TAG, "Failed to insert slot ${record.slot}")
                    }
                } catch (e: Exception) {
                    failedCount++
                    Log.e(TAG, "Error inserting product ${record.slot}", e)
                }
            }
            
            db.setTransactionSuccessful()
            Log.i(TAG, "Successfully rebuilt database with $insertedCount products (errors: $failedCount)")
        } catch (e: Exception) {
            Log.e(TAG, "Error during inventory rebuild", e)
        } finally {
            db.endTransaction()
        }
        
        // Verify the rebuild worked
        val productCount = getProductCount()
        Log.i(TAG, "After rebuild, database has $productCount products")
        
        db.close()
    }

    /**
     * Helper method to verify inventory data was properly saved
     */
    private fun verifyInventoryDataSaved(slot: Int, expectedQty: Int, expectedMaxQty: Int, expectedStatus: Int) {
        // Reads current_qty, max_qty and slot_status for the slot and logs a warning if any
        // differs from the expected values; it returns nothing and does not retry.
        // getColumnIndexOrThrow throws if a column is missing, which ends in the logged catch.
        val db = readableDatabase
        
        try {
            val columnName = if (columnExists(db, TABLE_PRODUCTS, COLUMN_SLOT)) COLUMN_SLOT else COLUMN_MDB_CODE
            val cursor = db.rawQuery(
                "SELECT $COLUMN_CURRENT_QTY, $COLUMN_MAX_QTY, $COLUMN_SLOT_STATUS FROM $TABLE_PRODUCTS WHERE $columnName = ?",
                arrayOf(slot.toString())
            )
            
            if (cursor.moveToFirst()) {
                val qty = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CURRENT_QTY))
                val maxQty = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MAX_QTY))
                val slotStatus = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SLOT_STATUS))
                
                Log.d(TAG, "Verification - Slot: $slot, Expected Qty: $expectedQty/$expectedMaxQty, Actual Qty: $qty/$maxQty")
                
                // Status is compared too, even though the debug line above prints only the
                // quantities.
                if (qty != expectedQty || maxQty != expectedMaxQty || slotStatus != expectedStatus) {
                    Log.w(TAG, "Data mismatch! Expected: ($expectedQty, $expectedMaxQty, $expectedStatus), Actual: ($qty, $maxQty, $slotStatus)")
                }
            } else {
                Log.w(TAG, "Failed to find slot $slot after update")
            }
            
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error verifying inventory data", e)
        } finally {
            db.close()
        }
    }
    
    /**
     * Helper method to try inserting a new product when update fails
     */
    private fun tryInsertingProduct(slot: Int, currentQty: Int, maxQty: Int, slotStatus: Int, timestamp: String?) {
        // Inserts a placeholder row named "Product N" priced "0.00" holding the given inventory
        // values, keyed by the slot column. If a row with that slot already exists, the UNIQUE
        // constraint makes insert return -1, which is logged as a failure rather than thrown.
        val db = writableDatabase
        
        try {
            val insertValues = ContentValues().apply {
                put(COLUMN_SLOT, slot)
                put(COLUMN_NAME, "Product $slot") // Default name
                put(COLUMN_PRICE, "0.00") // Default price
                put(COLUMN_CURRENT_QTY, currentQty)
                put(COLUMN_MAX_QTY, maxQty)
                put(COLUMN_SLOT_STATUS, slotStatus)
                put(COLUMN_OUT_OF_ORDER, 0)
                put(COLUMN_TIMESTAMP, timestamp)
                put(COLUMN_LAST_UPDATED, System.currentTimeMillis())
            }
            
            val insertId = db.insert(TABLE_PRODUCTS, null, insertValues)
            
            if (insertId > 0) {
                Log.d(TAG, "Created new product record for slot $slot with inventory data")
            } else {
                Log.e(TAG, "Failed to create product record for slot $slot")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error inserting new product", e)
        } finally {
            db.close()
        }
    }
}
