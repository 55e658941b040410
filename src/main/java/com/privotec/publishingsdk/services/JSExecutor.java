/*
 * Runs JavaScript source through the Rhino engine and converts the result to a Java boolean or a
 * JSONObject. Each call enters a context and builds new standard objects, so no script state
 * carries over between calls, and it exits the context in a finally block. Script errors, wrong
 * result types and JSON errors are caught and logged, so the caller gets false or null instead of
 * an exception.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSExecutor implements InternalService {
    private static final String TAG = JSExecutor.class.getSimpleName();

    public boolean execBool(String code, Object[] params){
        boolean retVal = false;

        // Context.enter binds a context to the current thread, and the matching exit in finally
        // must run on every path.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();

        // use the interpreter mode for the safe side.
        cx.setOptimizationLevel(-1);

        try
        {
            Scriptable scope = cx.initStandardObjects();
            Scriptable thisBind = cx.newObject(scope);

            // The code must be a single function expression such as "function(a, b) { return a >
            // b; }". The params become its arguments, and a fresh empty object becomes its this.
            Function func = cx.compileFunction(scope, code, "script", 1, null);

            Object returnVal = func.call(cx, scope, thisBind, params);

            // A result that cannot be converted to Boolean lands in the catch, and the method
            // returns false.
            Boolean boolObj = (Boolean) org.mozilla.javascript.Context.jsToJava(returnVal, Boolean.class);

            retVal = boolObj.booleanValue();
        }
        catch(Exception e)
        {
            Log.e(TAG, "js code failed - " + e.getMessage());
        }
        finally{
            org.mozilla.javascript.Context.exit();
        }

        return retVal;
    }

    /**
     * Returns null unless the called function returns a plain JS object. Only its string keys are
     * copied, so an object like {a: 1, 0: 2} yields just "a".
     */
    public JSONObject execJSON(String code, Object[] params){
        JSONObject retJson = null;

        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();

        // use the interpreter mode for the safe side.
        cx.setOptimizationLevel(-1);

        try
        {
            Scriptable scope = cx.initStandardObjects();
            Scriptable thisBind = cx.newObject(scope);
            Function func = cx.compileFunction(scope, code, "script", 1, null);
            Object nativeobj = func.call(cx, scope, thisBind, params);

            if (nativeobj instanceof NativeObject)
            {
                retJson = new JSONObject();

                // Now iterate through the keys and put them in a JSONObject
                // Assuming they are all strings for now.

                for(Object key : ((NativeObject)nativeobj).keySet())
                {
                    if (key instanceof String)
                    {
                        // Values are stored as Rhino hands them back, without conversion to JSON
                        // types.
                        retJson.put((String) key, ((NativeObject) nativeobj).get(key));
                    }
                }
            }
        }
        catch (JSONException jse){
            Log.e(TAG, "failed to parse json response - " + jse.getMessage());
        }
        catch(Exception e)
        {
            Log.e(TAG, "js code failed - " + e.getMessage());
        }
        finally{
            org.mozilla.javascript.Context.exit();
        }

        return retJson;
    }

    /**
     * Unlike the two-argument form, this runs the code as a whole script first, then calls the
     * named global function with the global scope as this. A missing or non-function name fails
     * the cast and returns null.
     */
    public JSONObject execJSON(String code, String function, Object[] params) {
        JSONObject retJson = null;

        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();

        // use the interpreter mode for the safe side.
        cx.setOptimizationLevel(-1);

        try {
            Scriptable scope = cx.initStandardObjects();

            // run the code
            cx.evaluateString(scope, code, "jsCode", 1, null);

            // now get the requested function
            // it should already exist in the global context
            Function jsFunction = (Function) scope.get(function, scope);

            // call it
            Object callResult = jsFunction.call(cx, scope, scope, params);

            if (callResult instanceof NativeObject)
            {
                retJson = new JSONObject();

                // Now iterate through the keys and put them in a JSONObject
                // Assuming they are all strings for now.

                for(Object key : ((NativeObject)callResult).keySet())
                {
                    if (key instanceof String)
                    {
                        retJson.put((String) key, ((NativeObject) callResult).get(key));
                    }
                }
            }
        } catch (JSONException jse){
            Log.e(TAG, "failed to parse json response - " + jse.getMessage());
        } catch (Exception e){
            Log.e(TAG, "js code failed - " + e.getMessage());
        } finally{
            org.mozilla.javascript.Context.exit();
        }

        return retJson;
    }
}
