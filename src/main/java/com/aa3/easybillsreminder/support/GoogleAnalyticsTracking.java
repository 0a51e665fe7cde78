/*
 * Declares a public class that has no members of its own.
 */
package com.aa3.easybillsreminder.support;

public class GoogleAnalyticsTracking
{
}
