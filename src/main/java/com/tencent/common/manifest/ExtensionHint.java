/*
 * Presents a collection of Implementation objects as an Iterable of map entries keyed by each
 * implementation's hint array, skipping null elements and those with empty hints. An entry's value
 * comes from Implementation.query() when it is read, so the implementation is loaded and created
 * lazily. HintIterable hands out one shared iterator, so it can be traversed only once.
 */
package com.tencent.common.manifest;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class ExtensionHint {
    public static class HintEntry<T> implements Map.Entry<String[], T> {
        final Implementation imp;

        public HintEntry(Implementation impl) {
            this.imp = impl;
        }

        @Override
        public String[] getKey() {
            return imp.hint;
        }

        @Override
        public T getValue() {
            // Unchecked cast; each call goes through query(), which returns the cached instance
            // after the first creation.
            return (T)imp.query();
        }

        /**
         * Entries are read-only: nothing is stored and null is returned.
         */
        @Override
        public T setValue(T value) {
            return null;
        }
    }

    public static class HintIterator<T> implements Iterator<Map.Entry<String[], T>> {
        final Iterator<Implementation> iterator;
        Implementation current = null;

        public HintIterator(Collection<Implementation> implementations) {
            iterator = implementations.iterator();
        }

        @Override
        public boolean hasNext() {
            // The implementation found is held in current, so repeated hasNext calls don't skip
            // elements; next clears it.
            if (null != current) {
                return true;
            }
            while (iterator.hasNext()) {
                current = iterator.next();
                if (null != current && current.hint.length > 0) {
                    return true;
                }
            }
            current = null;
            return false;
        }

        @Override
        public Map.Entry<String[], T> next() {
            // At the end this returns null rather than throwing NoSuchElementException.
            if (null == current && !hasNext()) {
                return null;
            }
            HintEntry<T> entry = new HintEntry<>(current);
            current = null;
            return entry;
        }

        @Override
        public void remove() {

        }
    }

    public static class HintIterable<T> implements Iterable<Map.Entry<String[], T>> {
        final HintIterator<T> iterator;

        public HintIterable(Collection<Implementation> implementations) {
            this.iterator = new HintIterator<>(implementations);
        }

        @Override
        public Iterator<Map.Entry<String[], T>> iterator() {
            return iterator;
        }
    }
}
