/*
 * Runs the task that adds roster rows for new tax files and checks it only touches tax tasks that
 * have not ended. The fixture seeds the base data with task 11 and its roster; this case adds task
 * 12 of the same period marked as ended. After the task runs, task 11's roster is expected to gain
 * file 502 and its task status to move to '1', while task 12 keeps an empty roster and status '0'.
 */
package kd.sit.itc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;

class TaxDataBasicAddNewTaxFileTaskTest {

    /**
     * Lists a task's roster as "boid/changetype" strings ordered by tax file boid, so the list can
     * be compared in one assertion; for example, 501 with change type '1' becomes "501/1".
     */
    private static List<String> rosterOf(long taxTaskId) {
        DynamicObject[] rows = new HRBaseServiceHelper("itc_taxdatabasic").query("id", new QFilter[]{new QFilter("taxtask.id", "=", taxTaskId)}, "taxfileboid");
        return Arrays.stream(rows).map(row -> row.getLong("taxfileboid") + "/" + row.getString("changetype")).collect(Collectors.toList());
    }

    @Test
    void addsRowsForNewTaxFilesOfUnfinishedTasksOnly() {
        // task 11 already lists 501; task 12 of the same period is ended
        TaxTaskFixture.seed("{'itc_taxtask': [{'id': 12, 'number': 'T202403E', 'taxperiod': 31, 'endstatus': '1', 'taskstatus': '0',"
                + " 'taxenddate': '2024-04-15', 'taxtaskunitentry': [{'id': 121, 'taxunit': 21}]}],"
                + "'itc_taxdatabasic': [{'id': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5011, 'taxfileboid': 501, 'changetype': '1', 'status': 'C'}]}");

        // Calls the task directly with the current request context and no parameters, not through
        // the scheduler.
        new TaxDataBasicAddNewTaxFileTask().execute(RequestContext.get(), new HashMap<>());

        // 501 was listed before the run and 502 is added with change type '1'; no other files
        // appear.
        assertEquals(Arrays.asList("501/1", "502/1"), rosterOf(11L));
        assertEquals(0, rosterOf(12L).size());
        assertEquals("1", new HRBaseServiceHelper("itc_taxtask").queryOne("taskstatus", 11L).getString("taskstatus"));
        assertEquals("0", new HRBaseServiceHelper("itc_taxtask").queryOne("taskstatus", 12L).getString("taskstatus"));
    }
}
