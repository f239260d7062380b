package com.lormetix.adn.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.event.AdEvent;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.report.RetryManager;
import com.lormetix.adn.report.StatsSchema;
import com.lormetix.adn.task.queue.Priority;
import com.lormetix.adn.transport.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stats engine over a {@link StatsSchema} (EventStatsConfig): it keeps the events EventLogger
 * queued in its database (event records in the event table, performance records in the
 * performance table) until they are posted to the report URL. A post the server refuses is handed
 * to RetryManager as a type-1 record.
 */
public class StatsUploader extends SQLiteOpenHelper {
    /**
     * The gap in seconds between the end of one upload round and the start of the next, as
     * scheduled by SdkInitializer.
     */
    public static final long INTERVAL_SECONDS = 30;
    public static volatile StatsUploader instance;

    public final StatsSchema schema;

    public StatsUploader(Context context, StatsSchema schema) {
        super(context, schema.getDbSchema().getFileName(), null, schema.getDbSchema().getVersion());
        this.schema = schema;
    }

    public static synchronized StatsUploader getInstance() {
        if (instance == null) {
            // Built on first use from the app context.
            instance = new StatsUploader(AppContextHolder.get().getContext(), new EventStatsConfig());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : tables()) {
            // One event's JSON per row. AUTOINCREMENT keeps ids rising and never reuses them, so
            // ordering by id gives insert order.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : tables()) {
            // A version change throws stored records away instead of migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public final String[] tables() {
        return new String[]{schema.getDbSchema().getEventTable(), schema.getDbSchema().getPerformanceTable()};
    }

    /**
     * Moves what EventLogger queued into the database.
     */
    public synchronized void store() {
        SQLiteDatabase db = getWritableDatabase();
        for (AdEvent event : EventLogger.drain()) {
            ContentValues values = new ContentValues();
            values.put("body", event.toJson().toString());
            // Performance records go to the second table and every other event to the first.
            db.insert(event instanceof PerformanceEvent ? tables()[1] : tables()[0], null, values);
        }
    }

    /**
     * Stores, then posts every stored record in one request, unless reporting is off or the
     * config has named no report URL yet. The posted rows leave the database.
     */
    public synchronized void upload() {
        // Stores first, so events queued since the last round are part of this post.
        store();
        final String url = ConfigCacheWriter.getReportUrl();
        // While reporting is off or no URL is known, records stay in the database for a later
        // round.
        if (schema.getTransport().isDisabled() || url.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Rows are deleted here, before the post goes out. A failed post survives only as
        // RetryManager's record.
        JSONArray events = take(db, tables()[0]);
        JSONArray performance = take(db, tables()[1]);
        if (events.length() == 0 && performance.length() == 0) {
            return;
        }
        // An empty part is passed as null, so its key is not sent.
        final JSONObject body = schema.getTransport().createStore()
                .put("events", events.length() > 0 ? schema.getTransport().toJsonString(events) : null)
                .put("performance", performance.length() > 0 ? schema.getTransport().toJsonArray(performance) : null)
                .build();
        // Success needs no handling, because the rows are already gone.
        HttpClient.getInstance().send(schema.getTransport().createPost(url, body.toString()), Priority.Low, new ResponseCallback() {
            @Override
            public void onFailure(Request request, int code, JSONObject response) {
                RetryManager.getInstance().addFailedRecord(url, 1, null, body);
            }

            @Override
            public void onError(Request request, int code, Exception e) {
                RetryManager.getInstance().addFailedRecord(url, 1, null, body);
            }
        });
    }

    /**
     * Reads a table's records, oldest first, and deletes them.
     */
    public final JSONArray take(SQLiteDatabase db, String table) {
        JSONArray records = new JSONArray();
        long last = -1;
        try (Cursor cursor = db.query(table, new String[]{"id", "body"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                last = cursor.getLong(0);
                try {
                    // A body that does not parse is skipped, but its row is still deleted below.
                    records.put(new JSONObject(cursor.getString(1)));
                } catch (JSONException ignored) {
                }
            }
        }
        // Deletes up to the last id read. With no rows, last stays -1 and no row matches.
        db.delete(table, "id <= ?", new String[]{String.valueOf(last)});
        return records;
    }
}
