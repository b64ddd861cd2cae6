package com.privenex.fingerprintscroll.events;

/**
 * Posted sticky when the language or the theme changes; the main screen recreates itself.
 */
public class RestartAppEvent {
}
