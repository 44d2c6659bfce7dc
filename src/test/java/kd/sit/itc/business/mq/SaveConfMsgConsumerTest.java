/*
 * Tests the consumer that anonymises stored personal data when a retention message names data
 * subjects. Two privacy save configs for the same app apply to the overseas person entity: one
 * overwrites two fields with a fixed text, and the other overwrites firstentrydate with a fixed
 * date. The retained person record for subject 1001 starts with execstatus 0. Messages.deliver
 * reports the outcome as ack, none or discard.
 */
package kd.sit.itc.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Messages;
import kd.bos.host.Seeds;
import kd.bos.host.Values;

class SaveConfMsgConsumerTest {

    private static final String APP = "17/+CT1QBPNP";

    /**
     * secondField sets the second privacy field of the first config, so a test can name a field
     * the entity lacks.
     */
    private static void seed(String secondField) {
        // Each backslash-apostrophe becomes an escaped double quote after the quote swap, so
        // params stays a string that holds JSON. Overseas records reach a person only through
        // their tax file: 601 reaches person 1001 through file 501, and 602 reaches person 1002
        // through file 502.
        Seeds.load("{'hrcs_anonymousrule': [{'id': 71, 'params': '{\\'value\\': \\'***\\'}', 'handleclass': 'kd.hr.hrcs.business.privacy.FixedValueRule'},"
                + " {'id': 72, 'params': '{\\'value\\': \\'1900-01-01\\'}', 'handleclass': 'kd.hr.hrcs.business.privacy.FixedValueRule'}],"
                + "'bos_entityobject': [{'id': 81, 'number': 'itc_overseasperson'}],"
                + "'hrcs_privacysaveconf': [{'id': 91, 'bizappid': '" + APP + "', 'datasubjectidtype': 'hrpi_person', 'anonymousid': 71,"
                + "  'entityentry': [{'entity': 81, 'privacyfield': 'otheridnumber', 'personfield': 'taxfile', 'personfieldtype': 'hrpi_person'},"
                + "   {'entity': 81, 'privacyfield': '" + secondField + "', 'personfield': 'taxfile', 'personfieldtype': 'hrpi_person'}]},"
                + " {'id': 92, 'bizappid': '" + APP + "', 'datasubjectidtype': 'hrpi_person', 'anonymousid': 72,"
                + "  'entityentry': [{'entity': 81, 'privacyfield': 'firstentrydate', 'personfield': 'taxfile', 'personfieldtype': 'hrpi_person'}]}],"
                + "'itc_taxfile': [{'id': 501, 'person': 1001}, {'id': 502, 'person': 1002}],"
                + "'itc_overseasperson': [{'id': 601, 'taxfile': 501, 'name': 'John Smith', 'otheridnumber': 'E1234', 'firstentrydate': '2020-05-01'},"
                + " {'id': 602, 'taxfile': 502, 'name': 'Jane Roe', 'otheridnumber': 'E999', 'firstentrydate': '2021-01-01'}],"
                + "'hrcs_retaineddueperson': [{'id': 95, 'bizappid': '" + APP + "', 'datasubjectidtype': 'hrpi_person', 'datasubjectid': 1001, 'execstatus': '0'}]}");
    }

    private static Map<String, Object> message(Object ids) {
        Map<String, Object> message = new HashMap<>();
        message.put("bizAppId", APP);
        message.put("dataSubjectIdType", "hrpi_person");
        // A null id list makes the message incomplete, and the consumer answers it with none.
        message.put("dataSubjectIds", ids);
        return message;
    }

    @Test
    void anonymisesTheSubjectsRecordsAndMarksThemDone() {
        seed("name");

        assertEquals("ack", Messages.deliver(new SaveConfMsgConsumer(), message(Arrays.asList(1001L))));

        // Only the record of subject 1001 changes. Both fields of the first config become ***,
        // firstentrydate takes the second config's fixed date, record 602 stays as seeded, and the
        // retained record is marked 1.
        DynamicObject person = DataStore.load("itc_overseasperson", 601L);
        assertEquals("***", person.getString("otheridnumber"));
        assertEquals("***", person.getString("name"));
        assertEquals(Values.toDate("1900-01-01"), person.getDate("firstentrydate"));
        DynamicObject other = DataStore.load("itc_overseasperson", 602L);
        assertEquals("E999", other.getString("otheridnumber"));
        assertEquals("Jane Roe", other.getString("name"));
        DynamicObject retained = DataStore.load("hrcs_retaineddueperson", 95L);
        assertEquals("1", retained.getString("execstatus"));
    }

    @Test
    void ignoresAnIncompleteMessageAndDiscardsOnFailure() {
        seed("nosuchfield");

        assertEquals("none", Messages.deliver(new SaveConfMsgConsumer(), message(null)));
        // The unknown field makes processing fail, and the message is discarded with nothing
        // written. Record 601 keeps even its valid otheridnumber, and execstatus stays 0.
        assertEquals("discard", Messages.deliver(new SaveConfMsgConsumer(), message(Arrays.asList(1001L))));

        assertEquals("E1234", DataStore.load("itc_overseasperson", 601L).getString("otheridnumber"));
        assertEquals("0", DataStore.load("hrcs_retaineddueperson", 95L).getString("execstatus"));
    }
}
