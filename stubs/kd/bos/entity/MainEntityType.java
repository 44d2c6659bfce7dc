// Stand-in for the Cosmic platform's MainEntityType: the metadata of a bill or base data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * The app of the entity: on this host, the prefix of its name ("itc" of "itc_taxdata").
     */
    public String getAppId() {
        return getName().substring(0, Math.max(0, getName().indexOf('_')));
    }
}
