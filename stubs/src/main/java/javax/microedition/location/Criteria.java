// Stand-in for the JSR-179 Location API class javax.microedition.location.Criteria (no registry serves JSR-179).
package javax.microedition.location;

/**
 * Unlike the JSR-179 Criteria, this stub has no accuracy, cost or response-time settings.
 */
public class Criteria {
}
