/*
 * Keeps a local SQLite log of auctions and the per-partner items recorded for them. A single
 * shared instance wraps an SQLiteOpenHelper, and every public method is synchronized on that
 * instance, so callers can lock it to group several calls. storeAuctionItem finds or creates the
 * parent auction row by auction id and links the item to its key. getAllAuctions reads every
 * auction back with its items, and deleteAll empties both tables, rebuilding them once keys pass
 * 64. Errors are logged and turned into null, 0 or empty results instead of being thrown.
 */
package com.elmelia.ads.chocolate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class TrackingDatabase {

    // Singleton
    private static TrackingDatabase instance;

    /**
     * The first caller's context is the one given to the helper; later calls ignore their context.
     */
    public static synchronized TrackingDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingDatabase(context);
        }

        return instance;
    }

    // Constructors
    private TrackingDatabase(Context context) {
        // SQLiteOpenHelper opens lazily, so the database file is not created until the first
        // getReadableDatabase or getWritableDatabase call.
        database = new TrackingDatabaseHelper(context, null, null, 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Inner Classes
    // ---------------------------------------------------------------------------------------------

    static class Auction {
        int primaryKey;
        String auctionId;
        String sdkVersion;

        /**
         * Filled only by getAllAuctions; an Auction built anywhere else starts with an empty list.
         */
        List<AuctionItem> items = new ArrayList<>(32);
    }

    static class AuctionItem {
        /**
         * Zero means not yet stored. storeAuctionItem skips items with a non-zero rowId and sets
         * this field from the insert.
         */
        int rowId;
        /**
         * Points at Auction.primaryKey; storeAuctionItem sets it from the parent auction before
         * the insert.
         */
        int auctionKey;
        String partnerId;
        String measure;
        String responseTime;
        String yield;
        String priority;
        String auctionId;
        String auctionSecret;
        String timestamp;
        /**
         * Holds whatever the caller puts there; TrackingHelper keeps the tracker endpoint in it.
         */
        String extra1;
        String extra2;
        String extra3;
    }

    // ---------------------------------------------------------------------------------------------
    // Data Members
    // ---------------------------------------------------------------------------------------------

    private TrackingDatabaseHelper database;

    public static final String getDatabaseName() {
        return "chocolate_mediation_history.db";
    }

    // ---------------------------------------------------------------------------------------------
    // Database Helpers
    // ---------------------------------------------------------------------------------------------

    private void createIndexes(SQLiteDatabase db) {
        // Each index is created in its own try, so a failure on the first still lets the second be
        // attempted.
        try {
            db.execSQL(
                    String.format(
                            "CREATE INDEX %s ON %s(%s);",
                            "chocolate_auction_auctionIdIndex",
                            "chocolate_auction",
                            "auctionId"
                    )
            );
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error creating database index: ", e);
        }

        try {
            db.execSQL(
                    String.format(
                            "CREATE INDEX %s ON %s(%s);",
                            "chocolate_auction_item_aucPkIdIndex",
                            "chocolate_auction_item",
                            "aucPkId"
                    )
            );
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error creating database index: ", e);
        }
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists chocolate_auction");
        db.execSQL("drop table if exists chocolate_auction_item");
    }

    // ---------------------------------------------------------------------------------------------
    // Creating Databases & CRUD Utils
    // ---------------------------------------------------------------------------------------------

    private void createTables(SQLiteDatabase db) {
        // Both tables share one try, so if the auction table fails to create, the item table is
        // not attempted either.
        try {
            db.execSQL(
                    "CREATE TABLE chocolate_auction ( " +
                            "aucPkId INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "auctionId TEXT, " +
                            "sdkVersion TEXT " +
                            ")"
            );

            db.execSQL(
                    "CREATE TABLE chocolate_auction_item ( " +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "aucPkId INTEGER DEFAULT 0, " +
                            "partnerId TEXT, " +
                            "measure TEXT, " +
                            "responseTime TEXT, " +
                            "yield TEXT, " +
                            "pri TEXT, " +
                            "auctionId TEXT, " +
                            "auctionSecret TEXT, " +
                            "timestamp TEXT, " +
                            "extra1 TEXT, " +
                            "extra2 TEXT, " +
                            "extra3 TEXT " +
                            "); "
            );
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error creating database.  Very bad: ", e);
        }
    }

    /**
     * values must hold aucPkId and id, since getAsInteger returns null for a missing key and
     * unboxing that null into the int fields throws.
     */
    private AuctionItem toAuctionItem(ContentValues values) {
        AuctionItem item = new AuctionItem();
        item.auctionKey = values.getAsInteger("aucPkId");
        item.auctionId = values.getAsString("auctionId");
        item.auctionSecret = values.getAsString("auctionSecret");
        item.rowId = values.getAsInteger("id");
        item.measure = values.getAsString("measure");
        item.partnerId = values.getAsString("partnerId");
        item.priority = values.getAsString("pri");
        item.responseTime = values.getAsString("responseTime");
        item.timestamp = values.getAsString("timestamp");
        item.yield = values.getAsString("yield");
        item.extra1 = values.getAsString("extra1");
        item.extra2 = values.getAsString("extra2");
        item.extra3 = values.getAsString("extra3");
        return item;
    }

    private ContentValues itemToValues(AuctionItem item) {
        ContentValues values = new ContentValues();
        // No id is put, so each replace inserts a new row with a fresh AUTOINCREMENT id rather
        // than overwriting an existing item.
        values.put("aucPkId", item.auctionKey);
        values.put("auctionId", item.auctionId);
        values.put("auctionSecret",item.auctionSecret);
        values.put("extra1", item.extra1);
        values.put("extra2",item.extra2);
        values.put("extra3",item.extra3);
        values.put("measure", item.measure);
        values.put("partnerId", item.partnerId);
        values.put("pri", item.priority);
        values.put("responseTime", item.responseTime);
        values.put("timestamp", item.timestamp);
        values.put("auctionSecret", item.auctionSecret);
        values.put("yield", item.yield);
        return values;
    }

    private Auction toAuction(ContentValues values) {
        Auction auction = new Auction();
        auction.auctionId = values.getAsString("auctionId");
        auction.primaryKey = values.getAsInteger("aucPkId");
        auction.sdkVersion = values.getAsString("sdkVersion");
        return auction;
    }

    /**
     * aucPkId is left out so the database assigns the key on insert.
     */
    private ContentValues auctionToValues(Auction auction) {
        ContentValues values = new ContentValues();
        values.put("auctionId", auction.auctionId);
        values.put("sdkVersion", auction.sdkVersion);
        return values;
    }

    // ---------------------------------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------------------------------

    public synchronized Auction getAuction(String auctionId) {
        Auction auction;
        try {
            SQLiteDatabase db = database.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "select * from chocolate_auction where auctionId = ?",
                    new String[]{String.valueOf(auctionId)}
            );

            ContentValues values = new ContentValues();
            auction = null;
            // Only the first matching row is read. Null is returned when no row matches or the
            // query fails.
            if (cursor.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                auction = toAuction(values);
            }

            cursor.close();
            return auction;
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error in getting auction: ", e);
        }
        return null;
    }

    public synchronized void storeAuction(Auction auction) {
        // A non-zero key means the auction was already stored, so it is not inserted again.
        if (auction.primaryKey != 0) {
            return;
        }
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            long rowId = db.replace(
                    "chocolate_auction",
                    null,
                    auctionToValues(auction)
            );
            // The new row id becomes the auction's key, which storeAuctionItem then copies into
            // each item's aucPkId.
            auction.primaryKey = (int)rowId;
            ChocolateLogger.i("TrackingDb", "inserted auction: rowId: " + rowId);
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error in storing: ", e);
        }
    }

    public synchronized void storeAuctionItem(AuctionItem item) {
        if (item.rowId != 0) {
            return;
        }

        // Finds the parent auction by id or creates it. These nested synchronized calls re-enter
        // the same lock, so no other thread's call on this instance can run between the lookup and
        // the insert.
        Auction auction = getAuction(item.auctionId);
        if (auction == null) {
            auction = new Auction();
            // New auctions carry the same version string that TrackingHelper.buildPayload sends.
            auction.sdkVersion = "2.8.11";
            auction.auctionId = item.auctionId;
            storeAuction(auction);
        }

        item.auctionKey = auction.primaryKey;

        try {
            SQLiteDatabase db = database.getWritableDatabase();

            long rowId = db.replace(
                    "chocolate_auction_item",
                    null,
                    itemToValues(item)
            );

            item.rowId = (int)rowId;

            ChocolateLogger.i("TrackingDb", "inserted auction item: rowId: " + rowId);
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error in storing: ", e);
        }
    }

    public synchronized int deleteAll() {
        try {
            SQLiteDatabase db = database.getWritableDatabase();

            // The highest auction key is read before the rows are deleted, because afterwards the
            // table is empty.
            int primaryKey = getCurrentPrimaryKey(db);
            // A where clause of "1" matches every row, so delete removes all rows and returns how
            // many it removed.
            int numDeletedAuctions = db.delete("chocolate_auction", "1", null);
            int numDeletedAuctionItems = db.delete("chocolate_auction_item", "1", null);

            ChocolateLogger.d("TrackingDb",
                    "pk max: " + primaryKey
                        + " deleted " + numDeletedAuctions + " auctions. "
                        + numDeletedAuctionItems + " auction items."
            );

            // Once keys exceed 64, the emptied tables are dropped and recreated, which also drops
            // SQLite's AUTOINCREMENT counters. Example: after a maximum key of 65, the next
            // auction gets key 1 instead of 66.
            if (primaryKey > 64) {
                dropTables(db);
                createTables(db);
                createIndexes(db);
            }

            // Returns the number of items removed, not auctions; 0 also comes back when the call
            // fails.
            return numDeletedAuctionItems;
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error in deleting all rss: ", e);
        }
        return 0;
    }

    /**
     * Returns 0 when the query fails.
     */
    private int getCurrentPrimaryKey(SQLiteDatabase db) {
        int primaryKey = 0;

        try {
            Cursor cursor = db.rawQuery(
                    String.format("select max(aucPkId) from chocolate_auction"),
                    null
            );
            if (cursor != null) {
                cursor.moveToFirst();
                primaryKey = cursor.getInt(0);
            }
            cursor.close();

        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "getCurrentPrimaryKey(): ", e);
        }

        return primaryKey;
    }

    public synchronized List<Auction> getAllAuctions() {
        List<Auction> auctions = new ArrayList<>();
        try {
            SQLiteDatabase db = database.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    String.format("select * from chocolate_auction"),
                    null
            );

            ContentValues values = new ContentValues();
            // One ContentValues is reused; each row writes every column into it, overwriting the
            // previous row's values.
            while (cursor.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                Auction auction = toAuction(values);
                auctions.add(auction);
                // Items are loaded with a separate query per auction, matched on the auction's
                // primary key.
                auction.items.addAll(getAuctionItems(auction.primaryKey));
            }

            cursor.close();
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error in getting all auctions: ", e);
        }
        return auctions;
    }

    /**
     * Not synchronized itself; getAllAuctions calls it while already holding the instance lock.
     */
    private List<AuctionItem> getAuctionItems(int primaryKey) {
        List<AuctionItem> items = new ArrayList<>();

        try {
            SQLiteDatabase db = database.getReadableDatabase();
            // The key is an int, so concatenating it into the SQL cannot inject text.
            Cursor cursor = db.rawQuery(
                    String.format(
                            "select * from chocolate_auction_item where aucPkId = "
                                + primaryKey
                    ),
                    null
            );

            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                items.add(toAuctionItem(values));
            }

            cursor.close();
        } catch (Throwable e) {
            ChocolateLogger.e("TrackingDb", "Error in getting auction items: ", e);
        }

        return items;
    }

    private class TrackingDatabaseHelper extends SQLiteOpenHelper {

        public TrackingDatabaseHelper(
                Context context,
                String name,
                SQLiteDatabase.CursorFactory factory,
                int version
        ) {
            // The name and factory arguments are ignored; the helper always opens the file named
            // by getDatabaseName.
            super(context, TrackingDatabase.getDatabaseName(), null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
            createIndexes(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables, discarding the stored tracking rows, and
            // rebuilds them through onCreate.
            db.execSQL("DROP TABLE IF EXISTS chocolate_auction");
            db.execSQL("DROP TABLE IF EXISTS chocolate_auction_item");
            onCreate(db);
        }
    }
}
