package unnamed;

/**
 * Marks a response listener whose failed requests ErrorMapper may retry (ErrorMapper.tryRecover).
 */
public interface ErrorListener {
}
