/*
 * Stand-in for the navigation server: the key/value services (request type 29, read and answered
 * in the three sections of inca.parking.request.ResponseParser): parking, the microblog, social
 * networks and the camera report. Parking payment and the microblog sign-in are not real here:
 * activating parking is refused as unpaid; the microblog keeps its posts in memory and lists those
 * within 5 km of the asked point (reading them needs no sign-in, posting does: without one it
 * answers error 18).
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Services
{
    /**
     * Posts made through the stand-in: user, time (seconds), text, avatar URL, latitude, longitude;
     * listed as user, text, age, avatar URL.
     */
    private static final List<String[]> posts = new ArrayList<String[]>();
    private static volatile String user;

    private Services()
    {
    }

    static String answer(DataInputStream in, TouchService.Reply reply) throws IOException
    {
        String service = in.readUTF();
        in.readByte();
        Map<String, String> strings = new LinkedHashMap<String, String>();
        for (int n = in.readShort(); n > 0; n--)
        {
            strings.put(in.readUTF(), in.readUTF());
        }
        for (int n = in.readShort(); n > 0; n--)
        {
            in.readUTF();
            in.readFully(new byte[in.readInt()]);
        }
        Map<String, String[]> arrays = new LinkedHashMap<String, String[]>();
        for (int n = in.readShort(); n > 0; n--)
        {
            String key = in.readUTF();
            String[] values = new String[in.readInt()];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = in.readUTF();
            }
            arrays.put(key, values);
        }
        String type = strings.containsKey("request_type") ? strings.get("request_type") : "";
        Map<String, String> outStrings = new LinkedHashMap<String, String>();
        Map<String, byte[]> outBinaries = new LinkedHashMap<String, byte[]>();
        Map<String, String[]> outArrays = new LinkedHashMap<String, String[]>();
        if (service.equals("pango"))
        {
            parking(type, strings, outStrings, outArrays);
        }
        else if (service.equals("twitter"))
        {
            microblog(type, strings, outStrings, outBinaries, outArrays);
        }
        else if (service.equals("socialnet"))
        {
            String[] asked = arrays.containsKey("socialnets") ? arrays.get("socialnets") : new String[0];
            String[] states = new String[asked.length * 2];
            for (int i = 0; i < asked.length; i++)
            {
                states[2 * i] = asked[i];
                states[2 * i + 1] = "false";
            }
            outStrings.put("response_type", "2");
            outArrays.put("socialnets", states);
        }
        else
        {
            // Anything else (the camera report, sent to its provider's id) is taken as it comes:
            // an empty reply; its fields are logged.
            type += strings;
        }
        DataOutputStream out = reply.chunk(29);
        out.writeShort(outStrings.size());
        for (Map.Entry<String, String> e : outStrings.entrySet())
        {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }
        out.writeShort(outBinaries.size());
        for (Map.Entry<String, byte[]> e : outBinaries.entrySet())
        {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
        }
        out.writeShort(outArrays.size());
        for (Map.Entry<String, String[]> e : outArrays.entrySet())
        {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().length);
            for (String v : e.getValue())
            {
                out.writeUTF(v);
            }
        }
        return service + " request_type " + type + " -> " + outStrings.get("response_type");
    }

    private static void parking(String type, Map<String, String> in, Map<String, String> out, Map<String, String[]> arrays)
    {
        if (type.equals("0"))
        {
            int lat = parse(in.get("latitude")), lon = parse(in.get("longitude"));
            String city = Place.name("City", lat, lon);
            out.put("response_type", "0");
            out.put("disclaimer", "Parking is charged by the city of " + city + ".");
            out.put("site_url", "http://127.0.0.1:" + NavServer.port + "/parking");
            out.put("service_phone_number", "+1" + Math.abs(lat / 100 + lon / 100));
            out.put("current_city_index", "0");
            out.put("activation_fee", "0");
            arrays.put("cities", new String[] {city, "2", city + " A", Math.abs(lat % 1000) + "1", city + " B", Math.abs(lat % 1000) + "2"});
            // two vehicles of the user (plates from the position), so the program asks which one
            arrays.put("vehicles", new String[] {String.valueOf(1000000 + Math.abs(lon % 9000000)), "false", "false", city, "", "", "", "",
                String.valueOf(1000000 + Math.abs(lat % 9000000)), "false", "false", city, "", "", "", ""});
        }
        else if (type.equals("1") || type.equals("2"))
        {
            // Paying for parking is not done by the stand-in.
            out.put("response_type", "3");
            out.put("error", "Parking payment is not available for " + in.get("vehicle_plate"));
        }
    }

    private static void microblog(String type, Map<String, String> in, Map<String, String> out,
            Map<String, byte[]> binaries, Map<String, String[]> arrays)
    {
        if (type.equals("5"))
        {
            // A user name is one word: any other is refused as a failed sign-in (error code 24).
            String name = in.containsKey("user") ? in.get("user") : "";
            if (name.length() == 0 || name.indexOf(' ') >= 0)
            {
                out.put("response_type", "3");
                out.put("error_message", "24");
                return;
            }
            user = name;
        }
        if (user == null && type.equals("0"))
        {
            // posting needs a sign-in: error 18 sends the client to sign in again
            out.put("response_type", "3");
            out.put("error_message", "18");
            return;
        }
        if (user == null && !type.equals("9") && !type.equals("1"))
        {
            out.put("response_type", "8");
            return;
        }
        switch (type)
        {
            case "0":
                synchronized (posts)
                {
                    posts.add(new String[] {user, String.valueOf(System.currentTimeMillis() / 1000), in.get("status"),
                        "http://127.0.0.1:" + NavServer.port + "/avatar/" + user, in.get("lat"), in.get("long")});
                }
                out.put("response_type", "2");
                break;
            case "1":
            {
                List<String> list = new ArrayList<String>();
                synchronized (posts)
                {
                    for (String[] p : posts)
                    {
                        if (metres(in.get("lat"), in.get("long"), p[4], p[5]) > 5000)
                        {
                            continue;
                        }
                        list.add(p[0]);
                        list.add(p[2]);
                        list.add(age(Long.parseLong(p[1])));
                        list.add(p[3]);
                    }
                }
                out.put("response_type", "4");
                arrays.put("tweet_list", list.toArray(new String[0]));
                break;
            }
            case "9":
                out.put("response_type", user == null ? "11" : "10");
                if (user == null)
                {
                    break;
                }
                // fall through: enabled carries the profile
            default:
                if (!out.containsKey("response_type"))
                {
                    out.put("response_type", "7");
                }
                out.put("title", user);
                out.put("geo_enabled", "true");
                binaries.put("user_image", Images.forPath("/avatar/" + user));
        }
    }

    /**
     * A post's age as the client's time code "N#C" (C: 1 seconds, 2 minutes, 3 hours, 4 days, 5
     * weeks).
     */
    private static String age(long posted)
    {
        long n = Math.max(System.currentTimeMillis() / 1000 - posted, 1);
        long[] units = {60, 60, 24, 7};
        int code = 1;
        for (; code <= units.length && n >= units[code - 1]; code++)
        {
            n /= units[code - 1];
        }
        return n + "#" + code;
    }

        /** The distance in metres between two points in millionths of a degree. */
    private static double metres(String lat1, String lon1, String lat2, String lon2)
    {
        double north = (parse(lat1) - parse(lat2)) * 0.11132;
        double east = (parse(lon1) - parse(lon2)) * 0.11132 * Math.cos(parse(lat1) / 1e6 * Math.PI / 180);
        return Math.sqrt(north * north + east * east);
    }

    private static int parse(String value)
    {
        try
        {
            return Integer.parseInt(value);
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }
}
