package com.lormetix.adn.builder;

import com.lormetix.adn.params.EventParams;
import com.lormetix.adn.event.EventFactory;
import com.lormetix.adn.event.EventType;

public abstract class ClientFactory {

  /**
   * Builds an event factory for the type; params are copied in only when an EventParams is given,
   * otherwise the factory keeps its own.
   */
  public static EventFactory create(EventType type, EventParams mEventParams) {
    EventFactory factory = EventFactory.create(type);
    if (mEventParams != null) {
      factory.setParams(mEventParams.getParams());
    }
    return factory;
  }

}
