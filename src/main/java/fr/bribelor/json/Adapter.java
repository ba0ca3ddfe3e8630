package fr.bribelor.json;

/**
 * Converts values of one type to and from a single JSON string.
 */
public interface Adapter<T> {

    T fromString(String input);

    String toString(T source);
}
