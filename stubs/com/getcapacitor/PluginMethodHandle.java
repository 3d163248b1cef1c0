// Stand-in for the web-bridge runtime, which can't be had here (see README): one method a plugin
// exposes.
package com.getcapacitor;

import java.lang.reflect.Method;

public class PluginMethodHandle {
    private final Method method;

    PluginMethodHandle(Method method) {
        this.method = method;
    }

    public String getName() {
        return method.getName();
    }
}
