/*
 * Sends a daily report request unless one has already succeeded for the current day. The day
 * number of the current server time is compared with the day stored in PrefsStore. The stored day
 * is updated only after an HTTP 200 reply, so a failed send is retried on the next call that same
 * day.
 */
package com.lormetix.adn.prefs;

import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.task.queue.Priority;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.transport.Response;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.request.AdRequest;
import com.lormetix.adn.endpoint.ConfigCacheWriter;

import java.net.HttpURLConnection;

public abstract class ReportScheduler {

  public static void reportDaily() {
    final long timestamp = ConfigManager.getInstance().getServerTime();
    final int dayNumber = toDayNumber(timestamp);
    final int lastDay = getLastReportDay();
    if (dayNumber == lastDay) {

    } else {
      String url = ConfigCacheWriter.getReportUrl();
      AdRequest adRequest = AdRequest.createReportRequest();

      HttpRequest request =
          new HttpRequest(url, Request.HttpMethod.POST, adRequest.toJsonObject().toString().getBytes());
      HttpClient.getInstance().send(request, Priority.High, new ResponseCallback() {
        @Override
        public void onResponse(Request request, Response response) {
          try {
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
              saveLastReportDay(dayNumber);
            }
          } catch (Exception e) {
          }
        }

        @Override
        public void onFailure(Request request, Exception e) {
        }
      });
    }
  }

  // Day index counted in UTC+8.
  public static int toDayNumber(long timestamp) {
    // Treats the timestamp as milliseconds. For example, 57,600,000 (16:00 UTC on day 0) plus
    // 28,800,000 is 86,400,000, which divides to day 1.
    return (int) ((timestamp + 28800000L) / 1000 / 60 / 60 / 24);
  }

  public static void saveLastReportDay(int day) {
    PrefsStore.putInt("last_report_day", day);
  }

  public static int getLastReportDay() {
    // -1 means no report has succeeded yet, and it never matches the day number of a non-negative
    // time.
    return PrefsStore.getInt("last_report_day", -1);
  }
}
