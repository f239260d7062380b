/*
 * Declares an empty abstract base class with no fields or methods of its own.
 */
package com.lormetix.adn.base;

public abstract class AbstractReporter {
}
