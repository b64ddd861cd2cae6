package com.privenex.fingerprintscroll.logic;

import com.privenex.fingerprintscroll.pro.Upgrader;

/**
 * Implemented by the activities that host the app's fragments.
 */
public interface IClientController {
    Upgrader upgrader();
}
