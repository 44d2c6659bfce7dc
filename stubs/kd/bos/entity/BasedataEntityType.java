// Stand-in for the Cosmic platform's BasedataEntityType: the metadata of an entity that other entities reference; every entity of the metadata files is loaded as one.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
