package unnamed;

/**
 * Base of the resource constant tables of the keypad program (Languages).
 */
public class BaseResources {
}
