package com.taldatra.app.widgets.infosnippet;

/**
 * What an info snippet's loader delivers; each snippet casts it to the data type of its own
 * loader.
 */
public interface InfoSnippetDataIf {
}
