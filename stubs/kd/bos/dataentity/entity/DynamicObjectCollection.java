// Stand-in for the host platform: a list of rows, the rows of an entry or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entryName;

    public DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    public DynamicObjectCollection(String entryName, Collection<DynamicObject> rows) {
        super(rows);
        this.entryName = entryName;
    }

    /**
     * Adds and returns a new empty row of this entry.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName);
        add(row);
        return row;
    }
}
