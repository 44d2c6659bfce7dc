/*
 * Checks the scheduled task that recomputes missing tax differences of tax data and payroll data.
 * The guide fixture seeds the data and the task's job and schedule; the case then clears the
 * imported tax of three tax data rows and one payroll row. A first run happens while the schedule
 * '2USLUC=CX751' is still on and must leave the differences unset; once that schedule is switched
 * off, a second run must fill them and switch off the task's own job and schedule.
 */
package kd.sit.itc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Scheduler;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.GuideFixture;

class TaxDataDiffValueUpdateTaskTest {

    /**
     * Difference and flag of the tax item 82 (应纳税额) of a row.
     */
    private static String taxDiffOf(String entity, long id) {
        DynamicObject data = new HRBaseServiceHelper(entity).queryOne("id", id);
        // Reads the second item of the row's entry list and joins its difference with the row's
        // difference flag, for example "-30/1".
        return data.getDynamicObjectCollection("entryentity").get(1).getString("diffvalue") + "/" + data.getString("hasdifference");
    }

    /**
     * Empties the imported tax of a tax data or payroll record, its difference not worked out.
     */
    private static void withoutImportedTax(String entity, long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject data = helper.queryOne("id", id);
        DynamicObject item = data.getDynamicObjectCollection("entryentity").get(1);
        // A null value and a one-space difference are the seeded state of an imported tax whose
        // difference has not been worked out.
        item.set("itemvalue", null);
        item.set("diffvalue", " ");
        helper.saveOne(data);
    }

    @Test
    void recomputesMissingDifferencesOfSeveralTaxDataOnceTheUpgradeItWaitsForIsDone() throws Exception {
        // Adds job 10 and schedule 11 for the task, the other schedule it waits for, and a second
        // tax data 7012 of roster 701, whose items carry 500 and 15.
        GuideFixture.seed("40", "40", "10", "{'sch_job': [{'id': 10, 'enable': '1', 'taskclassname': '" + TaxDataDiffValueUpdateTask.class.getName() + "'}],"
                + "'sch_schedule': [{'id': 11, 'status': '1', 'job': 10}, {'id': '2USLUC=CX751', 'status': '1'}],"
                + "'itc_taxdata': [" + GuideFixture.row(7012, 701, 5011, 301, 0, "40", GuideFixture.items(7012, "500", "15")) + "]}");
        for (long taxDataId : new long[]{7011L, 7012L, 7021L}) {
            withoutImportedTax("itc_taxdata", taxDataId);
        }
        withoutImportedTax("itc_taxrawdata", 9011L);

        Scheduler.run(TaxDataDiffValueUpdateTask.class.getName(), new HashMap<>());
        // While the awaited schedule is still on, the run leaves the blank difference and an empty
        // flag.
        assertEquals(" /", taxDiffOf("itc_taxdata", 7011L));

        // Switching off the awaited schedule lets the next run proceed.
        DynamicObject upgrade = DataStore.load("sch_schedule", "2USLUC=CX751");
        upgrade.set("status", "0");
        DataStore.save(upgrade);
        Scheduler.run(TaxDataDiffValueUpdateTask.class.getName(), new HashMap<>());

        // Payroll data 9011 is expected to get the same difference as tax data 7011; 7012, seeded
        // with 500 and 15, is expected to get -15.
        assertEquals("-30/1", taxDiffOf("itc_taxdata", 7011L));
        assertEquals("-30/1", taxDiffOf("itc_taxrawdata", 9011L));
        assertEquals("-15/1", taxDiffOf("itc_taxdata", 7012L));
        assertEquals("-130/1", taxDiffOf("itc_taxdata", 7021L));
        // The second run also switches off job 10 and schedule 11, checked together as "0/0".
        assertEquals("0/0", DataStore.load("sch_job", 10L).getString("enable") + "/" + DataStore.load("sch_schedule", 11L).getString("status"));
    }
}
