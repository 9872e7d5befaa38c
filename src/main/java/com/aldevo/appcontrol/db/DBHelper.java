/*
 * SQLite helper for the zuodun.db message store, which holds the single table tbMessage. onCreate
 * drops every table listed in TABLES and then creates them. onUpgrade simply reruns onCreate, so
 * raising DATABASE_VERSION deletes all stored messages.
 */
package com.aldevo.appcontrol.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "zuodun.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TB_MESSAGE = "tbMessage";
    /**
     * Drop list: a table added to createTables must also be listed here, or an upgrade keeps its
     * old schema because the create uses if not exists.
     */
    private static final String[] TABLES = {
            TB_MESSAGE
    };

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Drops run first so that a rerun from onUpgrade starts from empty tables; on a fresh
        // database they change nothing.
        ArrayList<String> dropSqls = dropTables();
        for (String sql : dropSqls) {
            db.execSQL(sql);
        }
        ArrayList<String> createSqls = createTables();
        for (String sql : createSqls) {
            db.execSQL(sql);
        }
    }

    //创建表
    private ArrayList<String> createTables() {
        ArrayList<String> sqls = new ArrayList<>();
        StringBuilder tbMessage = new StringBuilder();
        tbMessage.append("create table if not exists ");
        tbMessage.append(TB_MESSAGE);
        // _id autoincrements, isread defaults to 0 (unread), and publishtime is stored as an
        // integer.
        tbMessage.append("(_id integer primary key autoincrement,title varchar(200) not null,content varchar(2000) not null,isread smallint not null default 0,publishtime integer not null)");
        sqls.add(tbMessage.toString());
        return sqls;
    }

    //删除表
    private ArrayList<String> dropTables() {
        ArrayList<String> sqls = new ArrayList<>();
        int length = TABLES.length;
        for (int i = 0; i < length; i++) {
            String table=TABLES[i];
            sqls.add("drop table if exists " + table);
        }
        return sqls;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
