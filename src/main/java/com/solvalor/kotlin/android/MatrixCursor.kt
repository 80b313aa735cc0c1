package com.solvalor.kotlin.android

/**
 * A MatrixCursor whose rows can be read back as objects through an Item getter.
 */
class MatrixCursor(columns: Array<String>, capacity: Int) : android.database.MatrixCursor(columns, capacity) {

    fun <T> getItem(getter: Item<T>, position: Int): T {
        moveToPosition(position)
        return getter.getItem(this)
    }

    /**
     * Builds one row object from the cursor's current row.
     */
    abstract class Item<T> {
        abstract fun getItem(c: MatrixCursor): T
    }
}
