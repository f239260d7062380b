/*
 * Empty marker interface that declares no methods, so implementing it adds no behavior.
 */
package com.lormetix.adn.listener;

public interface AdStateMarker {}
