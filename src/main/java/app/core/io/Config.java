package app.core.io;

/**
 * Configuration handed to a Worker through applyConfig; the worker only keeps it.
 */
public interface Config
{
}
