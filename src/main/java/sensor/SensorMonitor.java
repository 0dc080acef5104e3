/*
 * Declares SensorMonitor in the sensor package; the class has no members.
 */
package sensor;

public class SensorMonitor {
}
