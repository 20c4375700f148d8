package com.jaldabex.happy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldabex.happy.entity.Fellow;
import com.jaldabex.happy.entity.Hobby;
import com.jaldabex.happy.entity.Hot;
import com.jaldabex.happy.entity.Like;

/**
 * 本机记录的登录用户的操作：点赞、收藏、关注、每天加的人气
 */
public class JokeDao {

    /**
     * Raising DB_VERSION runs onUpgrade, which drops all four tables, so every record kept on this
     * phone is lost.
     */
    private static final String DB_NAME = "happy.db";
    private static final int DB_VERSION = 1;

    private static final String T_LIKE = "t_like";
    private static final String T_COLLECT = "t_collect";
    private static final String T_FELLOW = "t_fellow";
    private static final String T_HOT = "t_hot";

    private static DbHelper dbHelper;
    private static Context dbContext;

    /**
     * 数据库
     */
    static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Each UNIQUE constraint is what makes add() ignore a repeated record; without it a second
         * add would insert a duplicate row.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // 点赞：用户uid赞了帖子oid
            db.execSQL("CREATE TABLE " + T_LIKE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " oid TEXT NOT NULL, uid TEXT NOT NULL, UNIQUE(oid, uid))");
            // 收藏：用户uid收藏了帖子jid
            db.execSQL("CREATE TABLE " + T_COLLECT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " jid TEXT NOT NULL, uid TEXT NOT NULL, UNIQUE(jid, uid))");
            // 关注：用户uid关注了did
            db.execSQL("CREATE TABLE " + T_FELLOW + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " uid TEXT NOT NULL, did TEXT NOT NULL, nick TEXT, UNIQUE(uid, did))");
            // 人气：用户uid在date这天给wid加了人气
            db.execSQL("CREATE TABLE " + T_HOT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " uid TEXT NOT NULL, wid TEXT NOT NULL, date TEXT NOT NULL, UNIQUE(uid, wid, date))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards the data rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS " + T_LIKE);
            db.execSQL("DROP TABLE IF EXISTS " + T_COLLECT);
            db.execSQL("DROP TABLE IF EXISTS " + T_FELLOW);
            db.execSQL("DROP TABLE IF EXISTS " + T_HOT);
            onCreate(db);
        }
    }

    /**
     * Synchronized so concurrent first calls share one helper. A new helper is built whenever a
     * different application context arrives.
     */
    private static synchronized SQLiteDatabase getDb(Context ctx) {
        // Uses ctx itself when there is no application context.
        Context app = ctx.getApplicationContext();
        if (app == null) {
            app = ctx;
        }
        if (dbHelper == null || dbContext != app) {
            dbHelper = new DbHelper(app);
            dbContext = app;
        }
        return dbHelper.getWritableDatabase();
    }

    /**
     * 是否存在记录
     */
    private static boolean exist(Context ctx, String table, String where, String... args) {
        // A null argument can never match the NOT NULL columns, so the answer is false without a
        // query. Android's query would throw on a null bind value.
        for (String arg : args) {
            if (arg == null) {
                return false;
            }
        }
        Cursor cursor = null;
        try {
            // The limit of "1" is used because only whether a row exists matters.
            cursor = getDb(ctx).query(table, new String[]{"_id"}, where, args, null, null, null, "1");
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 添加记录，已存在时不重复添加
     */
    private static void add(Context ctx, String table, ContentValues values) {
        // Any null value except nick drops the insert silently; nick is the only nullable column.
        for (String key : values.keySet()) {
            if (!"nick".equals(key) && values.get(key) == null) {
                return;
            }
        }
        // CONFLICT_IGNORE keeps the first row, so a second addFellow with another nick does not
        // update it.
        getDb(ctx).insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    //*************************** 点赞 ***************************

    public static boolean existLike(Context ctx, String oid, String uid) {
        return exist(ctx, T_LIKE, "oid=? AND uid=?", oid, uid);
    }

    public static void addLike(Context ctx, Like like) {
        ContentValues values = new ContentValues();
        values.put("oid", like.getOid());
        values.put("uid", like.getUid());
        add(ctx, T_LIKE, values);
    }

    //*************************** 收藏 ***************************

    public static boolean existCollect(Context ctx, String jid, String uid) {
        return exist(ctx, T_COLLECT, "jid=? AND uid=?", jid, uid);
    }

    public static void addCollect(Context ctx, Hobby hobby) {
        ContentValues values = new ContentValues();
        values.put("jid", hobby.getJid());
        values.put("uid", hobby.getUid());
        add(ctx, T_COLLECT, values);
    }

    //*************************** 关注 ***************************

    public static boolean existFellow(Context ctx, String uid, String did) {
        return exist(ctx, T_FELLOW, "uid=? AND did=?", uid, did);
    }

    public static void addFellow(Context ctx, Fellow fellow) {
        ContentValues values = new ContentValues();
        values.put("uid", fellow.getUid());
        values.put("did", fellow.getDid());
        values.put("nick", fellow.getNick());
        add(ctx, T_FELLOW, values);
    }

    public static void delFellow(Context ctx, Fellow fellow) {
        // A record with a null key cannot exist, and a null bind value would throw.
        if (fellow.getUid() == null || fellow.getDid() == null) {
            return;
        }
        getDb(ctx).delete(T_FELLOW, "uid=? AND did=?", new String[]{fellow.getUid(), fellow.getDid()});
    }

    //*************************** 人气 ***************************

    public static boolean existHot(Context ctx, String uid, String wid, String date) {
        // date is compared as text, so every caller must format the same day identically.
        return exist(ctx, T_HOT, "uid=? AND wid=? AND date=?", uid, wid, date);
    }

    public static void addHot(Context ctx, Hot hot) {
        ContentValues values = new ContentValues();
        values.put("uid", hot.getUid());
        values.put("wid", hot.getWid());
        values.put("date", hot.getDate());
        add(ctx, T_HOT, values);
    }
}
