package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABooleanUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

/**
 * creates sqlite database table and retrieves database items
 * supports foreign keys and lookups
 * 
 * @param <T> type of database item
 */
public abstract class JSATypedDbBase<T>
	extends JSADbBase<T, JSATypedDbBase.TypedQueryParams, JSATypedDbBase.TypedUpdateParams>
{
	/**
	 * supported sqlite column data types
	 */
	public static final String COLUMN_TYPE_TEXT = "TEXT";
	public static final String COLUMN_TYPE_INTEGER = "INTEGER";
	public static final String COLUMN_TYPE_REAL = "REAL";

	/**
	 * special default value for column to be set to current date
	 */
	public static final String DEFAULT_CURRENT_DATE = "CURRENT_DATE";

	/**
	 * special default value for column to be set to current time
	 */
	public static final String DEFAULT_CURRENT_TIME = "CURRENT_TIME";

	/**
	 * special default value for column to be set to current timestamp
	 */
	public static final String DEFAULT_CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

	/**
	 * DATE_ENCODING_FORMAT: format to use when encoding date for database insert or update
	 * DATE_DECODING_FORMATS: formats to use when decoding date from database into object
	 *
	 * note: only add formats to DATE_DECODING_FORMATS that were previously used for insert or update
	 */
	protected static final String DATE_ENCODING_FORMAT = "yyyyMMddHHmmssSSSZ";
	/**
	 * Formats are tried in order, and the first one that parses wins. The current encoding format
	 * must stay first.
	 */
	protected static final String[] DATE_DECODING_FORMATS = new String[] { DATE_ENCODING_FORMAT, "yyyyMMddHHmmssZ" };
	
	/**
	 * mCurrentVersion: version which defines the existence and definition of columns
	 * mPrimaryKeyField: field which is unique
	 * mPrimaryKeyIsRowId: if unique field is an integer then use built-in row id for uniqueness
	 * mColumnFields: columns which are defined for the current version
	 * mLookupFields: can be used to obtain list of items via a foreign database
	 * mHelper: reference to database helper
	 * mCls: item class type which is used for cascading and avoiding duplicate updates and queries 
	 */
	protected final int mCurrentVersion;
	protected final Field mPrimaryKeyField;
	protected final boolean mPrimaryKeyIsRowId;
	protected final List<Field> mColumnFields;
	protected final List<Field> mLookupFields;
	protected final JSATypedDbHelper mHelper;
	protected final Class<T> mCls;

	/**
	 * creates database table which contains columns which are defined from specific version
	 * specific version defined by DatabaseColumn annotation
	 * 
	 * @param helper database helper
	 * @param cls type of item
	 * @param version version of database item
	 */
	public JSATypedDbBase(JSATypedDbHelper helper, Class<T> cls, int version)
	{
		// Both are dereferenced for every column and query, so construction fails at once instead
		// of on the first database call.
		if (helper == null || cls == null) { throw new IllegalArgumentException(); }
		
		JSATriple<Field, List<Field>, List<Field>> fields = getDatabaseColumnFields(cls, version);
		mCurrentVersion = version;
		mPrimaryKeyField = fields.getA();
		// In SQLite an INTEGER PRIMARY KEY column is an alias for the rowid, so the database
		// assigns the key on insert.
		mPrimaryKeyIsRowId = mPrimaryKeyField != null && getDatabaseColumnType(mPrimaryKeyField).equals(COLUMN_TYPE_INTEGER);
		mColumnFields = fields.getB();
		mLookupFields = fields.getC();
		mHelper = helper;
		mCls = cls;
	}

	/**
	 * tablename defaults to database table class name
	 * 
	 * @return table name
	 */
	@Override
	public String getTableName()
	{
		// The table name follows the subclass name, so renaming the subclass points it at a
		// different table.
		return getClass().getSimpleName();
	}
	
	@Override
	protected String getUniqueColumnName()
	{
		// Without an annotated primary key, rows are addressed by SQLite's implicit rowid.
		return mPrimaryKeyField == null ? "_ROWID_" : getDatabaseColumnName(mPrimaryKeyField);
	}
	
	/**
	 * get unique id for database item
	 * 
	 * @param item to obtain unique id for
	 * @return unique id encoded as a string
	 */
	@Override
	protected String getUniqueId(T item)
	{
		String id = null;

		try
		{
			if (mPrimaryKeyField != null) { id = encodeColumnField(mPrimaryKeyField, item); }
		}
		catch (Exception e)
		{
			// Returns null when there is no primary key or encoding fails.
			JSALogUtil.e("error retrieving unique id for item on table " + getTableName() + ": " + item, e, getClass(), JSATypedDbBase.class);
		}

		return id;
	}

	/**
	 * gets content values to include in insert
	 * includes values for all columns in database table which correspond to class fields of DatabaseColumn annotation
	 * object fields are recursively inserted into their database tables which must also be of type JSATypedDbBase
	 * 
	 * @param item to insert
	 * @param database to perform operation on
	 * @param params to use
	 * @return values to include in insert
	 */
	@Override
	protected ContentValues getContentValuesForInsert(T item, SQLiteDatabase database, TypedUpdateParams params)
	{
		return getContentValuesForInsertOrUpdate(item, database, params);
	}

	/**
	 * gets content values to include in update
	 * includes values for all columns in database table which correspond to class fields of DatabaseColumn annotation
	 * object fields are recursively updated into their database tables which must also be of type JSATypedDbBase
	 * 
	 * @param item to update
	 * @param database to perform operation on
	 * @param params to use
	 * @return values to include in update
	 */
	@Override
	protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase database, TypedUpdateParams params)
	{
		return getContentValuesForInsertOrUpdate(item, database, params);
	}

	/**
	 * gets content values to include in insert or update
	 * 
	 * @param item to update
	 * @param database to perform operation on
	 * @param params to use
	 * @return values to include in update
	 */
	@SuppressWarnings("rawtypes")
	protected <F> ContentValues getContentValuesForInsertOrUpdate(T item, SQLiteDatabase database, TypedUpdateParams params)
	{
		JSATuple<String, String> tuple;
		ContentValues values = new ContentValues();

		if (params == null) { params = new TypedUpdateParams(); }
		// This item's id is recorded before its columns are encoded, so a foreign field that leads
		// back to the same table and id is not written a second time.
		if (mPrimaryKeyField != null) { params.mUpdateMap.add(this, getUniqueId(item)); }

		try
		{
			for (Field column : mColumnFields)
			{
				tuple = getContentValueForInsertOrUpdate(item, column, database, params);
				values.put(tuple.getA(), tuple.getB());
			}

			return values;
		}
		catch (Exception e)
		{
			JSALogUtil.e("error get content items for insert or update: " + getTableName(), e, getClass(), JSATypedDbBase.class);
		}

		// A failure in any single column yields null rather than partial values.
		return null;
	}

	/**
	 * gets content value to include in insert or update
	 * 
	 * @param item to update
	 * @param column to be used for value
	 * @param database to perform operation on
	 * @param params to use
	 * @return value to include in update
	 */
	@SuppressWarnings("unchecked")
	protected <F> JSATuple<String, String> getContentValueForInsertOrUpdate(T item, Field column, SQLiteDatabase database, TypedUpdateParams params) throws Exception
	{
		F value = (F) column.get(item);
		JSATypedDbBase<F> foreign = mHelper.getTable(column.getType());
		JSATuple<String, String> tuple;

		if (foreign == null || value == null)
		{
			// This path is taken for plain columns and for null foreign references, and a null
			// value is stored as NULL.
			tuple = new JSATuple<String, String>(getDatabaseColumnName(column), encodeColumnField(column, item));
		}
		else
		{
			String foreignId = foreign.getUniqueId(value);
			// Only the foreign item's unique id is stored in this column. The foreign item itself
			// is inserted or updated, with this operation's params, unless its table and id are
			// already recorded in this operation's update map.
			if (!params.mUpdateMap.contains(foreign, foreignId)) { foreign.insertOrUpdateItem(value, database, params); }
			tuple = new JSATuple<String, String>(getDatabaseColumnName(column), foreign.getUniqueId(value));
		}

		return tuple;
	}

	/**
	 * encodes database item field to string
	 * encoding method defined in DatabaseColumn annotation is used if provided
	 * 
	 * @param field to encode
	 * @param item to encode
	 * @return encoded item
	 */
	protected String encodeColumnField(Field field, T item) throws Exception
	{
		DatabaseColumn annotation = field.getAnnotation(DatabaseColumn.class);
		String encodingMethodName = annotation.encodingMethodName();
		String value = null;

		if (encodingMethodName == null || encodingMethodName.equals(""))
		{
			Object object = field.get(item);
			// Dates are written in DATE_ENCODING_FORMAT so they can be parsed back with
			// DATE_DECODING_FORMATS.
			if (object == null) { value = null; }
			else if (object instanceof java.util.Date) { value = new SimpleDateFormat(DATE_ENCODING_FORMAT).format((java.util.Date) object); }
			else { value = object.toString(); }
		}
		else
		{
			value = encodeColumnFieldWithMethod(field, item);
		}

		return value;
	}

	/**
	 * encodes database item field to string using defined method
	 * encoding method defined in DatabaseColumn annotation is used
	 * 
	 * @param field to encode
	 * @param item to encode
	 * @return encoded item
	 */
	protected String encodeColumnFieldWithMethod(Field field, T item) throws Exception
	{
		DatabaseColumn annotation = field.getAnnotation(DatabaseColumn.class);
		Object object = field.get(item);
		String value = null;

		if (object == null) { value = null; }
		else
		{
			// The encoding method is looked up on the table class, using the runtime class of the
			// value as its parameter type. It is invoked on this table instance.
			Method method = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), annotation.encodingMethodName(), object.getClass());
			method.setAccessible(true);
			value = (String) method.invoke(this, object);
		}

		return value;
	}

	/**
	 * loads database item from cursor
	 * sets all database item fields which are annotated by DatabaseColumn
	 * 
	 * @param cursor to load item from
	 * @param database to perform operation on
	 * @param recursive TRUE if set recursive object fields are loaded, FALSE otherwise
	 * @return database item
	 */
	@Override
	public T loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean recursive, TypedQueryParams params)
	{
		// A null cursor or one without columns gives null rather than an empty item.
		if (cursor == null || cursor.getColumnCount() == 0) { return null; }
		if (params == null) { params = new TypedQueryParams(); }
		
		T item = null;

		try
		{
			// This needs a public no-arg constructor. Otherwise the exception is logged and null
			// is returned.
			Constructor<T> constructor = mCls.getConstructor();
			constructor.setAccessible(true);
			item = constructor.newInstance();
			
			// The primary key is also in mColumnFields and is set again in the loop below. This
			// first set exists only so the item has an id before it is registered.
			if (mPrimaryKeyField != null) { setItemColumnFieldFromCursor(item, mPrimaryKeyField, cursor, database, recursive, params); }
			// The item is registered in the query map right after its key is set and before the
			// other columns load. A foreign reference that leads back to this row then resolves to
			// this same instance instead of querying it again and recursing without end. Its key
			// comes from getUniqueId, so this must stay after the primary key is set.
			if (mPrimaryKeyField != null) { params.mQueryMap.add(this, item); }
			
			for (Field column : mColumnFields) { setItemColumnFieldFromCursor(item, column, cursor, database, recursive, params); }
			for (Field column : mLookupFields) { setItemLookupField(item, column, database, params); }
		}
		catch (Exception e)
		{
			JSALogUtil.e("error loading item from cursor: " + getTableName(), e, getClass(), JSATypedDbBase.class);
			item = null;
		}

		return item;
	}
	
	/**
	 * set field of database item from cursor
	 * 
	 * @param item to populate
	 * @param column to set field of
	 * @param cursor to load field from
	 * @param database to perform operation on
	 * @param recursive TRUE if set recursive object fields are loaded, FALSE otherwise
	 */
	protected void setItemColumnFieldFromCursor(T item, Field column, Cursor cursor, SQLiteDatabase database, boolean recursive, TypedQueryParams params) throws Exception
	{
		Object value = getItemColumnFieldValueFromCursor(column, cursor, database, recursive, params);
		setItemColumnFieldValue(item, column, value);
	}

	/**
	 * set field of database item
	 * 
	 * @param item to populate
	 * @param column to set field of
	 * @param value to set
	 */
	protected void setItemColumnFieldValue(T item, Field column, Object value) throws Exception
	{
		// A NULL column or an undecodable value never overwrites the field, so any value assigned
		// by the no-arg constructor survives.
		if (value != null) { column.set(item, value); }
	}
	
	/**
	 * get field of database item from cursor
	 * 
	 * @param column to set field of
	 * @param cursor to load field from
	 * @param database to perform operation on
	 * @param recursive TRUE if set recursive object fields are loaded, FALSE otherwise
	 * @return object from cursor
	 */
	@SuppressWarnings("unchecked")
	protected <F> Object getItemColumnFieldValueFromCursor(Field column, Cursor cursor, SQLiteDatabase database, boolean recursive, TypedQueryParams params)
		throws Exception
	{
		Object object = null;
		JSATypedDbBase<F> foreign = mHelper.getTable(column.getType());
		String value = cursor.getString(cursor.getColumnIndex(getDatabaseColumnName(column)));

		if (value != null)
		{
			if (foreign == null) { object = decodeColumnField(column, value); }
			else if (recursive) 
			{
				// The column holds the foreign unique id as a string. An item already loaded in
				// this query is reused. When recursive is false, foreign fields are left as the
				// constructor set them.
				object = params.mQueryMap.get(foreign, value);
				if (object == null) { object = foreign.getItem(value, database, recursive, params); }
			}
		}
		
		return object;
	}

	/**
	 * load db lookup field using foreign table
	 * 
	 * @param item that field should be loaded for
	 * @param column to set field of
	 * @param database to load field from
	 */
	protected <F> void setItemLookupField(T item, Field column, SQLiteDatabase database, TypedQueryParams params) throws Exception
	{
		DatabaseLookup annotation = column.getAnnotation(DatabaseLookup.class);
		JSATypedDbBase<F> foreign = mHelper.getTable(annotation.cls());
		
		if (foreign != null)
		{
			// Lookup fields are filled with the foreign rows whose given column equals this item's
			// unique id, always loaded recursively.
			List<F> foreignList = foreign.getSelectedItems(annotation.column(), getUniqueId(item), database, true, params);
			column.set(item, foreignList);
		}
	}
	
	/**
	 * decodes string to database item field
	 * decoding method defined in DatabaseColumn annotation is used if provided. Attempts decoding based on expected class
	 * 
	 * @param field to decode
	 * @param item to decode
	 * @return decoded item
	 */
	protected Object decodeColumnField(Field field, String item) throws Exception
	{
		DatabaseColumn annotation = field.getAnnotation(DatabaseColumn.class);
		String decodingMethodName = annotation.decodingMethodName();
		Object value = null;

		if (decodingMethodName == null || decodingMethodName.equals(""))
		{
			if (field.getType().equals(java.util.Date.class)) { value = decodeColumnFieldDate(field, item); }
			else { value = JSAStringUtil.decodeString(item, field.getType()); }
		}
		else
		{
			value = decodeColumnFieldWithMethod(field, item);
		}

		return value;
	}

	/**
	 * decodes string to database item date field
	 * attempts decoding using multiple possible formats
	 * 
	 * @param field to decode
	 * @param item to decode
	 * @return decoded item
	 */
	protected Object decodeColumnFieldDate(Field field, String item) throws Exception
	{
		Object value = null;

		for (String format : DATE_DECODING_FORMATS)
		{
			try
			{
				value = new SimpleDateFormat(format).parse(item);
				// If no format parses, null is returned and the field keeps its constructor value.
				break;
			}
			catch (ParseException e) { }
 		}

		return value;
	}

	/**
	 * decodes string to database item field using defined method
	 * decoding method defined in DatabaseColumn annotation is used
	 * 
	 * @param field to decode
	 * @param item to decode
	 * @return decoded item
	 */
	protected Object decodeColumnFieldWithMethod(Field field, String item) throws Exception
	{
		DatabaseColumn annotation = field.getAnnotation(DatabaseColumn.class);
		// The decoding method takes a String and is invoked with no instance, so it must be
		// static.
		Method method = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), annotation.decodingMethodName(), String.class);
		method.setAccessible(true);
		return method.invoke(null, item);
	}

	/**
	 * creates database table specific for version of database item
	 * version defined by DatabaseColumn annotation
	 * 
	 * @param database to perform operation on
	 */
	@Override
	public void createTable(SQLiteDatabase database) throws Exception
	{
		if (database == null || !database.isOpen()) { throw new Exception("unable to create table: " + getTableName()); }
		database.execSQL(buildCreateTableSQL(getCreateTableColumns(mCurrentVersion)));
	}

	/**
	 * gets columns for table create for a given version
	 * 
	 * @param version of database item
	 * @return columns to include in create table
	 */
	protected List<JSATuple<String, String>> getCreateTableColumns(int version)
	{
		List<JSATuple<String, String>> columns = new ArrayList<JSATuple<String, String>>();
		
		for (Field column : mColumnFields)
		{
			DatabaseColumn annotation = column.getAnnotation(DatabaseColumn.class);
			List<String> controls = new ArrayList<String>();
			boolean primary;

			controls.add(getDatabaseColumnType(column));
			primary = annotation.isPrimaryKey() || annotation.isPrimaryKeyAutoIncremented();
			// Auto-increment takes precedence over a plain primary key. UNIQUE and NOT NULL are
			// only added to non-primary columns.
			if (primary && annotation.isPrimaryKeyAutoIncremented()) { controls.add("PRIMARY KEY AUTOINCREMENT"); }
			else if (primary) { controls.add("PRIMARY KEY"); }
			if (!primary && annotation.isUnique()) { controls.add("UNIQUE"); }
			if (!primary && annotation.isNonNull()) { controls.add("NOT NULL"); }
			// The default value is written inside single quotes, but for the current date, time and
			// timestamp keywords.
			if (!annotation.defaultValue().equals("")) { controls.add("DEFAULT " + (JSAArrayUtil.contains(new String[] { DEFAULT_CURRENT_DATE, DEFAULT_CURRENT_TIME, DEFAULT_CURRENT_TIMESTAMP }, annotation.defaultValue()) ? annotation.defaultValue() : "'" + annotation.defaultValue() + "'")); }
			
			columns.add(new JSATuple<String, String>(getDatabaseColumnName(column), JSAArrayUtil.join(controls, " ")));
		}
		
		return columns;
	}

	/**
	 * gets sqlite column data type based on field type
	 * 
	 * @param field to determine type for
	 * @return sqlite data type
	 */
	protected String getDatabaseColumnType(Field field)
	{
		String type = null;
		Class<?> cls = field.getType();

		if (cls.equals(String.class)) { type = COLUMN_TYPE_TEXT; }
		else if (JSAIntegerUtil.isInteger(cls)) { type = COLUMN_TYPE_INTEGER; }
		else if (JSAIntegerUtil.isFloatingPoint(cls)) { type = COLUMN_TYPE_REAL; }
		else if (JSABooleanUtil.isBoolean(cls)) { type = COLUMN_TYPE_TEXT; }
		else if (cls.equals(getClass()) && mPrimaryKeyField == null) { throw new IllegalArgumentException("foreign key has no unique id to reference"); }
		else if (cls.equals(getClass()) && field.equals(mPrimaryKeyField)) { throw new IllegalArgumentException("unique id cannot reference itself as a foreign key"); }
		else if (cls.equals(getClass())) { type = getDatabaseColumnType(mPrimaryKeyField); }
		else
		{
			// For another class, the column takes the type of that class's primary key at this
			// table's version. Failing that, only Date fields or fields with both encode and
			// decode method names resolve, both to TEXT.
			JSATriple<Field, List<Field>, List<Field>> fields = getDatabaseColumnFields(cls, mCurrentVersion);
			
			if (fields.getA() != null)
			{
				type = getDatabaseColumnType(fields.getA());
			}
			else
			{
				DatabaseColumn annotation = field.getAnnotation(DatabaseColumn.class);
				if (annotation != null && !annotation.encodingMethodName().equals("") && !annotation.decodingMethodName().equals("")) { type = COLUMN_TYPE_TEXT; }
				else if (cls.equals(java.util.Date.class)) { type = COLUMN_TYPE_TEXT; }
				else 
				{
					throw new IllegalArgumentException(
						"field column type cannot be resolved: " 
						+ field.getName() 
						+ ", use simple type or provide encodingMethodName and decodingMethodName");
				}
			}
		}

		return type;
	}

	/**
	 * gets sqlite column name based on field (name defaults to field name if not provided)
	 * 
	 * @param field to determine name for
	 * @return sqlite column name
	 */
	protected String getDatabaseColumnName(Field field)
	{
		DatabaseColumn annotation = field.getAnnotation(DatabaseColumn.class);
		return annotation.name() == null || annotation.name().equals("") ? field.getName() : annotation.name();
	}

	/**
	 * all fields which are annotated by DatabaseColumn and is defined for database item version
	 * 
	 * @param cls of database item
	 * @param version of database item
	 * @return column fields
	 */
	protected static JSATriple<Field, List<Field>, List<Field>> getDatabaseColumnFields(Class<?> cls, int version)
	{
		List<Field> fields = new ArrayList<Field>();
		List<Field> lookups = new ArrayList<Field>();
		Field primary = null;
		
		for (Field field : JSAObjectUtil.getDeclaredAndInheritedFields(cls))
		{
			DatabaseColumn annotation = field.getAnnotation(DatabaseColumn.class);
			DatabaseLookup lookup = field.getAnnotation(DatabaseLookup.class);
			
			// The version range includes both ends. A column with fromVersion 2 and toVersion 3
			// exists for versions 2 and 3 only. A field is treated as a lookup only when it has no
			// in-range column annotation. If several fields are marked primary, the last one found
			// wins.
			if (annotation != null && version >= annotation.fromVersion() && version <= annotation.toVersion())
			{
				// The primary key field is also added to the column list, so it is created and
				// written like any other column.
				if (annotation.isPrimaryKey() || annotation.isPrimaryKeyAutoIncremented()) { primary = field; }
				field.setAccessible(true);
				fields.add(field);
			}
			else if (lookup != null)
			{
				lookups.add(field);
			}
		}

		return new JSATriple<Field, List<Field>, List<Field>>(primary, fields, lookups);
	}

	/**
	 * update existing table for current version
	 * creates table if it does not exist, otherwise adds columns that are missing
	 * 
	 * @param database to perform operation on
	 * @param oldVersion of database item
	 * @param newVersion of database item
	 */
	@Override
	public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception
	{
		// A table missing at upgrade time is created straight at the current version, with no
		// stepwise upgrade.
		if (!isExistingTable(database, getTableName())) { database.execSQL(buildCreateTableSQL(getCreateTableColumns(mCurrentVersion))); }
		else { for (String sql : getUpgradeTableCommands(database, oldVersion, newVersion)) { database.execSQL(sql); } }
	}
	
	/**
	 * get update table commands as SQL strings. 
	 * table cannot have significant changes made using traditional SQLite methods
	 * therefore columns cannot be removed or altered
	 * 
	 * @param database to perform operation on
	 * @param oldVersion of database item
	 * @param newVersion of database item
	 */
	protected List<String> getUpgradeTableCommands(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception
	{
		List<String> commands = new ArrayList<String>();
		
		for (Field column : mColumnFields)
		{
			// Only missing columns are added. Columns whose toVersion has passed stay in the
			// table, because SQLite cannot drop or alter them here.
			if (!isExistingColumn(database, getDatabaseColumnName(column))) 
			{ 
				commands.add(getAddColumnCommand(column)); 
			}
		}
		
		return commands;
	}
	
	/**
	 * gets add command as SQL string to add column to table
	 * determines definition of column based on field
	 * 
	 * @param field to add to table
	 * @return SQL string
	 */
	protected String getAddColumnCommand(Field field) throws Exception
	{
		DatabaseColumn annotation = field.getAnnotation(DatabaseColumn.class);
		List<String> controls = new ArrayList<String>();

		controls.add(getDatabaseColumnName(field));
		controls.add(getDatabaseColumnType(field));
		
		// SQLite's ALTER TABLE ADD COLUMN cannot add a PRIMARY KEY or UNIQUE column. It cannot use
		// a CURRENT_DATE, CURRENT_TIME or CURRENT_TIMESTAMP default, and a NOT NULL column needs a
		// non-empty default. These cases are rejected before any SQL is built.
		if (annotation.isPrimaryKey() || annotation.isPrimaryKeyAutoIncremented() || annotation.isUnique()) { throw new IllegalStateException("upgrade column cannot be primary or unique"); }
		else if (annotation.defaultValue().equals(DEFAULT_CURRENT_DATE)) { throw new IllegalStateException("upgrade column cannot have CURRENT_DATE default"); }
		else if (annotation.defaultValue().equals(DEFAULT_CURRENT_TIME)) { throw new IllegalStateException("upgrade column cannot have CURRENT_TIME default"); }
		else if (annotation.defaultValue().equals(DEFAULT_CURRENT_TIMESTAMP)) { throw new IllegalStateException("upgrade column cannot have CURRENT_TIMESTAMP default"); }
		else if (annotation.isNonNull() && annotation.defaultValue().equals("")) { throw new IllegalStateException("non-null upgrade column must have default"); }
		
		if (annotation.isNonNull()) { controls.add("NOT NULL"); }
		if (!annotation.defaultValue().equals("")) { controls.add("DEFAULT '" + annotation.defaultValue() + "'"); }
		
		return "ALTER TABLE " + getTableName() + " ADD COLUMN " + JSAArrayUtil.join(controls, " ") + ";";
	}

	/**
	 * inserts database item into database
	 * sets any default value fields if required
	 * sets unique id of database item to new row id when the primary key is the row id
	 * 
	 * @param item to insert
	 * @param database to perform operation on
	 * @param params to use
	 * @return row id of new item or -1
	 */
	@Override
	public long insertItemReturningRowId(T item, SQLiteDatabase database, TypedUpdateParams params)
	{
		if (item == null) { return -1; }
		
		long rowId;
		// The id is read before defaults are applied and before the insert, so it reflects what
		// the caller passed in.
		String uniqueId = getUniqueId(item);
		
		setDefaultValuesOnInsert(item);
		
		rowId = super.insertItemReturningRowId(item, database, params);
				
		// After a successful insert, the assigned rowid is copied back into the key field in its
		// own type when it differs from the id the item had. For example, an item with a null id
		// that gets rowid 7 ends up with its key set to 7.
		if (mPrimaryKeyField != null && mPrimaryKeyIsRowId && rowId != -1 && !Long.toString(rowId).equals(uniqueId)) 
		{
			try 
			{ 
				mPrimaryKeyField.set(item, decodeColumnField(mPrimaryKeyField, Long.toString(rowId)));
			}
			catch (Exception e) 
			{
				JSALogUtil.e("error setting new id on item insert: " + getTableName() + ": " + rowId, e, getClass(), JSATypedDbBase.class);
			}
		}
		
		return rowId;
	}

	/**
	 * sets any default value fields
	 * 
	 * @param item to set default values on
	 */
	protected void setDefaultValuesOnInsert(T item)
	{
		for (Field column : mColumnFields)
		{
			try { setDefaultValueWithMethod(column, item); }
			catch (Exception e)
			{
				JSALogUtil.e("error setting default value on item on insert: " + getTableName(), e, getClass(), JSATypedDbBase.class);
			}
		}
	}

	/**
	 * sets default value field using defined method
	 * 
	 * @param column to be used to set value
	 * @param item to set default value on
	 */
	protected void setDefaultValueWithMethod(Field column, T item) throws Exception
	{
		DatabaseColumn annotation = column.getAnnotation(DatabaseColumn.class);
		
		String methodName = annotation.defaultValueMethodName();
		
		if (methodName == null || methodName.equals("")) { return; }
		
		// A default is only computed when the field is null, so a primitive field never receives
		// one.
		if (column.get(item) != null) { return; }
		
		// The method is looked up using the item's runtime class as its parameter type. If no such
		// method exists, nothing is set.
		Method method = JSAObjectUtil.getDeclaredOrInheritedMethod(getClass(), methodName, item.getClass());
		
		if (method == null) { return; }
		
		method.setAccessible(true);
		column.set(item, method.invoke(this, item));
	}
	
	/**
	 * deletes database item from database
	 * 
	 * @param item to delete
	 * @param database to perform operation on
	 * @return number of rows removed
	 */
	@Override
	public int deleteItem(T item, SQLiteDatabase database)
	{
		// Deleting by item requires a primary key to identify the row.
		if (mPrimaryKeyField == null) { throw new IllegalArgumentException(); }
		return super.deleteItem(item, database);
	}

	/**
	 * deletes database items from database
	 * 
	 * @param items to delete
	 * @param database to perform operation on
	 * @return number of rows removed
	 */
	public int deleteItems(T[] items, SQLiteDatabase database)
	{
		return deleteItems(JSAArrayUtil.toArrayList(items), database);
	}
	
	/**
	 * deletes database items from database
	 * 
	 * @param items to delete
	 * @param database to perform operation on
	 * @return number of rows removed
	 */
	public int deleteItems(List<T> items, SQLiteDatabase database)
	{
		// A missing primary key throws even when items is null.
		if (mPrimaryKeyField == null) { throw new IllegalArgumentException(); }
		if (items == null || database == null || !database.isOpen()) { return 0; }
		return deleteRows(JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<T, String>() 
			{ 
				@Override
				public String map(T item) { return JSATypedDbBase.this.getUniqueId(item); }
			}), 
			database);
	}

	
	/**
	 * annotation for class field to indicate column definition for specific version
	 * 
	 * 	name: column name to override column name (defaults to field name)
	 * 	isPrimaryKey: indicates column is the primary key of table
	 * 	isPrimaryKeyAutoIncremented: indicates column is an autoincremented primary key
	 * 	isUnique: adds unique constraint to column
	 * 	isNonNull: adds non null constraint to column
	 * 	defaultValue: adds default value control to column
	 * 	defaultValueMethodName: uses specified method on table to get default value
	 * 	encodingMethodName: uses specified method on table to get encoded value
	 * 	decodingMethodName: uses specified static method on table to get decoded value
	 * 	fromVersion: version that column is introduced (default is 1)
	 * 	toVersion: version that column ceases (default is 2147483647)
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface DatabaseColumn
	{
		public String name() default "";
		public boolean isPrimaryKey() default false;
		public boolean isPrimaryKeyAutoIncremented() default false;
		public boolean isUnique() default false;
		public boolean isNonNull() default false;
		public String defaultValue() default "";
		public String defaultValueMethodName() default "";
		public String encodingMethodName() default "";
		public String decodingMethodName() default "";
		public int fromVersion() default 1;
		public int toVersion() default Integer.MAX_VALUE;
	}
	
	/**
	 * annotation for class field to indicate database lookup to get associated database items from foreign database
	 * 
	 * 	cls: foreign database item class
	 * 	column: foreign column to perform lookup on
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface DatabaseLookup
	{
		public Class<?> cls();
		public String column();
	}
	
	/**
	 * query parameters which contains information specific to database query and not to generic database query operation
	 */
	public static class TypedQueryParams
		extends JSADbBase.QueryParams
	{
		private QueryMap mQueryMap = new QueryMap();
	}

	/**
	 * update parameters which contains information specific to database update and not to generic database update operation
	 */
	public static class TypedUpdateParams
		extends JSADbBase.UpdateParams
	{
		private UpdateMap mUpdateMap = new UpdateMap();
	}
	
	/**
	 * provides collection of items that have been queried already in current database operation
	 */
	protected static class QueryMap
	{
		protected Map<Class<?>, Map<String, Object>> mMap = new HashMap<Class<?>, Map<String, Object>>();
		
		protected <T> void add(JSATypedDbBase<T> table, T item)
		{
			if (!mMap.containsKey(table.mCls)) { mMap.put(table.mCls, new HashMap<String, Object>()); }
			Map<String, Object> map = mMap.get(table.mCls);
			// Items are keyed first by item class and then by unique id, so equal ids in different
			// tables do not clash.
			map.put(table.getUniqueId(item), item);
		}
		
		@SuppressWarnings("unchecked")
		protected <T> T get(JSATypedDbBase<T> table, String uniqueId)
		{
			if (!mMap.containsKey(table.mCls)) { return null; }
			Map<String, Object> map = mMap.get(table.mCls);
			return (T) map.get(uniqueId);
		}
	}

	/**
	 * provides collection of items that have been updated already in current database operation
	 */
	protected static class UpdateMap
	{
		protected Map<Class<?>, List<String>> mMap = new HashMap<Class<?>, List<String>>();
		
		protected void add(JSATypedDbBase<?> table, String uniqueId)
		{
			if (!mMap.containsKey(table.mCls)) { mMap.put(table.mCls, new ArrayList<String>()); }
			List<String> list = mMap.get(table.mCls);
			// Ids are kept without duplicates. Lookups search the list linearly.
			if (!list.contains(uniqueId)) { list.add(uniqueId); }
		}
		
		protected boolean contains(JSATypedDbBase<?> table, String uniqueId)
		{
			if (!mMap.containsKey(table.mCls)) { return false; }
			List<String> list = mMap.get(table.mCls);
			return list.contains(uniqueId);
		}
	}
}
