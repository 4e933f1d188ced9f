package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens one database file and holds its typed tables, keyed by item class. Tables are created and
 * upgraded in the order they were added.
 */
public class JSATypedDbHelper extends SQLiteOpenHelper {

    protected final Map<Class<?>, JSATypedDbBase<?>> mTables = new LinkedHashMap<Class<?>, JSATypedDbBase<?>>();

    public JSATypedDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public void addTable(JSATypedDbBase<?> table) {
        mTables.put(table.mCls, table);
    }

    /**
     * @return the table of the item class, or null when the class has none
     */
    @SuppressWarnings("unchecked")
    public <F> JSATypedDbBase<F> getTable(Class<?> cls) {
        return (JSATypedDbBase<F>) mTables.get(cls);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            for (JSATypedDbBase<?> table : mTables.values()) {
                table.createTable(database);
            }
        } catch (Exception e) {
            throw new IllegalStateException("unable to create tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            for (JSATypedDbBase<?> table : mTables.values()) {
                table.upgradeTable(database, oldVersion, newVersion);
            }
        } catch (Exception e) {
            throw new IllegalStateException("unable to upgrade tables", e);
        }
    }
}
