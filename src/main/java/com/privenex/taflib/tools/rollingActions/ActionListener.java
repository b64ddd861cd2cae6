package com.privenex.taflib.tools.rollingActions;

/**
 * Told when an action has finished.
 */
public interface ActionListener {
    /**
     * Receives the action that has just finished.
     */
    void actionDone(AbstractAction action);
}
