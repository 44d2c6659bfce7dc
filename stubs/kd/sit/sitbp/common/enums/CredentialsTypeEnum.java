// Stand-in for the SIT base's CredentialsTypeEnum: credential types by id (1010 the resident identity card).
package kd.sit.sitbp.common.enums;

public enum CredentialsTypeEnum {
    IDENTITY_1010(1010L);

    private final long id;

    CredentialsTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public static boolean isId1010(long id) {
        return IDENTITY_1010.id == id;
    }
}
