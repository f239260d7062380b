/*
 * Shared integer constants, where the IAP entries reuse the generic numbers: enabled 1, interval
 * 24 hours, delay 2 minutes, maximum 100.
 */
package com.lormetix.adn.config;

public interface Defaults {
	Integer HUNDRED = 100;
	Integer TWO = 2;
	Integer TWENTY_FOUR = 24;
	Integer ZERO = 0;
	Integer ONE = 1;
	Integer IAP_ENABLED = ONE;
	Integer IAP_INTERVAL_HOURS = TWENTY_FOUR;
	Integer IAP_DELAY_MINUTES = TWO;
	Integer IAP_MAX_NUM = HUNDRED;
}
