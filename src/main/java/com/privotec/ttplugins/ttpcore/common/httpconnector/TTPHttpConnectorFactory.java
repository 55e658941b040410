/*
 * Creates HttpConnector instances. Each one uses the HTTPS choice fixed when the factory was
 * constructed.
 */
package com.privotec.ttplugins.ttpcore.common.httpconnector;

public class TTPHttpConnectorFactory
{
	protected boolean mWorkWithHttps = false;

	public TTPHttpConnectorFactory(boolean useHttps)
	{
		mWorkWithHttps = useHttps;
	}

	public HttpConnector createHttpConnector()
	{
		return new HttpConnector(mWorkWithHttps);
	}

}
