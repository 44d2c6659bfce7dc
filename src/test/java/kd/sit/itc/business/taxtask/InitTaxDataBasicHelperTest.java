/*
 * Checks that confirming the tax-file versions of task 11 rebuilds its roster rows
 * (itc_taxdatabasic) by comparing each file with its last declaration record, and that refreshing
 * a row picks up a newer version. The fixture seeds persons, file versions, one employment, roster
 * rows of an earlier task 10 and of task 11, and declaration records that point at the task-10
 * rows. confirmVersion then runs on task 11, and each file's row is read back through rowOf and
 * flattened by state. A second test runs confirmVersion with no form view.
 */
package kd.sit.itc.business.taxtask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

class InitTaxDataBasicHelperTest {

    /**
     * Shared service over the roster entity; rowOf and the assertions read through it, so they see
     * what the helper saved.
     */
    private final HRBaseServiceHelper roster = new HRBaseServiceHelper("itc_taxdatabasic");

    /**
     * Finds task 11's row by the file's business id (taxfile.boid) rather than its version id, so
     * one lookup works whichever version the row points at.
     */
    private DynamicObject rowOf(long taxFileBoId) {
        return roster.queryOne("id", new QFilter[]{new QFilter("taxtask.id", "=", 11L),
                new QFilter("taxfile.boid", "=", taxFileBoId)});
    }

    private static String state(DynamicObject row) {
        // Flattens a row to version id/change type/declare status/status, e.g. 5021/0/1/C, so one
        // assertion checks all four fields.
        return row.getLong("taxfile.id") + "/" + row.getString("changetype") + "/" + row.getString("declarestatus") + "/" + row.getString("status");
    }

    @Test
    void confirmVersionBuildsTheRosterAgainstTheLastDeclaration() {
        // 501 new, with an employment version; 502 declared last month with this version; 503 declared with an older
        // version; 504 left since; 505 has no version valid in March; the task already holds stale rows for 502 and 505
        TaxTaskFixture.seed("{'hrpi_person': [{'id': 303, 'name': '王五'}, {'id': 304, 'name': '赵六'}, {'id': 305, 'name': '钱七'}],"
                + "'itc_taxfile': ["
                + " {'id': 5030, 'boid': 503, 'person': 303, 'taxunit': 21, 'taxstatus': '1', 'status': 'C', 'datastatus': '1', 'bsed': '2023-01-01', 'bsled': '2024-01-31'},"
                + " {'id': 5031, 'boid': 503, 'person': 303, 'taxunit': 21, 'taxstatus': '1', 'status': 'C', 'datastatus': '1', 'bsed': '2024-02-01', 'bsled': '2999-12-31'},"
                + " {'id': 5040, 'boid': 504, 'person': 304, 'taxunit': 21, 'taxstatus': '1', 'status': 'C', 'datastatus': '1', 'bsed': '2023-01-01', 'bsled': '2024-01-31'},"
                + " {'id': 5041, 'boid': 504, 'person': 304, 'taxunit': 21, 'taxstatus': '0', 'status': 'C', 'datastatus': '1', 'bsed': '2024-02-01', 'bsled': '2999-12-31'},"
                + " {'id': 5051, 'boid': 505, 'person': 305, 'taxunit': 21, 'taxstatus': '1', 'status': 'C', 'datastatus': '1', 'bsed': '2023-01-01', 'bsled': '2024-01-31'}],"
                + "'itc_employment': [{'id': 9501, 'boid': 950, 'taxfile': 501, 'status': 'C', 'bsed': '2024-01-01', 'bsled': '2999-12-31'}],"
                + "'itc_taxdatabasic': ["
                + " {'id': 601, 'taxtask': 10, 'taxfile': 5021, 'status': 'C'}, {'id': 603, 'taxtask': 10, 'taxfile': 5030, 'status': 'C'},"
                + " {'id': 604, 'taxtask': 10, 'taxfile': 5040, 'status': 'C'},"
                + " {'id': 701, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5021, 'taxfileboid': 502, 'changetype': '1', 'declarestatus': '0', 'srcrefnum': '0', 'status': 'C'},"
                + " {'id': 705, 'taxtask': 11, 'yearmonth': 202403, 'taxfile': 5051, 'taxfileboid': 505, 'changetype': '1', 'declarestatus': '0', 'srcrefnum': '0', 'status': 'C'}],"
                + "'itc_persondeclarerecord': ["
                + " {'id': 801, 'taxfile': 502, 'taxdatabasicid': 601, 'changetype': '1', 'declarestatus': '1', 'modifytime': '2024-02-10'},"
                + " {'id': 803, 'taxfile': 503, 'taxdatabasicid': 603, 'changetype': '0', 'declarestatus': '1', 'modifytime': '2024-02-10'},"
                + " {'id': 804, 'taxfile': 504, 'taxdatabasicid': 604, 'changetype': '1', 'declarestatus': '1', 'modifytime': '2024-02-10'}]}");
        TaxTaskEntity task = TaxTaskFixture.task(11L);
        IFormView view = new IFormView("taxtaskguide");

        // The third argument is false here and in the second test, so the expectations below cover
        // only that case.
        InitTaxDataBasicHelper.confirmVersion(task, view, false);

        // 501 had no row, so a row is created on version 5011 with change type 1 and declare
        // status 0.
        assertEquals("5011/1/0/C", state(rowOf(501)));
        // 502's last record 801 was declared with the same version 5021, so its stale row 701 is
        // kept under the same id, now with change type 0 and declare status 1.
        assertEquals("5021/0/1/C", state(rowOf(502)));
        assertEquals(701L, rowOf(502).getLong("id"));
        // 503 was declared on 5030 but now has 5031, which gives change type 3 on the newer
        // version.
        assertEquals("5031/3/0/C", state(rowOf(503)));
        // 504's current version 5041 has taxstatus 0, while the version it was declared on had 1,
        // which gives change type 2.
        assertEquals("5041/2/0/C", state(rowOf(504)));
        // 505's only version ends on 2024-01-31, so its stale row 705 keeps 5051 but its status
        // becomes E.
        assertEquals("5051/1/0/E", state(rowOf(505)));
        // New rows take the task's period 202403 and link the file's employment 9501.
        assertEquals(202403, rowOf(501).getInt("yearmonth"));
        assertEquals(9501L, rowOf(501).getLong("employment.id"));
        // After confirmVersion the task status reads 1.
        assertEquals("1", new HRBaseServiceHelper("itc_taxtask").queryOne("taskstatus", 11L).getString("taskstatus"));

        // a new version of 501 from 10 March: refreshing its row takes it
        DynamicObject version = new HRBaseServiceHelper("itc_taxfile").queryOne("id", 5011L);
        // Saving a copy under a new id with a later start date adds version 5012 of file 501,
        // valid from 10 March.
        version.set("id", 5012L);
        version.set("bsed", java.sql.Date.valueOf("2024-03-10"));
        new HRBaseServiceHelper("itc_taxfile").saveOne(version);
        // The refresh both returns the updated row and saves it, as the two asserts show.
        List<DynamicObject> refreshed = InitTaxDataBasicHelper.updateAssignTaxDataBasicDys(view, task, Collections.singletonList(rowOf(501)));
        assertEquals(5012L, refreshed.get(0).getLong("taxfile.id"));
        assertEquals("5012/1/0/C", state(rowOf(501)));
    }

    @Test
    void confirmVersionWithoutAViewStillMarksTheTaskInitialised() {
        TaxTaskFixture.seed();

        // A null view must not stop the roster rows or the task status from being written.
        InitTaxDataBasicHelper.confirmVersion(TaxTaskFixture.task(11L), null, false);

        assertEquals("5021/1/0/C", state(rowOf(502)));
        assertEquals("1", new HRBaseServiceHelper("itc_taxtask").queryOne("taskstatus", 11L).getString("taskstatus"));
    }
}
