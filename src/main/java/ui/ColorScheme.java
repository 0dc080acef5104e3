/*
 * Declares ColorScheme in the ui package; the class has no members.
 */
package ui;

public class ColorScheme {
}
