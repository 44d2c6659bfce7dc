// Stand-in for the Cosmic platform's IDataEntityProperty: one field of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
