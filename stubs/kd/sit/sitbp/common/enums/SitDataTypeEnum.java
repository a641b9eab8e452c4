// Stand-in for the host platform: the preset data types, with the ids their stored rows must have.
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    NUMBER(1010L),
    AMOUNT(1020L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
