/*
 * Declares a single lookup that opens an input stream for a string key.
 */
package com.lormetix.adn.cache;

import java.io.InputStream;

public interface StreamSource {
    /** 打开资源的输入流，失败返回 null */
    InputStream open(String key);
}
