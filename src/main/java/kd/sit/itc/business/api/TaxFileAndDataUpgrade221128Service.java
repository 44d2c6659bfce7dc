/*
 * Contract for an upgrade step exposing an order value and an execute action.
 */
package kd.sit.itc.business.api;

public interface TaxFileAndDataUpgrade221128Service {

    int order();
    void execute();
}
