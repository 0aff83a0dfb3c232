/*
 * Holds one implementation registered for an interface name and hands out a single lazily made
 * instance of it. The class is loaded by name through the requesting class's loader, and the
 * instance is made by createMethod; each is made once under double-checked locking and then
 * cached. query(key) gates access with filters: a key whose string is non-empty must pass at least
 * one filter, or null is returned. Hints feed ExtensionHint's lookup entries, and preload loads
 * the class ahead of the first query.
 */
package com.tencent.common.manifest;

import com.tencent.common.manifest.annotation.CreateMethod;

public class Implementation implements IPreLoadable {
    final ClassLoader classLoader;
    final String interfaceName;
    public final String[] hint;
    /**
     * Public and not final, so it can change after construction.
     */
    public int priority;

    private final CreateMethod createMethod;
    private final String implClassName;

    protected Class<?> implClass = null;
    protected Object implObject = null;

    private FilterImpl[] filters = null;

    public Implementation(Class<?> reqClazz, String interfaceClazz, CreateMethod method, String implClazz) {
        this(reqClazz, interfaceClazz, method, implClazz, null, null);
    }
    public Implementation(Class<?> reqClazz, String interfaceClazz, CreateMethod method, String implClazz, int prior) {
        this(reqClazz, interfaceClazz, method, implClazz, null, null, prior);
    }

    public Implementation(Class<?> reqClazz, String interfaceClazz, CreateMethod method, String implClazz, String[] filterList, String[] hintList) {
        this(reqClazz, interfaceClazz, method, implClazz, filterList, hintList, 0);
    }

    public Implementation(Class<?> reqClazz, String interfaceClazz, CreateMethod method, String implClazz, String[] filterList, String[] hintList, int prior) {
        classLoader = reqClazz.getClassLoader();
        interfaceName = interfaceClazz;
        createMethod = method;
        implClassName = implClazz;
        priority = prior;

        // When no filter list is given, filters stays null, which makes any query with a non-empty
        // key return null.
        if (null != filterList) {
            filters = new FilterImpl[filterList.length];
            for (int i = 0; i < filterList.length; i++) {
                filters[i] = new FilterImpl(filterList[i]);
            }
        }
        // An empty array instead of null, so hint.length is always readable; ExtensionHint skips
        // implementations with no hints.
        hint = (null == hintList) ? new String[] {} : hintList;
    }


    /**
     * Loads outside the lock and publishes under it only if still unset. When loading fails and
     * exceptions are suppressed it returns false, and the next call retries.
     */
    private boolean loadClassObject() {
        if (null == implClass) {
            try {
                Class<?> tmpClass = classLoader.loadClass(implClassName);
                synchronized (this) {
                    if (null == implClass) {
                        implClass = tmpClass;
                        return true;
                    }
                }
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                e.printStackTrace();
                if (!Env.suppressReflectionException) {
                    throw new RuntimeException(toString(), e);
                }
            }
        }
        return null != implClass;
    }

    @Override
    public String describe() {
        return implClassName;
    }

    @Override
    public boolean preload() {
        return loadClassObject();
    }

    public Object query() {
        return query(null);
    }

    /**
     * A null key, or a key whose toString is empty, skips filtering. Example: with no filters,
     * query("x") returns null while query("") returns the instance.
     */
    public Object query(Object key) {
        if (null != key) {
            String s = key.toString();
            if (!s.isEmpty()) {
                if (null == filters || 0 == filters.length) {
                    return null;
                }
                boolean matched = false;
                for (FilterImpl filterImpl : filters) {
                    if (filterImpl.test(s)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    return null;
                }
            }
        }
        // A failed load yields null here only when reflection exceptions are suppressed; otherwise
        // loadClassObject has already thrown.
        if (!loadClassObject()) {
            return null;
        } else if (null == implObject) {
            synchronized (this) {
                if (null == implObject) {
                    // A null result from createMethod leaves implObject null, so the next query
                    // tries creating it again.
                    implObject = createMethod.invoke(implClass);
                }
            }
        }
        return implObject;
    }

    @Override
    public String toString() {
        return String.format("Implementation{ interface = %s, createMethod = %s, class = %s }",
          interfaceName, createMethod.name(), implClassName);
    }
}
