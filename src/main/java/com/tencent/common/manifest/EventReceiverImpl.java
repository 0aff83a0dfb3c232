/*
 * Routes an event message to one receiver method, found by class and method name and called
 * through reflection. The receiver class and its method taking one EventMessage are resolved
 * lazily through the requesting class's loader and cached; preload does that resolution early.
 * invoke delivers to every object added through register and, unless createMethod is NONE, to one
 * instance that createMethod makes once and keeps. Instances sort by descending priority.
 * Reflection and call failures are printed and then rethrown as RuntimeException unless the
 * matching Env flag suppresses them.
 */
package com.tencent.common.manifest;

import com.tencent.common.manifest.annotation.CreateMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

public class EventReceiverImpl implements IPreLoadable, Comparable<EventReceiverImpl> {
    final int priority;
    final String threadMode;
    final String processName;
    final String eventName;
    final ClassLoader classLoader;
    private final String receiverClassName;
    private final CreateMethod createMethod;
    private final String methodName;
    private Class<?> receiverClass = null;
    private Method receiverMethod = null;
    private Object receiver = null;

    /**
     * Objects added through register, guarded by locking this set itself; being a HashSet,
     * registering the same object twice keeps one entry.
     */
    private HashSet<Object> registered = new HashSet<>();

    public EventReceiverImpl(Class<?> reqClazz,
                             String event,
                             String receiverClazz,
                             CreateMethod method,
                             int prior,
                             String methodName,
                             String thread,
                             String process) {
        // Only the loader is kept from reqClazz; the receiver class name is resolved with it
        // later, on first use.
        classLoader = reqClazz.getClassLoader();
        this.eventName = event;
        this.receiverClassName = receiverClazz;
        this.createMethod = method;
        this.priority = prior;
        this.methodName = methodName;
        this.threadMode = thread;
        this.processName = process;
    }

    /**
     * Loads outside the lock, then publishes under the lock only if no other thread already did.
     * When loading fails and exceptions are suppressed it returns false, and the next call tries
     * loading again.
     */
    private boolean ensureReceiverClass() {
        if (null == receiverClass) {
            try {
                Class<?> tmpClass = classLoader.loadClass(receiverClassName);
                synchronized (this) {
                    if (null == receiverClass) {
                        receiverClass = tmpClass;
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
        return null != receiverClass;
    }

    /**
     * Precondition: receiverClass is already set; invoke and preload only reach this after
     * ensureReceiverClass returned true.
     */
    private boolean ensureReceiverMethod() {
        if (null == receiverMethod) {
            try {
                // Searches only methods declared on the receiver class itself with exactly one
                // EventMessage parameter; setAccessible lets private methods be called too.
                Method tmpMethod = receiverClass.getDeclaredMethod(methodName, EventMessage.class);
                tmpMethod.setAccessible(true);
                synchronized (this) {
                    if (null == receiverMethod) {
                        receiverMethod = tmpMethod;
                        return true;
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                if (!Env.suppressReflectionException) {
                    throw new RuntimeException(toString(), e);
                }
            }
        }
        return null != receiverMethod;
    }

    @Override
    public int compareTo(EventReceiverImpl other) {
        // Higher priority sorts first: for priorities 5 and 2, comparing the 5 receiver gives 2 -
        // 5 = -3. Equal priorities fall back to the hash code difference.
        return other.priority == priority ? hashCode() - other.hashCode() : other.priority - priority;
    }

    @Override
    public String describe() {
        return receiverClassName + "." + methodName + "()";
    }

    public void invoke(EventMessage msg) {
        // A snapshot, so delivery runs without holding the lock and register or unregister during
        // delivery do not change this round.
        HashSet<Object> targets = new HashSet<>();

        {
            synchronized (registered) {
                if (!registered.isEmpty()) {
                    targets.addAll(registered);
                }
            }
        }

        // With no creation method and no registered objects there is no one to call, so the class
        // is never loaded.
        if (CreateMethod.NONE == createMethod && targets.isEmpty()) {
            return;
        }

        if (!ensureReceiverClass()) {
            return;
        }

        if (!ensureReceiverMethod()) {
            return;
        }

        // The created receiver is made at most once and reused for every later message; a null
        // result leaves the field null, so creation is tried again next time.
        if (null == receiver && CreateMethod.NONE != createMethod) {
            synchronized (this) {
                if (null == receiver && CreateMethod.NONE != createMethod) {
                    receiver = createMethod.invoke(receiverClass);
                }
            }
        }

        // Added to the set, so a created instance that was also registered is called only once.
        if (null != receiver) {
            targets.add(receiver);
        }

        // The try wraps the whole loop, so one failure stops delivery to the remaining targets,
        // even when the exception is suppressed. IllegalAccessException follows the reflection
        // flag; InvocationTargetException, thrown from inside the receiver method, follows the
        // method flag.
        try {
            for (Object object: targets) {
                receiverMethod.invoke(object, msg);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            if (!Env.suppressReflectionException) {
                throw new RuntimeException(toString(), e);
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            if (!Env.suppressMethodException) {
                throw new RuntimeException(toString(), e);
            }
        }
    }

    @Override
    public boolean preload() {
        return ensureReceiverClass() && ensureReceiverMethod();
    }

    /**
     * Only instances of the receiver class are accepted, and the class must load first, which may
     * throw when exceptions are not suppressed.
     */
    public boolean register(Object object) {
        if (!ensureReceiverClass() || !receiverClass.isInstance(object)) {
            return false;
        }
        synchronized (registered) {
            registered.add(object);
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format(
          "EventReceiverImpl{ eventName = %s, createMethod = %s, className = %s, prior = %d, thread = %s",
          eventName, createMethod.name(), receiverClassName, priority, threadMode);
    }

    /**
     * Does not load the class: it accepts an exact class name match or, once the class is loaded,
     * any instance of it. It returns true even if the object was never registered, and a null
     * object fails on getClass.
     */
    public boolean unregister(Object object) {
        if (!object.getClass().getName().equals(receiverClassName) &&
          (null == receiverClass || !receiverClass.isInstance(object))) {
            return false;
        }
        synchronized (registered) {
            registered.remove(object);
        }
        return true;
    }
}
