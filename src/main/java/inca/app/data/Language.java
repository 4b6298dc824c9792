package inca.app.data;

/**
 * One entry of the language list ("languages" resource): its code, its name as shown in the
 * picker, other codes it answers to, whether it is a standard (not special) locale, its long and
 * short names, the name of the current place in it and the country it defaults to.
 */
public final class Language
{
    public String code;
    public String name;
    public String[] aliases;
    public boolean standard;
    public String longName;
    public String shortName;
    public String placeName;
    public String defaultCountry;
    /** placeName as read from the list, brought back by Languages.reset. */
    String initialPlaceName;

    public Language()
    {
    }
}
