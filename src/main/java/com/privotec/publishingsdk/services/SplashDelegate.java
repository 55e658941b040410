package com.privotec.publishingsdk.services;

/**
 * Hears from the splash screen; handed to it when the older ServiceManager creates it.
 */
public interface SplashDelegate {
}
