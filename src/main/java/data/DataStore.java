/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package data;

public class DataStore {
}
