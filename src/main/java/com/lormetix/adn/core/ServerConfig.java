package com.lormetix.adn.core;

import com.lormetix.adn.info.MediaInfo;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The log server's side of the remote app config, and how log payloads are sent to it.
 */
public class ServerConfig {
    public final JSONObject appConfig;

    public ServerConfig(JSONObject appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * True while no app config has loaded.
     */
    public boolean isEmpty() {
        // A config with no keys counts as not loaded, the same as null.
        return appConfig == null || appConfig.length() == 0;
    }

    public MediaInfo getSettings() {
        return AppContextHolder.get().getAppInfo();
    }

    public PayloadFormat getFormat() {
        return new PayloadFormat();
    }

    /**
     * Logs go as UTF-8 text; the server answers {@code {ret, msg}}, ret 0 when it kept them.
     */
    public static class PayloadFormat {
        public String getContentType() {
            return "text/plain; charset=utf-8";
        }

        public String encode(byte[] body) {
            // Decodes as UTF-8, the charset getContentType declares.
            return new String(body, StandardCharsets.UTF_8);
        }

        public int parseResult(JSONObject response) {
            // Gives -1 when ret is missing or not a number, so only a real 0 reads as kept.
            return response.optInt("ret", -1);
        }
    }
}
