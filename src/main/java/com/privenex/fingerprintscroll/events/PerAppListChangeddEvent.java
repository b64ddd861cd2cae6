package com.privenex.fingerprintscroll.events;

/**
 * Posted sticky when a target app's stored settings change; the main screen reloads its list.
 */
public class PerAppListChangeddEvent {
}
