/*
 * Interface constant holding one GmsBridge instance, created when the interface is initialized.
 */
package request;

import gms.GmsBridge;

public interface RequestDefaults {

    GmsBridge DEFAULT = new GmsBridge();

}
