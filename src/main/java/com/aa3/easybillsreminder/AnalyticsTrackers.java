/*
 * Empty final class.
 */
package com.aa3.easybillsreminder;

public final class AnalyticsTrackers {    
    
}
