package app.core.io;

/**
 * Configuration handed to a Worker through applyConfig; the worker only keeps it. Implemented by
 * the settings screens that hand themselves over.
 */
public interface Config
{
}
