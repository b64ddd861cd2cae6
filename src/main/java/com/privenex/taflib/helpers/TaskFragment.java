package com.privenex.taflib.helpers;

import android.app.Fragment;

/**
 * Base of headless fragments that run a task; a subclass retains itself with
 * setRetainInstance(true) in onCreate, so the task survives configuration changes.
 */
public class TaskFragment extends Fragment {
}
