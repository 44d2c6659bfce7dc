/*
 * Tests how TaxTaskGuideViewFilter rewrites list filters for a task's roster, the itc_taxdatabasic
 * rows 701 and 702 of files 5011 and 5021. Person id filters become person name filters, and a
 * scheme filter's Id values are replaced by person ids. Tax file boid filters are mapped to the
 * file versions in the roster, and an org filter is added only when the user's orgs are limited.
 * rosterPassing runs rewritten filters against the store to show they still select the intended
 * rows.
 */
package kd.sit.itc.business.taxtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

class TaxTaskGuideViewFilterTest {

    private static final String ROSTER = "{'itc_taxdatabasic': [{'id': 701, 'taxtask': 11, 'taxfile': 5011, 'status': 'C'},"
            + " {'id': 702, 'taxtask': 11, 'taxfile': 5021, 'status': 'C'}]}";

    @AfterEach
    void allOrgs() {
        // Resetting the permitted orgs to null stops the org limit set in the test from affecting
        // other tests. With null, addOrgFilterForTaxFile adds nothing.
        SITPermissionServiceHelper.setPermOrgs(null);
    }

    /**
     * Returns the ids of roster rows that pass all the given filters together.
     */
    private static List<Long> rosterPassing(List<QFilter> filters) {
        return Query.find("itc_taxdatabasic", filters.toArray(new QFilter[0]), "id", -1).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void wizardListFiltersAreRewrittenForTheRoster() {
        TaxTaskFixture.seed(ROSTER);

        // person filters become name or number filters
        List<QFilter> persons = new ArrayList<>(Arrays.asList(new QFilter("taxfile.person.id", "=", 301L), new QFilter("status", "=", "C")));
        // The person filter is replaced in place: after the call the untouched status filter comes
        // first and the new person name filter last.
        TaxTaskGuideViewFilter.setPersonFilter(persons, 11L);
        assertEquals(Arrays.asList("status", "taxfile.person.name"), persons.stream().map(QFilter::getProperty).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(701L), rosterPassing(persons));
        // A "!=" person filter stays a negation after the rewrite, so only 702 passes.
        List<QFilter> notPerson = new ArrayList<>(Collections.singletonList(new QFilter("taxfile.person.id", "!=", 301L)));
        TaxTaskGuideViewFilter.setPersonFilter(notPerson, 11L);
        assertEquals(Collections.singletonList(702L), rosterPassing(notPerson));

        // a scheme filter on the person's name is turned into person ids
        Map<String, List<Object>> scheme = new HashMap<>();
        // Id must be a mutable list because setSchemeFilter replaces its contents. The name value
        // becomes the person id, as the string "302".
        scheme.put("Id", new ArrayList<>(Collections.singletonList("x")));
        scheme.put("FieldName", Collections.singletonList("taxfile.person.name"));
        scheme.put("Value", Collections.singletonList("李四"));
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put("schemefilter", Collections.singletonList(scheme));
        TaxTaskGuideViewFilter.setSchemeFilter(new FilterContainerSearchClickArgs(values), 11L);
        assertEquals(Collections.singletonList("302"), scheme.get("Id"));

        // tax file boids become the versions the roster lists
        QFilter one = new QFilter("taxfile.id", "=", 502L);
        QFilter many = new QFilter("taxfile.id", "in", Arrays.asList(501L, 502L));
        TaxTaskGuideViewFilter.setTaxFileFilter(new ArrayList<>(Arrays.asList(one, many)), "itc_taxdatabasic", 11L);
        assertEquals(5021L, one.getValue());
        assertEquals(Arrays.asList(5011L, 5021L), many.getValue());

        // tax files are limited to the organisations of the user
        List<QFilter> orgs = new ArrayList<>();
        TaxTaskGuideViewFilter.addOrgFilterForTaxFile(orgs);
        assertEquals(0, orgs.size());
        // Once the user is limited to org 100, an "org in [100]" filter is appended.
        SITPermissionServiceHelper.setPermOrgs(Collections.singletonList(100L));
        TaxTaskGuideViewFilter.addOrgFilterForTaxFile(orgs);
        assertEquals("org in [100]", orgs.get(0).toString());
    }
}
