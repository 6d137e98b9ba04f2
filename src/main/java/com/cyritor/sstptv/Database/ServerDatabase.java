package com.cyritor.sstptv.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyritor.sstptv.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers the user has saved, one of them active.
 */
public class ServerDatabase extends SQLiteOpenHelper {
    /**
     * Shared by the whole process. It is null until createInstance runs, and getInstance returns
     * that null.
     */
    static ServerDatabase instance;

    ServerDatabase(Context context) {
        super(context, "servers.db", null, 1);
    }

    public static void createInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the helper never holds on to an Activity.
            instance = new ServerDatabase(context.getApplicationContext());
        }
    }

    public static ServerDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New rows start with active 0. setActive leaves 1 on at most one row.
        db.execSQL("CREATE TABLE servers (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT, mac TEXT, "
                + "username TEXT, password TEXT, active INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Server> getServers() {
        List<Server> servers = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id, name, host, mac, username, password, active FROM servers ORDER BY id", null);
        while (c.moveToNext()) {
            // The indexes follow the SELECT: 0 is id and 6 is active.
            Server s = new Server(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
            s.username = c.getString(4);
            s.password = c.getString(5);
            s.active = c.getInt(6) == 1;
            servers.add(s);
        }
        c.close();
        return servers;
    }

    public void addServer(Server s) {
        ContentValues values = new ContentValues();
        values.put("name", s.name);
        values.put("host", s.host);
        values.put("mac", s.mac);
        values.put("username", s.username);
        values.put("password", s.password);
        // insert returns the new row id, or -1 on failure, and that becomes the server's id.
        s.id = (int) getWritableDatabase().insert("servers", null, values);
    }

    public void setActive(Server s) {
        SQLiteDatabase db = getWritableDatabase();
        // One statement sets this row and clears all others. Only this object's flag changes in
        // memory; other Server objects keep their old value.
        db.execSQL("UPDATE servers SET active = CASE WHEN id = ? THEN 1 ELSE 0 END", new Object[]{s.id});
        s.setActive(true);
    }
}
