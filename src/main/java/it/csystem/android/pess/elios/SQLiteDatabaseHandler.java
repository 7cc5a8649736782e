/*
 * Stores camera presets in a local SQLite database through SQLiteOpenHelper. Each row holds a
 * preset name, four camera IDs and the name of the profile it belongs to. The pair (name,
 * profile_name) is the primary key, so a preset name only has to be unique within one profile.
 * Every public method opens the database, runs one statement or query, closes it again, and maps
 * rows to and from Preset by column position. Rows are tied to profiles by name only, so renaming
 * or deleting a profile needs updateProfilePreset or deleteFromProfile to keep the presets in
 * step.
 */
package it.csystem.android.pess.elios;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SQLiteDatabaseHandler extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "PresetDB";
    private static final String TABLE_NAME = "Preset";

    private static final String KEY_NAME = "name";
    private static final String KEY_CAM1 = "cam1_id";
    private static final String KEY_CAM2 = "cam2_id";
    private static final String KEY_CAM3 = "cam3_id";
    private static final String KEY_CAM4 = "cam4_id";
    private static final String KEY_PROFILE_NAME = "profile_name";

    /**
     * Order matters: the row readers take name from index 0, cameras from 1 to 4 and profile_name
     * from 5. CREATE TABLE uses the same order, which allPreset relies on when it runs SELECT *.
     */
    private static final String[] COLUMNS = {KEY_NAME,KEY_CAM1,KEY_CAM2,KEY_CAM3,KEY_CAM4, KEY_PROFILE_NAME};


    public SQLiteDatabaseHandler (Context context) {
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_PRESET_TABLE = "CREATE TABLE "+ TABLE_NAME+" ( " +
                KEY_NAME+" TEXT, " +
                KEY_CAM1+" INTEGER, "+
                KEY_CAM2+" INTEGER, "+
                KEY_CAM3+" INTEGER, "+
                KEY_CAM4+" INTEGER, "+
                KEY_PROFILE_NAME+" TEXT, "+
                "PRIMARY KEY(" + KEY_NAME + "," +KEY_PROFILE_NAME+ ")" +
                ")";
        db.execSQL(CREATE_PRESET_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int olderVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so all saved presets are lost
        // when DATABASE_VERSION is raised.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        this.onCreate(db);
    }

    public void deleteOne (Preset preset) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on both key columns, so it deletes at most one row. A preset that is not stored
        // is not an error.
        db.delete(TABLE_NAME,KEY_NAME+" = ? and "+KEY_PROFILE_NAME+" = ? " ,
                new String[] {String.valueOf(preset.name),preset.profile_name});
        db.close();
        return;
    }

    public void deleteFromProfile(String profile_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME,KEY_PROFILE_NAME+" = ?" ,
                new String[] {String.valueOf(profile_name)});
        db.close();
        return;
    }



    public Preset getPresetNameAndProfile(String name, String profile)  {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,COLUMNS," "+KEY_NAME+ " = ? AND "+KEY_PROFILE_NAME+" =?",
                new String[]{String.valueOf(name),String.valueOf(profile)},
                null,null,null,null);

        if (cursor != null)
            cursor.moveToFirst();
        // With no matching row the caller gets null, after the cursor and database are closed.
        if (cursor.getCount()==0) {
            cursor.close();
            db.close();
            return null;
        }


        Preset preset = new Preset();
        preset.name = cursor.getString(0);
        preset.profile_name =cursor.getString(5);
        // Camera IDs are read as text and parsed, so a NULL column makes parseInt throw
        // NumberFormatException.
        preset.cameras_list_id[0] = Integer.parseInt(cursor.getString(1));
        preset.cameras_list_id[1] = Integer.parseInt(cursor.getString(2));
        preset.cameras_list_id[2] = Integer.parseInt(cursor.getString(3));
        preset.cameras_list_id[3] = Integer.parseInt(cursor.getString(4));

        cursor.close();
        db.close();

        return preset;
    }

    public void addPreset (Preset preset) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME,preset.name);
        values.put(KEY_PROFILE_NAME,preset.profile_name);
        values.put(KEY_CAM1,preset.cameras_list_id[0]);
        values.put(KEY_CAM2,preset.cameras_list_id[1]);
        values.put(KEY_CAM3,preset.cameras_list_id[2]);
        values.put(KEY_CAM4,preset.cameras_list_id[3]);

        // A name and profile pair that already exists violates the primary key. insert then
        // returns -1 instead of throwing and the existing row is kept, so changing a stored preset
        // needs updatePreset.
        db.insert(TABLE_NAME,null,values);
        db.close();
    }

    public List<Preset> allPreset () {
        // Returns an empty list, never null, when the table has no rows.
        List<Preset> presets = new LinkedList<>();
        Preset preset;

        String query = "SELECT  * FROM " +TABLE_NAME;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query,null);

        if (cursor.moveToFirst()){
            do {
                preset = new Preset();
                preset.name = cursor.getString(0);
                preset.profile_name =cursor.getString(5);
                preset.cameras_list_id[0] = Integer.parseInt(cursor.getString(1));
                preset.cameras_list_id[1] = Integer.parseInt(cursor.getString(2));
                preset.cameras_list_id[2] = Integer.parseInt(cursor.getString(3));
                preset.cameras_list_id[3] = Integer.parseInt(cursor.getString(4));

                presets.add(preset);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return presets;
    }

    public List<Preset> allProfilePreset (String profile_name) {
        List<Preset> presets = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME,COLUMNS,KEY_PROFILE_NAME +" =?",
                new String[]{String.valueOf(profile_name)},
                null,null,null,null);
        // An unknown profile name gives an empty list, never null.
        if (cursor.getCount()==0) {
            cursor.close();
            db.close();
            return presets;
        }

        if (cursor.moveToFirst()){
            do {
                Preset preset = new Preset();
                preset.name = cursor.getString(0);
                preset.profile_name =cursor.getString(5);
                preset.cameras_list_id[0] = Integer.parseInt(cursor.getString(1));
                preset.cameras_list_id[1] = Integer.parseInt(cursor.getString(2));
                preset.cameras_list_id[2] = Integer.parseInt(cursor.getString(3));
                preset.cameras_list_id[3] = Integer.parseInt(cursor.getString(4));
                presets.add(preset);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return presets;
    }

    public int updatePreset (Preset preset) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, preset.name);
        values.put(KEY_PROFILE_NAME, preset.profile_name);
        values.put(KEY_CAM1, preset.cameras_list_id[0]);
        values.put(KEY_CAM2,preset.cameras_list_id[1]);
        values.put(KEY_CAM3,preset.cameras_list_id[2]);
        values.put(KEY_CAM4,preset.cameras_list_id[3]);

        // The key columns are also the WHERE columns, so this can rewrite the cameras but cannot
        // rename a preset: the name and profile written back are the ones matched. Returns the
        // number of rows changed, which is 0 if the preset does not exist.
        int r = db.update(TABLE_NAME,values,KEY_NAME+" = ? and "+KEY_PROFILE_NAME+" = ? ",
                new String[] {String.valueOf(preset.name),preset.profile_name});

        db.close();
        return r;
    }

    public int updateProfilePreset (String new_name, String old_name) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PROFILE_NAME, new_name);
        // Moves every preset of old_name to new_name, as needed when a profile is renamed, and
        // returns the row count. If new_name already has a preset with the same name, the two rows
        // collide on the primary key.
        int r = db.update(TABLE_NAME,values,KEY_PROFILE_NAME+" = ? ",
                new String[] {old_name});
        db.close();
        return r;
    }
}
