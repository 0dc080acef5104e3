/*
 * Declares DisplayPanel in the display package; the class has no members.
 */
package display;

public class DisplayPanel {
}
