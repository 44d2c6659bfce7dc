// Stand-in for the Cosmic platform's IBillView: a bill form, with its entity.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    String getEntityId();
}
