// Stand-in for the Cosmic platform's IBillView: a bill form, with its entity.
package kd.bos.bill;

public interface IBillView {

    String getEntityId();
}
