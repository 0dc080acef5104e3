/*
 * Declares InfoPanel in the ui package; the class has no members.
 */
package ui;

public class InfoPanel {
}
