package com.privenex.taflib.tools.rollingActions;

/**
 * Told of a roller's progress (0 to 1) after each action.
 */
public interface ActionsRollerListener {
    /**
     * Called once per finished action, with that action.
     */
    void onRollerProgress(float progress, AbstractAction action);
}
