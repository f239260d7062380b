/*
 * Builds an EventSubject for the given event type and, when event parameters are supplied, copies
 * their parameter set onto it before returning it.
 */
package com.lormetix.adn.builder;

import com.lormetix.adn.params.EventParams;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.event.EventType;

public abstract class ClientFactory {

  public static EventSubject create(EventType type, EventParams mEventParams) {
    EventSubject factory = EventSubject.create(type);
    if (mEventParams != null) {
      factory.setParams(mEventParams.getParams());
    }
    return factory;
  }

}
