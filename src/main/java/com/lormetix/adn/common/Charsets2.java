package com.lormetix.adn.common;

import java.nio.charset.Charset;

public interface Charsets2 {
    /**
     * Shared charset for request bodies, looked up once.
     */
    Charset UTF8 = Charset.forName("UTF-8");
}
