/*
 * Decides whether ad requests may go ahead, based on video playback history. Timestamps of plays,
 * start timeouts and stuck playbacks are kept in three queues, saved as JSON in PrefsStore under
 * "statistics_data", and pruned to a configured time window. VideoEventTracker feeds the queues
 * through recordEvent, which appends the server time and saves all three. AdRequester asks
 * shouldRequest before each request. The lazily created singleton loads config, then saved data,
 * then prunes, in that order.
 */
package com.lormetix.adn.request;

import android.text.TextUtils;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.prefs.PrefsStore;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.video.callback.TimingTask;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestStatistics {
    /**
     * Volatile together with the second null check inside the lock makes sure only one instance is
     * built when threads race on the first call.
     */
    public static volatile RequestStatistics instance;

    public boolean enabled;
    public int minSampleSize;
    public long windowMillis;
    public double maxStartTimeoutRate;
    public double maxLagRate;
    public boolean active = true;
    /**
     * Each queue holds server-time milliseconds in insertion order with the oldest at the head.
     * pruneQueue depends on this order.
     */
    public LinkedBlockingQueue<Long> playEvents = new LinkedBlockingQueue<>();
    public LinkedBlockingQueue<Long> startTimeoutEvents = new LinkedBlockingQueue<>();
    public LinkedBlockingQueue<Long> stuckTimeoutEvents = new LinkedBlockingQueue<>();

    /**
     * Reads the config first, so pruning uses the configured window.
     */
    public RequestStatistics() {
        loadConfig();
        loadStatistics();
        pruneExpired();
    }

    public static RequestStatistics getInstance() {
        if (instance == null) {
            synchronized (RequestStatistics.class) {
                if (instance == null) {
                    instance = new RequestStatistics();
                }
            }
        }
        return instance;
    }

    /**
     * A null array gives an empty queue, and entries that are not numbers become 0.
     */
    public final LinkedBlockingQueue<Long> parseQueue(JSONArray array) {
        LinkedBlockingQueue<Long> queue = new LinkedBlockingQueue<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                queue.add(array.optLong(i, 0));
            }
        }
        return queue;
    }

    public void loadConfig() {
        enabled = ConfigManager.getInstance().getIntOr("odcjsrae", "", 1) == 1;
        minSampleSize = ConfigManager.getInstance().getIntOr("odcvptm", "", 5);
        int windowDays = ConfigManager.getInstance().getIntOr("odcvset", "", 5);
        // Days are turned into milliseconds with a long factor, so large values don't overflow
        // int. Example: 5 days gives 432,000,000.
        windowMillis = windowDays * 86400000L;
        // The setting is a percent turned into a fraction: 50 gives 0.5, and 20 gives 0.2 for
        // maxLagRate below.
        maxStartTimeoutRate = ConfigManager.getInstance().getIntOr("odcvstot", "", 50) / 100.0;
        maxLagRate = ConfigManager.getInstance().getIntOr("odcvltt", "", 20) / 100.0;
    }

    public final void loadStatistics() {
        String jsonStr = PrefsStore.getString("statistics_data", "");
        // With no saved data the empty queues stay. A malformed string is ignored, but queues
        // assigned before the failure keep the values already parsed.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            playEvents = parseQueue(jsonObj.optJSONArray("video_play"));
            startTimeoutEvents = parseQueue(jsonObj.optJSONArray("video_start_timeout"));
            stuckTimeoutEvents = parseQueue(jsonObj.optJSONArray("video_stuck_timeout"));
        } catch (Exception e) {
        }
    }

    public void disable() {
        // This only refuses requests when the enabled setting is also true; see the first branch
        // of shouldRequest.
        active = false;
    }

    public final void pruneQueue(LinkedBlockingQueue<Long> queue) {
        // Example: server time 1,000,000,000 with a 432,000,000 window drops entries below
        // 568,000,000. The loop stops at the first head that is still inside the window.
        long expireMillis = ConfigManager.getInstance().getServerTime() - windowMillis;
        while (true) {
            Long e = queue.peek();
            if (e != null && e < expireMillis) {
                queue.poll();
            } else {
                break;
            }
        }
    }

    public void saveStatistics() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("video_play", toJsonArray(playEvents));
            jsonObject.put("video_start_timeout", toJsonArray(startTimeoutEvents));
            jsonObject.put("video_stuck_timeout", toJsonArray(stuckTimeoutEvents));
            PrefsStore.putString("statistics_data", jsonObject.toString());
        } catch (JSONException e) {
        }
    }

    public final JSONArray toJsonArray(LinkedBlockingQueue<Long> queue) {
        JSONArray array = new JSONArray();
        for (Long e : queue) {
            array.put(e);
        }
        return array;
    }

    public final void pruneExpired() {
        pruneQueue(playEvents);
        pruneQueue(startTimeoutEvents);
        pruneQueue(stuckTimeoutEvents);
    }

    public void recordEvent(int type) {
        // A window of zero or fewer days turns recording off. An unknown type still saves, leaving
        // the data unchanged.
        if (windowMillis <= 0) {
            return;
        }
        long now = ConfigManager.getInstance().getServerTime();
        switch (type) {
            case 1:
                playEvents.add(now);
                break;
            case 2:
                startTimeoutEvents.add(now);
                break;
            case 3:
                stuckTimeoutEvents.add(now);
                break;
            default:
                break;
        }
        saveStatistics();
    }

    public boolean shouldRequest(EventSubject eventFactory) {
        // The checks run in order: the disabled flag, then no window, then too few plays, then the
        // two rates. Both rates refuse only when strictly greater. Example: 10 plays with 6 start
        // timeouts gives 0.6 > 0.5 and refuses with subcode 9. With 2 stuck events, 0.2 is not
        // above 0.2, so that request is allowed.
        if (enabled && !active) {
            EventLogger.recordWithCode(6000001, eventFactory, 8);
            return false;
        } else if (windowMillis <= 0) {
            return true;
        } else {
            if (playEvents.size() < minSampleSize) {
                return true;
            }
            double startTimeoutRate = startTimeoutEvents.size() / ((double) playEvents.size());
            if (startTimeoutRate > maxStartTimeoutRate) {
                EventLogger.recordWithCode(6000001, eventFactory, 9);
                return false;
            }
            double lagRate = stuckTimeoutEvents.size() / ((double) playEvents.size());
            if (lagRate > maxLagRate) {
                EventLogger.recordWithCode(6000001, eventFactory, 10);
                return false;
            }
            return true;
        }
    }

    /**
     * Maps playback callbacks to event types 1, 2 and 3. Stuck playback counts once per tracker
     * instance because of the reported flag, however often onStuck fires.
     */
    public static class VideoEventTracker extends TimingTask {
        public boolean reported = false;

        @Override
        public void onPlay() {
            RequestStatistics.getInstance().recordEvent(1);
        }

        @Override
        public void onStartTimeout() {
            RequestStatistics.getInstance().recordEvent(2);
        }

        @Override
        public void onStuck(long stuckPlayTime) {
            if (reported) {
                return;
            }
            RequestStatistics.getInstance().recordEvent(3);
            reported = true;
        }
    }
}
