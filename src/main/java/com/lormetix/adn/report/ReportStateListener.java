package com.lormetix.adn.report;

import com.lormetix.adn.event.RewardActionBuilder;

/**
 * Receives start, pause and stop notifications and each RewardActionBuilder event.
 */
public interface ReportStateListener {
   void onStart();
   void onEvent(RewardActionBuilder event);
   void onPause2();
   void onStop();
}
