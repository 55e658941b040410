// Stand-in for Unity's player activity (the engine is not rebuilt here): a plain Activity the
// game's main activity extends.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's creates the player in onCreate; this one adds nothing.
 */
public class UnityPlayerActivity extends Activity
{
}
