/*
 * Callback for the ads manager's state changes.
 */
package com.sytera.admob.sdk.callbacks;

public interface ManagerCallbacks
{
	void OnInitialised();
}
