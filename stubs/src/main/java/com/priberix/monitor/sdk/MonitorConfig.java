package com.priberix.monitor.sdk;

/** Stand-in for the monitor SDK's MonitorConfig: an empty class. */
public class MonitorConfig {
}
