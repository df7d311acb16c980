// A small working replacement for the maker's plugin library, written from this project's calls.
package com.britelin.plugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Finds an implementation of a type: a new empty namespace-aware JDK DOM Document for
 * Document; otherwise what the type's static newInstance() gives (the JAXP factories), or else
 * a new instance of the type itself. Null when there is none. The only language the JDK serves
 * is XML, so a "lang" feature of any other value finds nothing.
 */
public final class PluginRegistry {

    private PluginRegistry() {
    }

    public static Object getInstance(Class<?> type) {
        return getInstance(type, null);
    }

    public static Object getInstance(Class<?> type, Features features) {
        if (features != null && features.get("lang") != null && !"XML".equalsIgnoreCase(features.get("lang"))) {
            return null;
        }
        try {
            if (type == Document.class) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                return factory.newDocumentBuilder().newDocument();
            }
            try {
                Method newInstance = type.getMethod("newInstance");
                if (Modifier.isStatic(newInstance.getModifiers()) && type.isAssignableFrom(newInstance.getReturnType())) {
                    return newInstance.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // made by its constructor below
            }
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
