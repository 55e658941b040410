/*
 * Tells a listener how a download identified by id ended: the saved file name on success, or just
 * the id on failure.
 */
package com.privotec.ttplugins.ttpcore.common.httpconnector;

public interface ConnectorCallback
{
	void downloadComplete(String id, String fileName);
	void downloadFailed(String id);
}
