package com.privotec.publishingsdk.services;

/**
 * Marks the services the older ServiceManager keeps for its own use (the delegate sync, the script runner).
 */
public interface InternalService {
}
