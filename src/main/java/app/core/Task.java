package app.core;

/**
 * Type cast from TaskRegistry's table values; it declares no fields or methods.
 */
final class Task
{
}
