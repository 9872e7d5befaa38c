/*
 * Reads and writes tbMessage rows through DBHelper. Each method opens the database, runs one
 * statement with bound ? parameters and closes it before returning, so no connection is held
 * between calls. Read flags are stored as 1 or 0 and mapped back to a boolean.
 */
package com.aldevo.appcontrol.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldevo.appcontrol.bean.JMessage;

import java.util.ArrayList;

public class JMessageService {
    private static final String TAG = JMessageService.class.getSimpleName();
    private DBHelper dbHelper;

    public JMessageService(Context context){
        dbHelper = new DBHelper(context);
    }

    //增
    public void addMessage(String title, String content, boolean isRead, int publishTime){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "insert into " + DBHelper.TB_MESSAGE + "(title,content,isread,publishtime) values(?,?,?,?)";
        // Binding the values instead of concatenating them keeps quotes in the title or content
        // from changing the SQL.
        db.execSQL(sql,new Object[]{title,content, isRead ? 1 : 0,publishTime});
        db.close();
    }

    //删
    public void delMessage(int id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from " + DBHelper.TB_MESSAGE + " where _id = ?";
        // An id that matches no row deletes nothing and raises no error.
        db.execSQL(sql,new Object[]{id});
        db.close();
    }

    //更新阅读状态
    public void updateReadStatus(int id, boolean isRead){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "update " + DBHelper.TB_MESSAGE + " set isread=? where _id=?";
        db.execSQL(sql,new Object[]{isRead ? 1 : 0,id});
        db.close();
    }

    //查
    public ArrayList<JMessage> getAllMessage(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // There is no order by clause, so SQLite returns the rows in no guaranteed order.
        String sql = "select _id,title,content,isread,publishtime from " + DBHelper.TB_MESSAGE;
        Cursor cursor = db.rawQuery(sql,null);
        ArrayList<JMessage> messages = new ArrayList<>();
        while(cursor.moveToNext()){
            JMessage message = new JMessage();
            // Column indexes follow the select list, from 0 for _id to 4 for publishtime; any
            // isread value other than 1 reads as unread.
            message.setId(cursor.getInt(0));
            message.setTitle(cursor.getString(1));
            message.setContent(cursor.getString(2));
            message.setRead(cursor.getInt(3) == 1);
            message.setPublishTime(cursor.getInt(4));
            messages.add(message);
        }
        cursor.close();
        db.close();
        return messages;
    }
}
