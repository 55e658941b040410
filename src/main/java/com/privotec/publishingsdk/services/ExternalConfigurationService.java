package com.privotec.publishingsdk.services;

/**
 * The external configuration the older ServiceManager fetches besides its own.
 */
public interface ExternalConfigurationService {
}
