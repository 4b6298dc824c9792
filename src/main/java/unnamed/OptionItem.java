package unnamed;

/**
 * A pooled option entry of ObjectPool.
 */
public final class OptionItem {
}
