/*
 * Callbacks from a web view: its start animation ending, and a request to play a named sound.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface WebViewDelegate {
    void onStartAnimationEnded();

    void onPlaySound(String sound);
}
