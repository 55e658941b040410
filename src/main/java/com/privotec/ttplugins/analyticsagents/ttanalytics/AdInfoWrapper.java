/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.privotec.ttplugins.analyticsagents.ttanalytics;

public class AdInfoWrapper {
}
