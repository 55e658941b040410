/*
 * Gives each lifecycle callback of the listener a do-nothing default, so a subclass overrides only
 * the events it needs; both boolean callbacks return false unless overridden.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import android.content.Intent;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

public abstract class AppLifeCycleOptionalListener implements TTPAppLifeCycleMgr.Listener{

    @Override
    public boolean onBackPressed(){
        return false;
    }
    @Override
    public void onStart(){ }

    /**
     * The session state is ignored here; TTPUnityCoreDelegate overrides this to read it.
     */
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) { }

    @Override
    public void onPaused(){ }

    @Override
    public void onStop(){ }

    @Override
    public void onDestroy(){ }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        return false;
    }
}
