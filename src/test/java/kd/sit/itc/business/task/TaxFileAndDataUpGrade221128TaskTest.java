/*
 * Tests a one-off upgrade task for tax files and their data. Each test seeds tables with
 * `Seeds.load`, runs the task through `Scheduler` with an empty parameter map, then reads results
 * back with SQL. The `row`, `id`, `text` and `version` helpers wrap `Database.query`, and
 * `version` finds a historical copy of a record by its boid and history label. The first test
 * follows the full migration across files, sub-cards, bank cards, roster rows and raw data. The
 * second covers a database needing no upgrade, and both expect the task's schedule to end with
 * status '0'.
 */
package kd.sit.itc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.DataStore;
import kd.bos.host.Database;
import kd.bos.host.Scheduler;
import kd.bos.host.Seeds;

class TaxFileAndDataUpGrade221128TaskTest {

    /**
     * The schedule row starts with status '1' under the task's number, so the final status '0'
     * checks in both tests show that the task switches off its own schedule.
     */
    private static final String SCHEDULE = "'sch_schedule': [{'id': 11, 'number': 'itc_TaxFileAndDataUpGrade221128Task_SKDP_S', 'status': '1'}]";

    /**
     * Fixture cases: file 101 has a null boid and roster row 801 for task 901. File 102 ends
     * mid-October on 2022-10-15, file 103 is in status A, and card 142 belongs to person 12, who
     * has no HR bank card.
     */
    private static final String DATA = SCHEDULE + ", " + """
        't_itc_taxtask': [{'fid': 901, 'ftaskstatus': '0', 'fstatus': 'C', 'ftaxperiodid': 7001, 'ftaxstartdate': '2022-10-01', 'ftaxenddate': '2022-10-31'},
          {'fid': 902, 'ftaskstatus': '20', 'fstatus': 'C', 'ftaxperiodid': 7002, 'ftaxstartdate': '2022-11-01', 'ftaxenddate': '2022-11-30'}],
        't_itc_taxtaskunitentry': [{'fid': 901, 'ftaxunitid': 300}, {'fid': 902, 'ftaxunitid': 300}],
        't_sitbs_taxperiod': [{'fid': 700, 'fentryid': 7001, 'fperioddate': '2022-10-01', 'fstartdate': '2022-10-01', 'fenddate': '2022-10-31', 'fstatus': 'C'},
          {'fid': 700, 'fentryid': 7002, 'fperioddate': '2022-11-01', 'fstartdate': '2022-11-01', 'fenddate': '2022-11-30', 'fstatus': 'C'}],
        't_sitbs_taxperiodprg': [{'fid': 700, 'fcountryid': 1000001}],
        't_itc_taxfile': [{'fid': 101, 'fboid': null, 'fstatus': 'C', 'fbsed': '2022-01-01', 'fpersonid': 11, 'forgid': 100, 'ftaxunitid': 300, 'fdeclarestatus': '1', 'fdeclaremonth': '2022-11-01'},
          {'fid': 102, 'fstatus': 'C', 'fbsed': '2022-01-01', 'fbsled': '2022-10-15', 'fpersonid': 12, 'forgid': 100, 'ftaxunitid': 300, 'fdeclarestatus': '0'},
          {'fid': 103, 'fstatus': 'A', 'fbsed': '2022-06-01', 'fpersonid': 13, 'ftaxunitid': 300}],
        't_itc_taxfile_a': [{'fid': 101, 'fhisversion': 'V0009'}],
        't_hrpi_person': [{'fid': 11, 'fboid': 11, 'fsourcevid': 1101, 'fiscurrentversion': '1', 'fdatastatus': '1'},
          {'fid': 12, 'fboid': 12, 'fsourcevid': 1201, 'fiscurrentversion': '1', 'fdatastatus': '1'}],
        't_hrpi_percre': [{'fid': 21, 'fsourcevid': 2101, 'fpersonid': 11, 'fiscurrentversion': '1', 'fdatastatus': '1', 'fismajor': '1'}],
        't_hrpi_pereduexp': [{'fid': 22, 'fsourcevid': 2201, 'fpersonid': 11, 'fiscurrentversion': '1', 'fdatastatus': '1', 'fishighestdegree': '1'}],
        't_hrpi_pertsprop': [{'fid': 23, 'fsourcevid': 2301, 'fpersonid': 11, 'fiscurrentversion': '1', 'fdatastatus': '1'}],
        't_hrpi_pernontsprop': [{'fid': 24, 'fsourcevid': 2401, 'fpersonid': 11, 'fiscurrentversion': '1', 'fdatastatus': '1'}],
        't_hrpi_empposorgrel': [{'fid': 25, 'fboid': 25, 'fsourcevid': 2501, 'fpersonid': 11, 'fiscurrentversion': '1', 'fdatastatus': '1', 'fbusinessstatus': '1', 'fisprimary': '1'}],
        't_hrpi_employee': [{'fid': 41, 'fpersonid': 11}, {'fid': 42, 'fpersonid': 12}],
        't_hrpi_perbankcard': [{'fid': 51, 'fboid': 51, 'fsourcevid': 5101, 'fpersonid': 11, 'fbankdepositid': 600, 'fbankcardnum': '6222', 'fiscurrentversion': '1'}],
        't_itc_employment': [{'fid': 111, 'fstatus': 'C', 'fbsed': '2022-01-01', 'ftaxfileid': 101},
          {'fid': 112, 'fstatus': 'C', 'fbsed': '2022-01-01', 'fbsled': '2022-10-15', 'ftaxfileid': 102}],
        't_itc_overseasperson': [{'fid': 121, 'fstatus': 'C', 'fbsed': '2022-01-01', 'ftaxfileid': 101},
          {'fid': 124, 'fstatus': 'C', 'fbsed': null, 'fbsled': '2099-06-30', 'ftaxfileid': 102}],
        't_itc_specialinfo': [{'fid': 122, 'fstatus': 'A', 'fbsed': '2022-01-01', 'ftaxfileid': 103}],
        't_itc_investor': [{'fid': 123, 'fstatus': 'C', 'fbsed': '2022-01-01', 'ftaxfileid': 101, 'fnumber': 'INV1'}],
        't_itc_taxperson': [{'fid': 131, 'fstatus': 'C', 'ftaxfileid': 101, 'fphone': '13800000000'}],
        't_itc_bankcard': [{'fid': 141, 'fstatus': 'C', 'ftaxfileid': 101, 'fbebankid': 600, 'fnumber': '6222'},
          {'fid': 142, 'fstatus': 'C', 'ftaxfileid': 102, 'fbebankid': 601, 'fnumber': '7777'}],
        't_itc_bankcard_l': [{'fid': 141, 'flocaleid': 'zh_CN', 'fname': 'card one'}, {'fid': 142, 'flocaleid': 'zh_CN', 'fname': 'card two'}],
        't_itc_taxdatabasic': [{'fid': 801, 'ftaxfileid': 101, 'ftaxtaskid': 901, 'ftaxunitid': 300, 'fyearmonth': 202210, 'fstatus': 'C', 'fmodifierid': 7}],
        't_itc_taxdeduct': [{'ftaxfileid': 101, 'ftaxdatabasicid': 801}],
        't_itc_taxdata': [{'fid': 851, 'ftaxdatabasicid': 801, 'fstatus': 'C'}],
        't_itc_taxrawdatabasic': [{'fid': 861, 'ftaxfileid': 101, 'fstatus': 'C'}],
        't_itc_taxrawdata': [{'fid': 871, 'ftaxrawdatabasicid': 861, 'ftaxdataid': 851, 'ftaxfileid': 101, 'ftaxtaskid': 901, 'fstatus': 'C'},
          {'fid': 872, 'ftaxrawdatabasicid': 861, 'ftaxdataid': 0, 'ftaxfileid': 101, 'ftaxtaskid': 901, 'fstatus': 'C'}]
        """;

    /**
     * Returns only the first row, or null when the query finds nothing, so id and text then throw
     * and the test fails.
     */
    private static Row row(String sql) {
        DataSet rows = Database.query(sql, null);
        return rows.hasNext() ? rows.next() : null;
    }

    private static long id(String sql) {
        return row(sql).getLong("fid");
    }

    private static String text(String column, String sql) {
        return row(sql).getString(column);
    }

    /**
     * Historical copies share the current record's boid and have fiscurrentversion '0'. Tax files
     * keep their history label in t_itc_taxfile_a, matched by fid, while other tables keep it on
     * the row. For example, version("t_itc_employment", 112, "V0002") matches fboid 112 and
     * fhisversion 'V0002'. A missing copy throws, so each call also asserts that the copy exists.
     */
    private static long version(String table, long boid, String hisVersion) {
        return id("select a.fid from " + table + " a where a.fboid = " + boid + " and a.fiscurrentversion = '0' and "
                + (table.equals("t_itc_taxfile") ? "exists (select 1 from t_itc_taxfile_a b where b.fid = a.fid and b.fhisversion = '" + hisVersion + "')"
                : "a.fhisversion = '" + hisVersion + "'"));
    }

    @Test
    void upgradesTaxFilesCardsRosterAndRawDataToVersions() throws Exception {
        // The fixture fragments are braced here to form one object.
        Seeds.load("{" + DATA + "}");

        Scheduler.run(TaxFileAndDataUpGrade221128Task.class.getName(), new HashMap<>());

        // fdataid 1 in the upgrade record 20221128 marks that data was upgraded, while the second
        // test expects 0.
        assertEquals(1L, row("select fdataid from t_itc_dataupgrade where fid = 20221128").getLong("fdataid"));
        // 10 tax tasks
        assertEquals("1/10", text("s", "select fisneeddeclare || '/' || ftaskstatus s from t_itc_taxtask where fid = 901"));
        // 20 tax files: current version, V0001, and V0002 (stopped) where the end date is real
        long file1 = version("t_itc_taxfile", 101, "V0001");
        // The null boid becomes the file's own id 101, and the file becomes current with data
        // status 1. Its employment id is 25, the person's primary org relation row.
        assertEquals("101/1/1/25", text("s", "select fboid || '/' || fiscurrentversion || '/' || fdatastatus || '/' || femploymentid s from t_itc_taxfile where fid = 101"));
        // The current file's extension row points fsourcevid at its V0001 copy, with the person
        // and credential source version ids 1101 and 2101.
        assertEquals(file1 + "/1101/2101", text("s", "select fsourcevid || '/' || fpersonvid || '/' || fpercreid s from t_itc_taxfile_a where fid = 101"));
        // File 102 ends within the data, so it gets two history copies, V0001 and V0002.
        long file2v1 = version("t_itc_taxfile", 102, "V0001");
        long file2v2 = version("t_itc_taxfile", 102, "V0002");
        // The current file 102 restarts on 2022-11-01, the day after the October period end, with
        // tax status 0.
        assertEquals("0/2022-11-01", text("s", "select ftaxstatus || '/' || formatdatetime(fbsed, 'yyyy-MM-dd') s from t_itc_taxfile where fid = 102"));
        // The V0001 end date moves from 2022-10-15 to 2022-10-31, the end of the tax period it
        // fell in, and the copy gets data status 2.
        assertEquals("2022-10-31/2", text("s", "select formatdatetime(fbsled, 'yyyy-MM-dd') || '/' || fdatastatus s from t_itc_taxfile where fid = " + file2v1));
        // The V0002 copy starts 2022-11-01 with tax status 0 and data status 1.
        assertEquals("0/1/2022-11-01", text("s", "select ftaxstatus || '/' || fdatastatus || '/' || formatdatetime(fbsed, 'yyyy-MM-dd') s from t_itc_taxfile where fid = " + file2v2));
        // File 103 in status A keeps a single row with data status -3, so it gets no history
        // copies.
        assertEquals("-3/1", text("s", "select max(fdatastatus) || '/' || count(*) s from t_itc_taxfile where fboid = 103"));
        // 30-80 sub-cards: versions, drafts for status A, bank cards linked to (or created in) HR
        long employment1 = version("t_itc_employment", 111, "V0001");
        long employment2 = version("t_itc_employment", 112, "V0002");
        // Employment 112 ended 2022-10-15, so its V0002 copy begins the next day, 2022-10-16.
        assertEquals("2022-10-16", text("s", "select formatdatetime(fbsed, 'yyyy-MM-dd') s from t_itc_employment where fid = " + employment2));
        long oversea = version("t_itc_overseasperson", 121, "V0001");
        // an oversea person without a start date ending in the future: split, effective from 2019-01-01 until its end
        assertEquals("1/" + version("t_itc_overseasperson", 124, "V0001") + "/2019-01-01/0", text("s", "select a.fdatastatus || '/' || a.fsourcevid || '/' "
                + "|| formatdatetime(a.ffirstbsed, 'yyyy-MM-dd') || '/' || b.fdatastatus s from t_itc_overseasperson a, t_itc_overseasperson b where a.fid = 124 "
                + "and b.fboid = 124 and b.fhisversion = 'V0002'"));
        // Special info 122 in status A gets the same treatment as file 103: one row with data
        // status -3.
        assertEquals("-3/1", text("s", "select max(fdatastatus) || '/' || count(*) s from t_itc_specialinfo where fboid = 122"));
        long investor = version("t_itc_investor", 123, "V0001");
        long contact = version("t_itc_taxcontact", 131, "V0001");
        long card = version("t_itc_bankcard", 141, "V0001");
        // Card 141 links to HR card 51, matched by bank 600 and number '6222', and to that card's
        // source version 5101.
        assertEquals("51/5101", text("s", "select fperbankcardid || '/' || fperbankcardboid s from t_itc_bankcard where fid = 141"));
        // Person 12 had no HR card, so the task creates one whose number starts with '1128-'.
        long hrCard = id("select fid from t_hrpi_perbankcard where fnumber like '1128-%' and fiscurrentversion = '1' and fpersonid = 12");
        long hrCardVersion = id("select fid from t_hrpi_perbankcard where fboid = " + hrCard + " and fhisversion = 'V0001'");
        assertEquals(hrCard + "/" + hrCardVersion, text("s", "select fperbankcardid || '/' || fperbankcardboid s from t_itc_bankcard where fid = 142"));
        // 100-130, 330-350 roster rows: version ids, filled rows, change type, declare status
        assertEquals(file1 + "/101/" + employment1 + "/" + oversea + "/" + investor + "/" + contact + "/" + card + "/1101/2101",
                text("s", "select ftaxfileid || '/' || ftaxfileboid || '/' || femploymentid || '/' || foverseaspersonid || '/' || finvestorid || '/' "
                        + "|| ftaxcontactid || '/' || fbankcardid || '/' || ftaxpersonid || '/' || fpercreid s from t_itc_taxdatabasic where fid = 801"));
        // Roster 801 takes fcreatorid 7 from its own fmodifierid and forgid 100 from tax file 101.
        assertEquals("1/1/1/0/1/7/100", text("s", "select fchangetype || '/' || fpersonstatus || '/' || fdeclarestatus || '/' || fpreparestatus "
                + "|| '/' || fsrcrefnum || '/' || fcreatorid || '/' || forgid s from t_itc_taxdatabasic where fid = 801"));
        // A roster row for task 902 is created for file 101, pointing at its V0001 copy with
        // change type 3.
        assertEquals(file1 + "/3/1/1", text("s", "select ftaxfileid || '/' || fchangetype || '/' || fdeclarestatus || '/' || fpreparestatus s "
                + "from t_itc_taxdatabasic where ftaxfileboid = 101 and ftaxtaskid = 902"));
        // For the October task 901, file 102 links to its V0001 copy but to employment copy V0002.
        assertEquals(file2v1 + "/" + employment2 + "/1/0", text("s", "select ftaxfileid || '/' || femploymentid || '/' || fchangetype || '/' || fdeclarestatus s "
                + "from t_itc_taxdatabasic where ftaxfileboid = 102 and ftaxtaskid = 901"));
        // For the November task 902, file 102 uses its V0002 copy, with change type 2 and person
        // status 0.
        assertEquals(file2v2 + "/2/0", text("s", "select ftaxfileid || '/' || fchangetype || '/' || fpersonstatus s "
                + "from t_itc_taxdatabasic where ftaxfileboid = 102 and ftaxtaskid = 902"));
        assertEquals(file1, id("select ftaxfileid fid from t_itc_taxdeduct where ftaxdatabasicid = 801"));
        // Tax data 851 picks up the same file, employment and person versions as its roster row
        // 801.
        assertEquals(file1 + "/" + employment1 + "/1101", text("s", "select ftaxfileid || '/' || femploymentid || '/' || ftaxpersonid s from t_itc_taxdata where fid = 851"));
        // 210, 220 raw data and its basic point at the V0001 version, also the row without tax data
        assertEquals(file1 + "/" + file1 + "/" + file1, text("s", "select max(b.ftaxfileid) || '/' || min(a.ftaxfileid) || '/' || max(a.ftaxfileid) s "
                + "from t_itc_taxrawdata a join t_itc_taxrawdatabasic b on a.ftaxrawdatabasicid = b.fid"));
        // 360 person declaration records of the declared roster rows, by tax file boid
        assertEquals("2/1,3", text("s", "select count(*) || '/' || min(fchangetype) || ',' || max(fchangetype) s from t_itc_perdeclrecord where ftaxfileid = 101"));
        // The schedule is switched off even after a full upgrade.
        assertEquals("0", DataStore.load("sch_schedule", 11L).getString("status"));
    }

    @Test
    void recordsNoUpgradeWhenEveryFileHasItsVersionsAndStillSwitchesOff() throws Exception {
        // The only tax file already has its boid and is current, so there is nothing to version.
        Seeds.load("{" + SCHEDULE + ", 't_itc_taxfile': [{'fid': 101, 'fboid': 101, 'fstatus': 'C', 'fiscurrentversion': '1'}]}");

        Scheduler.run(TaxFileAndDataUpGrade221128Task.class.getName(), new HashMap<>());

        assertEquals(0L, row("select fdataid from t_itc_dataupgrade where fid = 20221128").getLong("fdataid"));
        // No extension rows are written when nothing is upgraded.
        assertEquals(null, row("select fid from t_itc_taxfile_a"));
        assertEquals("0", DataStore.load("sch_schedule", 11L).getString("status"));
    }
}
