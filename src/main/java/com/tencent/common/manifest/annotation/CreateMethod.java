package com.tencent.common.manifest.annotation;

import com.tencent.common.manifest.Env;

/**
 * How a component or receiver class is instantiated.
 */
public enum CreateMethod {
    /**
     * Nothing is created; only registered objects are used.
     */
    NONE,
    /**
     * The no-arg constructor.
     */
    NEW,
    /**
     * The static getInstance() method.
     */
    GET_INSTANCE;

    /**
     * @return the new instance, or null for NONE and, with Env.suppressReflectionException, on
     * failure
     */
    public Object invoke(Class<?> clazz) {
        try {
            switch (this) {
                case NEW:
                    java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    return constructor.newInstance();
                case GET_INSTANCE:
                    java.lang.reflect.Method method = clazz.getDeclaredMethod("getInstance");
                    method.setAccessible(true);
                    return method.invoke(null);
                default:
                    return null;
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            if (!Env.suppressReflectionException) {
                throw new RuntimeException(name() + " " + clazz.getName(), e);
            }
            return null;
        }
    }
}
