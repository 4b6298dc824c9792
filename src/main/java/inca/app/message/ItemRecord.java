/*
 * Plain mutable record of an entry's id, texts, three flags and update time.
 */
package inca.app.message;

/**
 * Represents an entry
 *
 */
public
final
class ItemRecord
{
public int id;
public String name;
public String label;
public String description;
public boolean selected;
public boolean active;
public boolean visible;
public long updatedAt;
}
