/*
 * Holds one shared ServiceMap given by init and builds each TTPHouseInterstitial from the activity
 * and lifecycle manager found in it. init must run before create.
 */
package com.privotec.ttplugins.ttpcore.common.houseinterstitial;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

/**
 * The only maker of TTPHouseInterstitial, with the services that setup handed it.
 */
public class TTPHouseInterstitialFactory
{
	/**
	 * Created eagerly, so getInstance always returns the same object.
	 */
	private static final TTPHouseInterstitialFactory sInstance = new TTPHouseInterstitialFactory();
	private TTPServiceManager.ServiceMap mServiceMap;

	public static TTPHouseInterstitialFactory getInstance()
	{
		return sInstance;
	}

	public void init(TTPServiceManager.ServiceMap serviceMap)
	{
		mServiceMap = serviceMap;
	}

	public TTPHouseInterstitial create(TTPHouseInterstitialListener listener)
	{
		// Both services are looked up on every create, so each interstitial gets the map's current
		// instances.
		TTPAppInfo appInfo = mServiceMap.getService(TTPAppInfo.class);
		TTPAppLifeCycleMgr appLifeCycleMgr = mServiceMap.getService(TTPAppLifeCycleMgr.class);
		return new TTPHouseInterstitial(appInfo.getActivity(), appLifeCycleMgr, listener);
	}
}
