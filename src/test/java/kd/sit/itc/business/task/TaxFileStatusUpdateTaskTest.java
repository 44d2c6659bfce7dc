/*
 * Runs the tax file status update task through the scheduler on one draft tax file. Clearing the
 * save journal first makes the journal hold only what the run saves; the case expects one save, of
 * the scheduler's own task record, and the file's status still 'A' in both the entity store and
 * its table.
 */
package kd.sit.itc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.Database;
import kd.bos.host.Scheduler;
import kd.bos.host.Seeds;

class TaxFileStatusUpdateTaskTest {

    @Test
    void runsAndChangesNothing() throws Exception {
        Seeds.load("{'itc_taxfile': [{'id': 101, 'status': 'A'}], 't_itc_taxfile': [{'fid': 101, 'fstatus': 'A'}]}");
        // Clears the saves recorded while seeding, so the journal check below sees only saves made
        // by the run.
        DataStore.clearJournal();

        Scheduler.run(TaxFileStatusUpdateTask.class.getName(), new HashMap<>());

        // The only entity saved during the run is sch_task, so no tax file is written.
        assertEquals(List.of("sch_task"), DataStore.journal().stream().map(saved -> saved.getDataEntityType().getName())
                .collect(Collectors.toList()));
        assertEquals("A", DataStore.load("itc_taxfile", 101L).getString("status"));
        // The table row is read through SQL as well, in case the status is changed there without
        // going through the entity store.
        assertEquals("A", Database.query("select fstatus from t_itc_taxfile", null).next().getString("fstatus"));
    }
}
