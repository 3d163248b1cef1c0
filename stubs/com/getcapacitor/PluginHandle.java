// Stand-in for the web-bridge runtime, which can't be had here (see README): one registered plugin,
// its id, class, instance and public methods.
package com.getcapacitor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PluginHandle {
    private static final String SUFFIX = "Plugin";

    private final Class<? extends Plugin> pluginClass;
    private final String id;
    private final Plugin instance;
    private final List<PluginMethodHandle> methods = new ArrayList<>();

    PluginHandle(Class<? extends Plugin> pluginClass) {
        this.pluginClass = pluginClass;
        String name = pluginClass.getSimpleName();
        this.id = name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
        try {
            this.instance = pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
        }
        for (Method method : pluginClass.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                methods.add(new PluginMethodHandle(method));
            }
        }
    }

    public String getId() {
        return id;
    }

    public Class<? extends Plugin> getPluginClass() {
        return pluginClass;
    }

    public Plugin getInstance() {
        return instance;
    }

    public Collection<PluginMethodHandle> getMethods() {
        return methods;
    }
}
