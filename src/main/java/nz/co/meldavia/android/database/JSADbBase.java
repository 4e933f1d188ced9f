package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * One database table of items of type T, addressed by a unique column. Subclasses turn items into
 * content values and back; this class runs the SQL, with every value passed as a parameter.
 *
 * @param <T> type of database item
 * @param <Q> parameters handed through a query
 * @param <U> parameters handed through an insert or update
 */
public abstract class JSADbBase<T, Q extends JSADbBase.QueryParams, U extends JSADbBase.UpdateParams> {

    /**
     * information specific to one query operation
     */
    public static class QueryParams {
    }

    /**
     * information specific to one insert or update operation
     */
    public static class UpdateParams {
    }

    public abstract String getTableName();

    protected abstract String getUniqueColumnName();

    protected abstract String getUniqueId(T item);

    protected abstract ContentValues getContentValuesForInsert(T item, SQLiteDatabase database, U params);

    protected abstract ContentValues getContentValuesForUpdate(T item, SQLiteDatabase database, U params);

    public abstract T loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean recursive, Q params);

    public abstract void createTable(SQLiteDatabase database) throws Exception;

    public abstract void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception;

    /**
     * @param columns pairs of column name and column definition, such as ("id", "INTEGER PRIMARY KEY")
     */
    protected String buildCreateTableSQL(List<JSATuple<String, String>> columns) {
        List<String> definitions = new ArrayList<String>();
        for (JSATuple<String, String> column : columns) {
            definitions.add(column.getA() + " " + column.getB());
        }
        return "CREATE TABLE " + getTableName() + " (" + JSAArrayUtil.join(definitions, ", ") + ");";
    }

    protected boolean isExistingTable(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] { tableName });
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    protected boolean isExistingColumn(SQLiteDatabase database, String columnName) {
        Cursor cursor = database.query(getTableName(), null, null, null, null, null, null, "0");
        try {
            return cursor.getColumnIndex(columnName) != -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the new row id, or -1 when the item could not be inserted
     */
    public long insertItemReturningRowId(T item, SQLiteDatabase database, U params) {
        ContentValues values = getContentValuesForInsert(item, database, params);
        return values == null ? -1 : database.insert(getTableName(), null, values);
    }

    /**
     * @return the number of rows updated
     */
    public int updateItem(T item, SQLiteDatabase database, U params) {
        ContentValues values = getContentValuesForUpdate(item, database, params);
        return values == null ? 0 : database.update(getTableName(), values, getUniqueColumnName() + " = ?",
                new String[] { getUniqueId(item) });
    }

    /**
     * Updates the item's row, or inserts the item when it has no unique id or no row yet.
     *
     * @return whether the item was written
     */
    public boolean insertOrUpdateItem(T item, SQLiteDatabase database) {
        return insertOrUpdateItem(item, database, null);
    }

    /**
     * As insertOrUpdateItem(item, database), handing the params on to the update or insert.
     */
    public boolean insertOrUpdateItem(T item, SQLiteDatabase database, U params) {
        if (getUniqueId(item) != null && updateItem(item, database, params) > 0) {
            return true;
        }
        return insertItemReturningRowId(item, database, params) != -1;
    }

    /**
     * @return the number of rows removed
     */
    public int deleteItem(T item, SQLiteDatabase database) {
        return deleteRows(Collections.singletonList(getUniqueId(item)), database);
    }

    /**
     * @return the number of rows removed
     */
    public int deleteRows(List<String> ids, SQLiteDatabase database) {
        if (ids.isEmpty()) {
            return 0;
        }
        String placeholders = JSAArrayUtil.join(Collections.nCopies(ids.size(), "?"), ", ");
        return database.delete(getTableName(), getUniqueColumnName() + " IN (" + placeholders + ")",
                ids.toArray(new String[ids.size()]));
    }

    /**
     * @return the item with the unique id, or null when there is none
     */
    public T getItem(String id, SQLiteDatabase database, boolean recursive, Q params) {
        List<T> items = getSelectedItems(getUniqueColumnName(), id, database, recursive, params);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * @return the items whose column equals the value
     */
    public List<T> getSelectedItems(String column, String value, SQLiteDatabase database, boolean recursive, Q params) {
        return getItems(database.query(getTableName(), null, column + " = ?", new String[] { value }, null, null, null),
                database, recursive, params);
    }

    /**
     * @return every item of the table, in row order
     */
    public List<T> getAllItems(SQLiteDatabase database, boolean recursive, Q params) {
        return getItems(database.query(getTableName(), null, null, null, null, null, null), database, recursive, params);
    }

    /**
     * Loads an item from each row and closes the cursor.
     */
    protected List<T> getItems(Cursor cursor, SQLiteDatabase database, boolean recursive, Q params) {
        List<T> items = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                items.add(loadItemFromCursor(cursor, database, recursive, params));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
