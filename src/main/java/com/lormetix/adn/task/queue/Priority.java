package com.lormetix.adn.task.queue;

/**
 * Order of queued HTTP requests: High ones are sent before any Low one that is still waiting.
 */
public enum Priority {
    /**
     * High has ordinal 0 and Low 1; reordering the constants swaps those ordinals.
     */
    High,
    Low
}
