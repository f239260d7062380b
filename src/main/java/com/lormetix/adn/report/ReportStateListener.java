package com.lormetix.adn.report;

import com.lormetix.adn.event.RewardActionBuilder;

/**
 * Hears an ad being closed, its view loaded and its completion, and each RewardActionBuilder event.
 */
public interface ReportStateListener {
   void onClosed();
   void onEvent(RewardActionBuilder event);
   void onCompleted();
   void onViewLoaded();
}
