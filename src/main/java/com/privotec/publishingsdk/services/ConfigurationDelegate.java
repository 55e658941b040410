package com.privotec.publishingsdk.services;

/**
 * Hears from the configuration fetcher of the older ServiceManager.
 */
public interface ConfigurationDelegate {
}
