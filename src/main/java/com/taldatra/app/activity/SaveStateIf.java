/*
 * Contract for types that can save their state and load it back.
 */
package com.taldatra.app.activity;

public interface SaveStateIf
{
	void saveState();
	void loadState();
}
