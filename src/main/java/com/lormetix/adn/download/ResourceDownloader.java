/*
 * Downloads a URL with HTTP GET and writes a non-empty 200 response body to a file under a fixed
 * directory. A concurrent map keyed by URL lets only one fetch per URL run at a time. The
 * LoadResult registered for that URL gets the success flag, and its latch is counted down when the
 * request ends, whether it succeeded or failed.
 */
package com.lormetix.adn.download;

import com.lormetix.adn.loader.LoadResult;
import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.transport.Response;
import com.lormetix.adn.imaging.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceDownloader {
  public static final int NO_OP = 0;

  public final File dir;
  /**
   * Maps each URL being fetched to its LoadResult. Both callbacks remove the entry, so the same
   * URL can be fetched again afterwards.
   */
  public final ConcurrentHashMap pending = new ConcurrentHashMap<>();

  public ResourceDownloader(File dir) {
    this.dir = dir;
  }

  /**
   * putIfAbsent makes the check and the registration one atomic step, so a second call for a URL
   * already in flight starts nothing. Both paths return null.
   */
  public InputStream download(String url, String fileName) {
    final LoadResult result = new LoadResult();
    LoadResult prev = (LoadResult) pending.putIfAbsent(url, result);
    if (prev != null) {
      return null;
    }
    fetch(url, fileName, result);
    return null;
  }

  public final void fetch(String url, final String fileName, final LoadResult result) {
    HttpRequest request = new HttpRequest(url, Request.HttpMethod.GET, null);
    HttpClient.getInstance().send(request, new ResponseCallback() {
      @Override
      public void onResponse(Request request, Response response) {
        try {
          if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            saveBody(response, fileName, result);
          }
        } catch (Throwable e) {

        } finally {
          // Runs even if saving throws, so the URL is released and any thread waiting on the latch
          // wakes up.
          pending.remove(url);
          result.latch.countDown();
        }
      }

      @Override
      public void onFailure(Request request, Exception e) {

        pending.remove(url);
        result.latch.countDown();
      }
    });
  }

  /**
   * success is set only after the write returns. A missing or empty body leaves it false, and so
   * does a write that throws.
   */
  public final void saveBody(Response response, String fileName, LoadResult result) throws IOException {
    byte[] body = response.getBody();
    if (body != null && body.length > 0) {
      writeFile(fileName, body);
      result.success = true;
    }
  }

  public void writeFile(String fileName, byte[] body) throws IOException {

    File file = new File(dir, fileName);
    FileUtils.write(file, body);
  }
}
