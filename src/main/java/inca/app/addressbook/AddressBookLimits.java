package inca.app.addressbook;

/**
 * Size limits of the address book lists: the contact and recent lists hold up to MAX_ENTRIES
 * keys, the favorite list up to MAX_TEMP_ENTRIES (the limits AddressBook's comments give).
 */
public final class AddressBookLimits
{
    public static final int MAX_ENTRIES = 50;
    public static final int MAX_TEMP_ENTRIES = 20;

    private AddressBookLimits()
    {
    }
}
