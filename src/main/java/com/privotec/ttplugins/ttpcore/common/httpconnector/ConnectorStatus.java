/*
 * Lists the states an HTTP connector can be in, from not initialized through downloading to failed
 * or ready.
 */
package com.privotec.ttplugins.ttpcore.common.httpconnector;

public enum ConnectorStatus
{
	NotInitialized,
	NoInternet,
	NotConneted,
	Downloaing,
	Failed,
	Ready
}
