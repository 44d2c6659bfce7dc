// Stand-in for the Cosmic platform's MainEntityType: the metadata of a bill or base data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
