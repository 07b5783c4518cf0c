/*
 * A labelled list of item strings with a selected index, a type, and links to a parent and a next
 * menu; the type decides whether the menu can be selected.
 */
package app.game;

public final class Menu {

    public static final boolean[] typeSelectable = {true,true,true,false,true,false,false,false,true};
    public static final int[] typeFlags = {1,1,2,0,1,0,0,0,1};
    /**
     * One counter slot per menu type, as many as typeFlags has entries.
     */
    public static int[] counts = new int[typeFlags.length];

    public String[] items; 
    public String label; 
    public int selected;
    public boolean selectable = true; 
    public int type; 
    public Menu parent; 
    public Menu next;

    public Menu(final String _label, final String[] _items, int type) {
        label = _label;
        this.items = _items;
        this.type = type;
        // Types 3, 5, 6 and 7 are never selectable, as typeSelectable says; every other type keeps
        // the default true.
        switch(type) {
        case 3:
        case 5:
        case 6:
        case 7:
        	selectable = false;
        }
    }

    public final int size() {
        return items.length;
    }

    public final void setItem(final String str) {
        // Replaces the item at selected, which must be a valid index into items.
        this.items[this.selected] = str;
    }

}
