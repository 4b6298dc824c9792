/*
 * Stand-in for the navigation server: routes (request type 4).
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;

final class Route
{
    private Route()
    {
    }

    static String answer(DataInputStream in, TouchService.Reply reply) throws IOException
    {
        return "route";
    }
}
