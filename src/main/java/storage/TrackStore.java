/*
 * Declares TrackStore in the storage package; the class has no members.
 */
package storage;

public class TrackStore {
}
