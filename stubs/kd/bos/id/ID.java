// Stand-in for the host platform: hands out new primary keys, the same sequence that the store uses.
package kd.bos.id;

import kd.bos.orm.ORM;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return ORM.genLongId();
    }
}
