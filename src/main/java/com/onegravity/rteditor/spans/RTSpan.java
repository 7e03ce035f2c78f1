/*
 * A one-method generic contract: each span type picks V and returns its stored value through
 * getValue.
 */
package com.onegravity.rteditor.spans;

/**
 * A span the rich text editor creates and converts; its value is what the HTML conversion writes
 * out (true for bold, the url of a web link, the (id, type) pair of an app link).
 */
public interface RTSpan<V> {

    V getValue();
}
