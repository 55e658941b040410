/*
 * Records delegate calls in a map keyed by delegate name, method and first argument, and invokes
 * them by reflection when the mPsdkReady flag is set. Each pushDispatchData overload funnels into
 * the ten-argument form, which stores a DispatchData entry under a lock and, after leaving it,
 * hands the call to dispatch. dispatch validates the argument combination, looks up the declared
 * method on the delegate's class and invokes it at once on the main thread, or posts it to the
 * activity's UI thread. startNewSession clears the flag and every stored entry.
 */
package com.privotec.publishingsdk.core;

import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.services.InternalService;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Outside the constructor, mPsdkReady, mNewSession and mDispatchData are only touched while
 * holding this object's monitor.
 */
public class DelegateSyncMgr implements InternalService
{
	private static final String TAG = DelegateSyncMgr.class.getSimpleName();
	
	private final TTPAppInfo mAppInfo;
	/**
	 * While false, pushDispatchData records calls without invoking them; startNewSession sets it
	 * back to false.
	 */
	private boolean mPsdkReady = false;
	private boolean mNewSession = true;
	/**
	 * Keyed by strings from formatMethodEntry, so a later call with the same key replaces the
	 * earlier DispatchData.
	 */
	private final Map<String, DispatchData> mDispatchData = new HashMap<String, DispatchData>();
	
	/**
	 * Package-private; mAppInfo supplies the activity used to post calls to the UI thread.
	 */
	DelegateSyncMgr(TTPAppInfo appInfo){
		mAppInfo = appInfo;
	}

	/**
	 * Each shorter overload forwards to the ten-argument form, with the omitted opposite methods,
	 * arguments and classes set to null.
	 */
	private void pushDispatchData(Object delegate, String delegateName, String method, boolean flush){
		pushDispatchData(delegate, delegateName, method, null, null, null, null, null, null, flush);
	}

	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, boolean flush){
		pushDispatchData(delegate, delegateName, method, oppositeMethod, null, null, null, null, null, flush);
	}

	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, String oppositeMethod2, boolean flush){
		pushDispatchData(delegate, delegateName, method, oppositeMethod, oppositeMethod2, null, null, null, null, flush);
	}

	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, String oppositeMethod2, Object param1, Class<?> paramCls1, boolean flush){
		pushDispatchData(delegate, delegateName, method, oppositeMethod, oppositeMethod2, param1, paramCls1, null, null, flush);
	}
	
	/**
	 * Records the latest call under the key "delegateName.method[.param1]". When mPsdkReady is
	 * set, it also invokes the call, unless that key was already stored and flush is false.
	 * Storing an entry removes the entries keyed by oppositeMethod and oppositeMethod2, so only the most recent
	 * of these related calls stays recorded.
	 */
	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, 
			String oppositeMethod2, Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2, boolean flush){
		
		// With delegateName "Banner", method "show" and param1 3, the key is "Banner.show.3"; the
		// opposite keys reuse param1, so they only match entries recorded with the same first
		// argument.
		String methodEntry = formatMethodEntry(delegateName, method, param1);
		String oppositeMethodEntry = formatMethodEntry(delegateName, oppositeMethod, param1);
		String oppositeMethodEntry2 = formatMethodEntry(delegateName, oppositeMethod2, param1);
		
		// An oppositeMethod2 entry with no oppositeMethod entry is rejected before anything is stored.
		if(oppositeMethodEntry == null && oppositeMethodEntry2 != null){
			Log.e(TAG, "Assert error: oppositeMethodEntry == null && oppositeMethod2Entry != null");
			return;
		}
		
		Log.v(TAG, "pushDispatchData methodEntry: " + methodEntry + ", oppositeMethodEntry: " + oppositeMethodEntry + ", oppositeMethod2Entry: " + oppositeMethodEntry2);

		boolean dispatch = false;
		synchronized(this){
		Log.v(TAG, "pushDispatchData mPsdkReady: " + mPsdkReady);
			if(mPsdkReady){
				// A key that is already present means this call was seen before; without flush it
				// is only re-stored, not invoked again.
				if(mDispatchData.get(methodEntry) == null || flush)
				{
					Log.v(TAG, "pushDispatchData dispatch " + methodEntry);
					dispatch = true;
				}
			}
			// Stored even when not dispatched, replacing any earlier entry with the same key.
			mDispatchData.put(methodEntry, new DispatchData(delegate, method, param1, paramCls1, param2, paramCls2));
			if(oppositeMethodEntry != null)
				mDispatchData.remove(oppositeMethodEntry);
			if(oppositeMethodEntry2 != null)
				mDispatchData.remove(oppositeMethodEntry2);
		}

		// Runs after the synchronized block ends, so the reflective call never executes while the
		// lock is held.
		if(dispatch){
			dispatch(delegate, method, param1, paramCls1, param2, paramCls2);
		}
	}
	
	/**
	 * Returns null for a null method, which callers treat as no opposite entry; param1 is appended
	 * as its string form.
	 */
	private String formatMethodEntry(String delegateName, String method, Object param1){
		if(method == null)
			return null;
		
		StringBuilder builder = new StringBuilder();
		builder.append(delegateName);
		builder.append(".");
		builder.append(method);
		if(param1 != null){
			builder.append(".");
			builder.append(param1);
		}
		return builder.toString();
	}
	
	private void dispatch(final Object delegate, final String method, final Object param1, Class<?> paramCls1, final Object param2, Class<?> paramCls2){
		if(!assertDispatch(param1, paramCls1, param2, paramCls2)){
			return;
		}
		
		Class<?> delegateClass = null;
		try{
			// If this lookup fails, delegateClass stays null and the getDeclaredMethod call below
			// throws the caught NullPointerException, so nothing is invoked.
			delegateClass = Class.forName(delegate.getClass().getName());
		}catch (ClassNotFoundException e){
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
		}

		final Method finalMethod;
		Method tmp = null;
		try{
			// The parameter types mirror which arguments are non-null; getDeclaredMethod only
			// finds methods declared on that exact class, not inherited ones.
			if(param1 != null){
				if(param2 != null)
					tmp = delegateClass.getDeclaredMethod(method, paramCls1, paramCls2);
				else
					tmp = delegateClass.getDeclaredMethod(method, paramCls1);
			}else{
				tmp = delegateClass.getDeclaredMethod(method);
			}
			// Allows private delegate methods to be invoked.
			tmp.setAccessible(true);
		}
		catch (SecurityException e){
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
		}
		catch (NoSuchMethodException e){
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
		}
		catch (NullPointerException e){
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NullPointerException: " + e.getMessage());
		}
		finalMethod = tmp;
		// A failed lookup is logged above; there is nothing to invoke.
		if(finalMethod == null){
			return;
		}
		
		try
		{
			// On the main thread the call runs synchronously; otherwise it is queued with
			// runOnUiThread and this method returns before the call runs.
			if(Looper.getMainLooper().getThread() == Thread.currentThread()){
				if(param1 != null){
					if(param2 != null){
						finalMethod.invoke(delegate, param1, param2);
					}else{
						finalMethod.invoke(delegate, param1);
					}
				}else{
					finalMethod.invoke(delegate);
				}
			}else{
				mAppInfo.getActivity().runOnUiThread
				(
					new Runnable()
					{
						@Override
						public void run()
						{
							// Exceptions from the posted Runnable are caught here, because the
							// outer catch blocks have already exited by the time it runs.
							try
							{
								if(param1 != null){
									if(param2 != null){
										finalMethod.invoke(delegate, param1, param2);
									}else{
										finalMethod.invoke(delegate, param1);
									}
								}else{
									finalMethod.invoke(delegate);
								}
							}
							catch (IllegalArgumentException e){
								Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
							}
							catch (IllegalAccessException e){
								Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
							}
							catch (InvocationTargetException e){
								Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
							}
							catch (Exception e){
								Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", Exception: " + e.getMessage());
							}
						}
					}
				);
			}
		}
		catch (IllegalArgumentException e){
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
		}
		catch (IllegalAccessException e){
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
		}
		catch (InvocationTargetException e){
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
		}
	}

	/**
	 * Rejects an argument without its class, and a second argument without a first, because
	 * dispatch chooses the lookup and invoke form from which arguments are non-null.
	 */
	private boolean assertDispatch(Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2){
		if(param1 != null && paramCls1 == null){
			Log.e(TAG, "Assert error: param1 != null && paramCls1 == null");
			return false;
		}
		if(param2 != null && paramCls2 == null){
			Log.e(TAG, "Assert error: param2 != null && paramCls2 == null");
			return false;
		}
		if(param2 != null && param1 == null){
			Log.e(TAG, "Assert error: param2 != null && param1 == null");
			return false;
		}
		return true;
	}
	
	/**
	 * Drops every recorded call and clears mPsdkReady, so later pushes only record until the flag
	 * is set again.
	 */
	public synchronized void startNewSession(){
		mPsdkReady = false;
		mNewSession = true;
		mDispatchData.clear();
	}

	/**
	 * Holds one recorded call: the target delegate, the method name, and up to two arguments with
	 * the classes used for the method lookup.
	 */
	private class DispatchData
	{
		final String method;
		final Object param1;
		final Object param2;
		final Object delegate;
		final Class<?> paramCls1;
		final Class<?> paramCls2;
		
		private DispatchData(Object delegate, String method, Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2){
			this.delegate = delegate;
			this.method = method;
			this.param1 = param1;
			this.paramCls1 = paramCls1;
			this.param2 = param2;
			this.paramCls2 = paramCls2;
		}
	}
}
