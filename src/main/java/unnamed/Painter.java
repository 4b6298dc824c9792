package unnamed;

/**
 * A road segment record of the route engine: segment id, next index, distance and score.
 */
public class Painter {
}
