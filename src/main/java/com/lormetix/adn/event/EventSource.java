package com.lormetix.adn.event;

/**
 * What an entry of eventlog.EventLogger is about; it may be null.
 */
public interface EventSource {
}
