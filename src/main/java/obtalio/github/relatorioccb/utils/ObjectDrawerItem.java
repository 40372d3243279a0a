/*
 * Holds an int icon and a text label in public, mutable fields.
 */
package obtalio.github.relatorioccb.utils;

public class ObjectDrawerItem {

    public int icon;
    public String name;

    public ObjectDrawerItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
