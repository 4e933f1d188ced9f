/*
 * Checks the annotation-driven table mapper: fields marked DatabaseColumn become columns, a field
 * typed as another mapped class is stored as a reference to that row, and DatabaseLookup fills a
 * list from the rows whose named column points back. Owner and Pet refer to each other, and Pet
 * has columns added at versions 2 and 3 so that upgrades can be tested. Each test opens a helper
 * on a file, registers the tables, works through the writable database and closes the helper.
 */
package nz.co.meldavia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sytelix.android.tas.eo.database.table.TASDbTask;
import com.sytelix.android.tas.eo.model.TASTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase.DatabaseColumn;
import nz.co.meldavia.android.database.JSATypedDbBase.DatabaseLookup;

@RunWith(RobolectricTestRunner.class)
public class JSATypedDbBaseTest {

    public static class Owner {
        @DatabaseColumn(isPrimaryKeyAutoIncremented = true)
        public Integer id;
        @DatabaseColumn
        public String name;
        @DatabaseColumn
        public Pet favourite;
        /**
         * Filled on load with every Pet whose owner column holds this owner's id.
         */
        @DatabaseLookup(cls = Pet.class, column = "owner")
        public List<Pet> pets;
    }

    public static class Pet {
        @DatabaseColumn(isPrimaryKeyAutoIncremented = true)
        public Integer id;
        @DatabaseColumn
        public String name;
        @DatabaseColumn
        public Owner owner;
        @DatabaseColumn
        public Date born;
        @DatabaseColumn
        public boolean vaccinated;
        @DatabaseColumn
        public int legs = 4;
        /**
         * Takes the current date from the database when a row is inserted without it.
         */
        @DatabaseColumn(defaultValue = JSATypedDbBase.DEFAULT_CURRENT_DATE)
        public String added;
        @DatabaseColumn(fromVersion = 2, defaultValue = "brown")
        public String colour;
        /**
         * colour exists from version 2 and chip from version 3; chip is non-null with no default,
         * which rows written before the upgrade cannot satisfy.
         */
        @DatabaseColumn(fromVersion = 3, isNonNull = true)
        public String chip;
    }

    public static class OwnerTable extends JSATypedDbBase<Owner> {
        public OwnerTable(JSATypedDbHelper helper, int version) {
            super(helper, Owner.class, version);
        }
    }

    public static class PetTable extends JSATypedDbBase<Pet> {
        public PetTable(JSATypedDbHelper helper, int version) {
            super(helper, Pet.class, version);
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    private JSATypedDbHelper helper(int version) {
        // Every call uses the same file, so opening it again at a higher version upgrades the
        // tables an earlier helper wrote.
        JSATypedDbHelper helper = new JSATypedDbHelper(mContext, "pets.db", version);
        helper.addTable(new OwnerTable(helper, version));
        helper.addTable(new PetTable(helper, version));
        return helper;
    }

    private static Pet pet(String name, Owner owner) {
        Pet pet = new Pet();
        pet.name = name;
        pet.owner = owner;
        // The 123 ms part lets the round trip prove that milliseconds are kept.
        pet.born = new Date(1300000000123L);
        pet.vaccinated = true;
        return pet;
    }

    @Test
    public void tablesStoreUpdateQueryAndDeleteItemsWithForeignKeysAndLookups() {
        JSATypedDbHelper helper = helper(1);
        SQLiteDatabase database = helper.getWritableDatabase();
        JSATypedDbBase<Pet> pets = helper.getTable(Pet.class);
        JSATypedDbBase<Owner> owners = helper.getTable(Owner.class);
        assertNull(helper.getTable(String.class));

        Owner owner = new Owner();
        owner.name = "Ann";
        Pet rex = pet("Rex", owner);
        Pet tom = pet("Tom", owner);
        // Saving a pet whose owner has no id inserts the owner first and assigns its id.
        assertTrue(pets.insertOrUpdateItem(rex, database));
        assertEquals(Integer.valueOf(1), owner.id);
        assertEquals("Ann", pets.getItem("" + rex.id, database, true, null).owner.name);
        assertTrue(pets.insertOrUpdateItem(tom, database));
        assertEquals(Integer.valueOf(2), tom.id);
        Pet copy = pet("Copy", null);
        copy.id = tom.id;
        // Inserting a row whose id already exists returns -1 and leaves the id unchanged.
        assertEquals(-1, pets.insertItemReturningRowId(copy, database, null));
        assertEquals(tom.id, copy.id);
        owner.favourite = tom;
        assertTrue(owners.insertOrUpdateItem(owner, database));
        // With the third argument true, loading fills referenced objects; with false they stay
        // null, as checked below.
        assertEquals(tom.id, owners.getItem("" + owner.id, database, true, null).favourite.id);

        rex.name = "Rex II";
        assertTrue(pets.insertOrUpdateItem(rex, database));
        Pet loaded = pets.getItem("" + rex.id, database, true, null);
        assertEquals("Rex II", loaded.name);
        assertEquals(rex.born, loaded.born);
        assertTrue(loaded.vaccinated);
        assertEquals("Ann", loaded.owner.name);
        assertEquals(2, loaded.owner.pets.size());
        // The lookup list reuses the owner instance already loaded rather than a second copy.
        assertSame(loaded.owner, loaded.owner.pets.get(1).owner);
        assertNull(pets.getItem("" + rex.id, database, false, null).owner);
        assertEquals(Integer.valueOf(2), pets.getSelectedItems("name", "Tom", database, false, null).get(0).id);
        assertEquals(2, pets.getAllItems(database, false, null).size());
        assertEquals(1, owners.getAllItems(database, false, null).size());

        // The delete calls return the number of rows removed.
        assertEquals(1, pets.deleteItem(rex, database));
        assertNull(pets.getItem("" + rex.id, database, false, null));
        assertEquals(1, owners.deleteItems(Arrays.asList(owner), database));
        assertTrue(owners.getAllItems(database, false, null).isEmpty());
        helper.close();
    }

    @Test
    public void nullColumnsKeepConstructorValuesAndOldDatesDecode() {
        JSATypedDbHelper helper = helper(1);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", "Old");
        // Written straight to the table, bypassing the mapper: legs stays null, added gets its
        // column default, and born is text in an older format with whole seconds and a zone
        // offset.
        values.put("born", "20110313070640+0000");
        database.insert("PetTable", null, values);
        Pet old = helper.<Pet>getTable(Pet.class).getAllItems(database, false, null).get(0);
        // A null column leaves the value the field got at construction, here 4.
        assertEquals(4, old.legs);
        assertTrue(old.added, old.added.matches("\\d{4}-\\d{2}-\\d{2}"));
        // The text date decodes to the whole second, without the milliseconds the mapper would
        // keep.
        assertEquals(new Date(1300000000000L), old.born);
        helper.close();
    }

    @Test
    public void upgradeAddsNewColumnsButRefusesNonNullWithoutDefault() throws Exception {
        JSATypedDbHelper helper = helper(1);
        helper.<Pet>getTable(Pet.class).insertOrUpdateItem(pet("Rex", null), helper.getWritableDatabase());
        helper.close();

        helper = helper(2);
        SQLiteDatabase database = helper.getWritableDatabase();
        // Opening at version 2 adds colour, and the row written at version 1 reads the default
        // brown.
        assertEquals("brown", helper.<Pet>getTable(Pet.class).getAllItems(database, false, null).get(0).colour);
        try {
            // Upgrading to version 3 would add chip, which is non-null with no default, so
            // upgradeTable throws.
            new PetTable(helper, 3).upgradeTable(database, 2, 3);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("non-null upgrade column must have default", e.getMessage());
        }
        helper.close();
    }

    @Test
    public void taskTableStoresTasksAndStampsTheirCreation() {
        JSATypedDbHelper helper = new JSATypedDbHelper(mContext, "tasks.db", 1);
        helper.addTable(new TASDbTask(helper, 1));
        SQLiteDatabase database = helper.getWritableDatabase();
        TASTask task = new TASTask();
        task.taskName = "Plan";
        task.deadline = new Date(1700000000000L);
        task.closedDate = new Date(1600000000000L);
        // TASDbTask maps TASTask; the deadline and closed dates come back unchanged.
        helper.<TASTask>getTable(TASTask.class).insertOrUpdateItem(task, database);
        TASTask loaded = helper.<TASTask>getTable(TASTask.class).getItem("" + task.id, database, false, null);
        assertEquals(task.deadline, loaded.deadline);
        assertEquals(task.closedDate, loaded.closedDate);
        // Insertion stamps creationDate with the current time, checked to within a minute.
        assertNotNull(loaded.creationDate);
        assertTrue(Math.abs(loaded.creationDate.getTime() - System.currentTimeMillis()) < 60000);
        // An impact that was never set reads back as -1.
        assertEquals(-1, loaded.impactId);
        helper.close();
    }
}
