package inca.sensor;

import app.core.io.Counter;

/**
 * Reading of the acceleration sensor
 */
public final class AccelerationReading extends Counter
{
}
