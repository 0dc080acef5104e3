/*
 * Declares HistoryEntry in the history package; the class has no members.
 */
package history;

public class HistoryEntry {
}
