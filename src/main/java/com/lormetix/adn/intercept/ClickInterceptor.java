package com.lormetix.adn.intercept;

import com.lormetix.adn.click.ClickInfo;

/**
 * A view of an ad that changes a click on it before the click is reported and opened.
 */
public interface ClickInterceptor {
    /**
     * Returns nothing; any change is made on the given ClickInfo itself.
     */
    void intercept(ClickInfo click);
}
