package unnamed;

/**
 * A pooled item state of ObjectPool: a count and a flag.
 */
public final class ItemState {
}
