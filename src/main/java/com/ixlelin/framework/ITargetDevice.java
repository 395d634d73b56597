/*
 * Declares a device link that connects on behalf of an app, then fetches and stores ResourceValue
 * objects under a schema, reporting completion, hangup and indicator events through a Callback.
 */
package com.ixlelin.framework;

public interface ITargetDevice {
    interface Callback {
        void operationDone(int result);
        void hangup();
        void indicator(String s);
        ResourceValue indicatorValue(String resource);
    }
    int connect(String appName, Callback callback); 
    void setSchema(ResourceSchema rs);
    boolean isConnected();
    int disconnect();
    int fetch(ResourceValue rv);
    int store(ResourceValue rv);
}
