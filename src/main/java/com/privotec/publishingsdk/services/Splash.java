package com.privotec.publishingsdk.services;

/**
 * The splash screen the older ServiceManager loads by class name when its config includes one.
 */
public interface Splash {
}
