/*
 * Supplies the fixed settings a stats pipeline reads through StatsSchema: database and table
 * names, how event batches are posted, and a listener. Each part is created once per instance in a
 * final field, and the getters always return that same object. The database schema is constant,
 * the transport builds requests from the base ad request and the privacy config, and the listener
 * ignores every callback.
 */
package com.lormetix.adn.stats;

import com.lormetix.adn.privacy.PrivacyConfigManager;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.json.JsonBuilder;
import com.lormetix.adn.stats.PerformanceEvent;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.report.StatsSchema;
import com.lormetix.adn.request.AdRequest;
import com.lormetix.adn.endpoint.ConfigCacheWriter;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

public class EventStatsConfig implements StatsSchema {
   public final StatsSchema.DbConfig dbSchema = new DbSchema();
   public final StatsSchema.TransportSpec transport = new EventTransport();
   public final StatsSchema.EventListener listener = new NoOpEventListener();

   @Override
   public StatsSchema.TransportSpec getTransport() {
      return this.transport;
   }

   @Override
   public StatsSchema.EventListener getListener() {
      return this.listener;
   }

   @Override
   public StatsSchema.DbConfig getDbSchema() {
      return this.dbSchema;
   }

   /**
    * Returns constants only, so the database name, file name, both table names and version 1 are
    * the same on every call.
    */
   public static class DbSchema implements StatsSchema.DbConfig {
      @Override
      public String getEventTable() {
         return "event";
      }

      @Override
      public String getDatabaseName() {
         return "odc_database";
      }

      @Override
      public String getPerformanceTable() {
         return "performance";
      }

      @Override
      public String getFileName() {
         return "odc_stat.db";
      }

      @Override
      public int getVersion() {
         return 1;
      }
   }

   /**
    * Provides what is needed to send event batches: the common request JSON, the user agent, an
    * on/off check and POST request creation.
    */
   public static class EventTransport implements StatsSchema.TransportSpec {
      @Override
      public JsonBuilder createStore() {
         // Starts each payload from a fresh base AdRequest converted to JSON, so shared request
         // fields come from AdRequest rather than from this class.
         return new JsonBuilder(AdRequest.createBaseRequest().toJsonObject());
      }

      @Override
      public String getUserAgent() {
         return ConfigCacheWriter.getUserAgent();
      }

      @Override
      public boolean isDisabled() {
         // Disabled for as long as PrivacyConfigManager has no config; nothing is cached here, so
         // it turns on by itself once a config exists.
         return PrivacyConfigManager.getInstance().getConfig() == null;
      }

      @Override
      public String getSessionToken() {
         return "";
      }

      @Override
      public Request createPost(String url, String body) {
         // Encodes the body as UTF-8 bytes; a null body throws NullPointerException from getBytes.
         return new HttpRequest(url, Request.HttpMethod.POST, body.getBytes(StandardCharsets.UTF_8));
      }

      @Override
      public Object toJsonString(JSONArray batch) {
         // Both converters take the same batch: this one returns its compact JSON text, the next
         // returns the array itself unchanged.
         return batch.toString();
      }

      @Override
      public Object toJsonArray(JSONArray batch) {
         return batch;
      }
   }

   /**
    * Implements every record and batch callback as empty, so these notifications have no side
    * effects here.
    */
   public static class NoOpEventListener implements StatsSchema.EventListener {
      @Override
      public void onRecordAdded(ReportEvent event) {
      }

      @Override
      public void onBatchAdded(PerformanceEvent batch) {
      }

      @Override
      public void onRecordRemoved(ReportEvent event) {
      }

      @Override
      public void onBatchRemoved(PerformanceEvent batch) {
      }
   }
}
