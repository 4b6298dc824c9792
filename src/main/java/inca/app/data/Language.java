package inca.app.data;

/**
 * One entry of the language list ("languages" resource): its code, its name as shown in the
 * picker, other codes it answers to, whether it is a standard (not special) locale, its long and
 * short names, the name of the current place in it, the country it defaults to and its two
 * text-input languages.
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
    /** The two text-input languages offered with this language (the input language switch). */
    public String firstLanguage;
    public String secondLanguage;
    /** placeName as read from the list, brought back by Languages.reset. */
    String initialPlaceName;

    public Language()
    {
    }
}
