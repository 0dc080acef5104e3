/*
 * Declares TrackExporter in the export package; the class has no members.
 */
package export;

public class TrackExporter {
}
