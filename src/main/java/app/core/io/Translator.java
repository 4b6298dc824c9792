package app.core.io;

/**
 * Maps an array of values to one translated string.
 */
public interface Translator
{
    String translate(String[] values);
}
