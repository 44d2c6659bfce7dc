/*
 * Runs the credential-type upgrade task through the scheduler against seeded entity rows and
 * checks what it leaves behind. The first case seeds audited and unaudited credential types,
 * existing tax credential types keyed by credential type and nationality, and tax files whose
 * credential and nationality either match exactly, fall back to a nationality-free type, or match
 * nothing. It then expects new tax credential types, filled tax files and overseas-person records,
 * and the task's own job and schedule switched off. The second case seeds only rows that cannot be
 * matched and expects them unchanged while the schedule still ends.
 */
package kd.sit.itc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Scheduler;
import kd.bos.host.Seeds;

class TaxCrdlTypeDataUpGrade630TaskTest {

    /**
     * Seed fragment shared by both cases: job 10 names the task class and schedule 11 points at
     * it, both switched on, so the tests can check that a run switches them off. It ends in a
     * comma so a case can append more tables before closing the brace.
     */
    private static final String SCHEDULE = "'sch_job': [{'id': 10, 'enable': '1', "
            + "'taskclassname': 'kd.sit.itc.business.task.TaxCrdlTypeDataUpGrade630Task'}],"
            + "'sch_schedule': [{'id': 11, 'number': 'itc_TaxCrdlType_S', 'status': '1', 'job': 10}],";

    /**
     * Runs the task once through the scheduler with empty parameters; JUnit runs the lambda in a
     * separate thread and fails the test if it takes more than 20 seconds, so a run that never
     * returns fails instead of hanging.
     */
    private static void run() {
        assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> Scheduler.run(TaxCrdlTypeDataUpGrade630Task.class.getName(), new HashMap<>()));
    }

    @Test
    void addsMissingTypesFillsTaxFilesAndPassportsThenSwitchesItselfOff() {
        // Credential types 1010 to 1050 are audited ('C') while 1060 is not ('B'), and only 1050
        // has no tax credential type yet. Tax files 501 to 504 each join a person credential to a
        // nationality; 601 is a second row of boid 502 with a validity range.
        Seeds.load("{" + SCHEDULE
                + "'hbss_credentialstype': [{'id': 1010, 'number': '1010', 'status': 'C', 'masterid': 1010},"
                + " {'id': 1020, 'number': '1020', 'status': 'C', 'masterid': 1020},"
                + " {'id': 1030, 'number': '1030', 'status': 'C', 'masterid': 1030},"
                + " {'id': 1050, 'number': '1050', 'name': 'officer card', 'status': 'C', 'masterid': 1050},"
                + " {'id': 1060, 'number': '1060', 'status': 'B', 'masterid': 1060}],"
                + "'sitbs_taxcrdltype': [{'id': 2010, 'credentialstype': 1010, 'nationalitytype': '0', 'apprelatecountry': 1000001},"
                + " {'id': 2020, 'credentialstype': 1020, 'nationalitytype': '0', 'apprelatecountry': 1000001},"
                + " {'id': 2021, 'credentialstype': 1020, 'nationalitytype': '1', 'nationality': 840, 'apprelatecountry': 1000001},"
                + " {'id': 2031, 'credentialstype': 1030, 'nationalitytype': '1', 'nationality': 852, 'apprelatecountry': 1000001},"
                + " {'id': 2032, 'credentialstype': 1030, 'nationalitytype': '1', 'nationality': 853, 'apprelatecountry': 1000001}],"
                + "'hrpi_percre': [{'id': 31, 'credentialstype': 1010}, {'id': 32, 'credentialstype': 1020},"
                + " {'id': 33, 'credentialstype': 1030}, {'id': 34, 'credentialstype': 1030}],"
                + "'hrpi_pernontsprop': [{'id': 41, 'nationality': 86}, {'id': 42, 'nationality': 840},"
                + " {'id': 43, 'nationality': 852}, {'id': 44, 'nationality': 999}],"
                + "'itc_taxfile': [{'id': 501, 'boid': 501, 'percre': 31, 'pernontsprop': 41},"
                + " {'id': 502, 'boid': 502, 'percre': 32, 'pernontsprop': 42, 'status': 'C', 'datastatus': '1'},"
                + " {'id': 503, 'boid': 503, 'percre': 33, 'pernontsprop': 43},"
                + " {'id': 504, 'boid': 504, 'percre': 34, 'pernontsprop': 44},"
                + " {'id': 601, 'boid': 502, 'pernontsprop': 42, 'status': 'C', 'datastatus': '1', 'bsed': '2022-01-01', 'bsled': '2999-12-31'}],"
                + "'itc_overseasperson': [{'id': 701, 'otheridtype': 1020, 'taxfile': 502, 'bsed': '2023-03-01', 'modifytime': '2023-01-01 00:00:00'},"
                + " {'id': 702, 'otheridtype': 1020, 'taxfile': 505, 'bsed': '2023-03-01', 'modifytime': '2023-01-01 00:00:00'}]}");

        run();

        // The row for 1050 is expected under the same id as its credential type, with nationality
        // type '0', enable '0', country 1000001 and a creation time.
        DynamicObject added = DataStore.load("sitbs_taxcrdltype", 1050L);
        assertEquals(1050L, added.getLong("credentialstype.id"));
        assertEquals("0", added.getString("nationalitytype"));
        assertEquals("0", added.getString("enable"));
        assertEquals(1000001L, added.getLong("apprelatecountry.id"));
        assertNotNull(added.getDate("createtime"));
        // 1060 is not audited, so no tax credential type may be created for it.
        assertNull(DataStore.load("sitbs_taxcrdltype", 1060L));
        // File 501 has credential 1010 and nationality 86; the only type for 1010 is 2010 with
        // nationality type '0', so it falls back to that.
        assertEquals(2010L, DataStore.load("itc_taxfile", 501L).getLong("taxcrdltype.id"));
        // File 502 has credential 1020 and nationality 840; type 2021 matches both, so it is
        // chosen over the nationality-free 2020.
        assertEquals(2021L, DataStore.load("itc_taxfile", 502L).getLong("taxcrdltype.id"));
        // File 503 (1030, nationality 852) matches 2031 exactly. File 504 (1030, nationality 999)
        // matches neither 2031 nor 2032, and 1030 has no nationality-free type, so its field stays
        // 0.
        assertEquals(2031L, DataStore.load("itc_taxfile", 503L).getLong("taxcrdltype.id"));
        assertEquals(0L, DataStore.load("itc_taxfile", 504L).getLong("taxcrdltype.id"));
        // Record 701 refers to tax file 502, so its other id type is expected to take that file's
        // type 2021.
        assertEquals(2021L, DataStore.load("itc_overseasperson", 701L).getLong("otheridtype.id"));
        // Record 702 refers to tax file 505, which is not seeded; its type keeps 1020 but its
        // modify time must fall within the last minute of the run.
        DynamicObject withoutHistory = DataStore.load("itc_overseasperson", 702L);
        assertEquals(1020L, withoutHistory.getLong("otheridtype.id"));
        assertTrue(withoutHistory.getDate("modifytime").getTime() > System.currentTimeMillis() - 60000L);
        // After a full run the task's job and schedule are both expected to be switched off.
        assertEquals("0", DataStore.load("sch_job", 10L).getString("enable"));
        assertEquals("0", DataStore.load("sch_schedule", 11L).getString("status"));
    }

    @Test
    void endsOnRowsItCannotMap() {
        // Only file 504 and record 702 are seeded, the two cases the first test leaves unmapped,
        // with no credential type rows at all.
        Seeds.load("{" + SCHEDULE
                + "'sitbs_taxcrdltype': [{'id': 2031, 'credentialstype': 1030, 'nationalitytype': '1', 'nationality': 852, 'apprelatecountry': 1000001},"
                + " {'id': 2032, 'credentialstype': 1030, 'nationalitytype': '1', 'nationality': 853, 'apprelatecountry': 1000001}],"
                + "'hrpi_percre': [{'id': 34, 'credentialstype': 1030}], 'hrpi_pernontsprop': [{'id': 44, 'nationality': 999}],"
                + "'itc_taxfile': [{'id': 504, 'boid': 504, 'percre': 34, 'pernontsprop': 44}],"
                + "'itc_overseasperson': [{'id': 702, 'otheridtype': 1020, 'taxfile': 505, 'bsed': '2023-03-01', 'modifytime': '2023-01-01 00:00:00'}]}");

        run();

        // Neither row can be mapped, yet the run must still finish within the time limit and
        // switch off schedule 11.
        assertEquals(0L, DataStore.load("itc_taxfile", 504L).getLong("taxcrdltype.id"));
        assertEquals(1020L, DataStore.load("itc_overseasperson", 702L).getLong("otheridtype.id"));
        assertEquals("0", DataStore.load("sch_schedule", 11L).getString("status"));
    }
}
