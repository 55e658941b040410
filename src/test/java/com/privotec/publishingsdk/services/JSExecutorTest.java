/*
 * Runs JavaScript snippets through JSExecutor. execBool and execJSON call either the anonymous
 * function that makes up the script or, in the three-argument form, a named function inside a
 * longer script, passing the argument array. They return its boolean result or its object as JSON.
 * The last asserts show that a syntax error gives false, while a missing function or a non-object
 * result gives null.
 */
package com.privotec.publishingsdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSExecutorTest
{
    @Test
    public void runsAScriptFunctionOnTheInputAndReturnsItsResult() throws Exception
    {
        JSExecutor js = new JSExecutor();
        assertTrue(js.execBool("function(a, b) { return a > b; }", new Object[] {3, 2}));
        assertFalse(js.execBool("function(a, b) { return a > b; }", new Object[] {2, 3}));
        assertEquals(5, js.execJSON("function(a, b) { return {sum: a + b}; }", new Object[] {2, 3}).getInt("sum"));
        // Naming the function lets the script hold other statements, here var x, before it.
        assertEquals("hi Ann", js.execJSON("var x = 1; function greet(n) { return {text: 'hi ' + n}; }", "greet", new Object[] {"Ann"}).getString("text"));
        // A script error gives false; a missing function or a result that is no object gives null.
        assertFalse(js.execBool("function( { return true; }", new Object[0]));
        assertNull(js.execJSON("var x = 1;", "greet", new Object[0]));
        assertNull(js.execJSON("function() { return 7; }", new Object[0]));
    }
}
