/*
 * Stand-in for the Bukkit API type PersistentDataType: the kinds of values a persistent data
 * container stores (here byte, long and string). Not the real server's code.
 */
package org.bukkit.persistence;

/** A kind of stored value. */
public interface PersistentDataType<P, C> {

    /** A byte. */
    PersistentDataType<Byte, Byte> BYTE = new Simple<>(Byte.class);
    /** A long. */
    PersistentDataType<Long, Long> LONG = new Simple<>(Long.class);
    /** A string. */
    PersistentDataType<String, String> STRING = new Simple<>(String.class);

    /** The stored class. */
    Class<P> getPrimitiveType();

    /** The class callers get and set. */
    Class<C> getComplexType();

    /** A type whose stored and visible classes are the same. */
    record Simple<T>(Class<T> type) implements PersistentDataType<T, T> {

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
