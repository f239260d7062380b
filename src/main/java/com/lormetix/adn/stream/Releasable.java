/*
 * Single close method with no checked exception, as ByteSink implements it.
 */
package com.lormetix.adn.stream;

public interface Releasable {
    void close();
}
