/*
 * A one-method contract that pairs an event with its prerequisite.
 */
package com.taldatra.app.util;

/**
 * Something parked until another event arrives; getDependency is the event it waits for.
 */
public interface DependentEvent {
    Object getDependency();
}
