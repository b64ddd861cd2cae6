/*
 * Base class with empty completion and progress callbacks for subclasses to override.
 */
package com.privenex.taflib.interfaces;

public class IAsyncTask {
    public void onTaskCompleted(){};
    public void onProgress(int progress, Object data){};
}
