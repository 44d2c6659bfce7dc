/*
 * Tests how TaxTaskGuideViewHelper reads the guide's state from a form view. The task id, step
 * code and default tab come from custom params, the active tab from control "tabap" and the list
 * from "billlistap". It also checks that a list provider's filters and order survive a round trip
 * through the page cache. Finally, loadTaxData must honour the cached order and the list's
 * selected rows. A null view gives a failed result with an empty task rather than null.
 */
package kd.sit.itc.business.taxtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.TaxTaskFixture;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

class TaxTaskGuideViewHelperTest {

    @Test
    void theWizardViewGivesTaskStepAndCachedListQueries() {
        TaxTaskFixture.seed("{'itc_taxdata': [{'id': 7011, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5011, 'employment': 91, 'status': 'C'},"
                + " {'id': 7021, 'taxtask': 11, 'yearmonth': 202403, 'taxcategory': 1010, 'taxfile': 5021, 'employment': 91, 'status': 'C'}]}");
        IFormView view = new IFormView("guide");
        view.getFormShowParameter().setCustomParam("taxTaskId", 11L);
        view.getFormShowParameter().setCustomParam("stepCode", "step30");
        // A default tab starting with "tg" is read as a group tab: "tg41" gives tabByGroup true
        // and value 41.
        view.getFormShowParameter().setCustomParam("defTab", "tg41");
        Tab tab = new Tab();
        view.addControl("tabap", tab);
        BillList billList = new BillList();
        view.addControl("billlistap", billList);

        TaxTaskEntity task = TaxTaskGuideViewHelper.getTaxTask(view).getData();
        // The task number and year-month come from the fixture's task 11.
        assertEquals("T202403/202403", task.getNumber() + "/" + task.yearMonth());
        TaxTaskGuideStepCaseInfo groupTab = TaxTaskGuideViewHelper.getStepCaseInfo(view, task);
        assertEquals("step30/true/41", groupTab.getStepCode() + "/" + groupTab.tabByGroup() + "/" + groupTab.getTabValue());
        // An active "ct" tab overrides defTab and is read as a category tab, "ct1010" giving
        // false/1010.
        tab.activeTab("ct1010");
        TaxTaskGuideStepCaseInfo categoryTab = TaxTaskGuideViewHelper.getStepCaseInfo(view, task);
        assertEquals("false/1010", categoryTab.tabByGroup() + "/" + categoryTab.getTabValue());

        ListDataProvider provider = new ListDataProvider();
        provider.setOrderByExpr("id desc");
        // A compound filter joined with or is compared by toString after the cache round trip, so
        // its or branch must survive too.
        provider.getQFilters().add(new QFilter("taxfile.taxunit.id", "in", Collections.singletonList(21L)).or("status", "=", "C"));
        TaxTaskGuideViewHelper.cacheFilterAndOrderBy(provider, view.getPageCache());
        assertEquals("id desc", TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(view.getPageCache()));
        assertEquals(provider.getQFilters().get(0).toString(), TaxTaskGuideViewHelper.fetchListDataProviderQFilters(view.getPageCache()).get(0).toString());
        // Caching an empty provider replaces the earlier filters rather than merging with them.
        // The full provider is then cached again so loadTaxData uses "id desc".
        TaxTaskGuideViewHelper.cacheFilterAndOrderBy(new ListDataProvider(), view.getPageCache());
        assertTrue(TaxTaskGuideViewHelper.fetchListDataProviderQFilters(view.getPageCache()).isEmpty());
        TaxTaskGuideViewHelper.cacheFilterAndOrderBy(provider, view.getPageCache());

        // With no selected rows, both data load in the cached "id desc" order, 7021 before 7011.
        // Once 7011 is selected, only that row loads.
        assertEquals(Arrays.asList(7021L, 7011L), TaxTaskGuideViewHelper.loadTaxData(task, categoryTab, billList, true).stream()
                .map(data -> data.getLong("id")).collect(Collectors.toList()));
        billList.getSelectedRows().add(7011L);
        assertEquals(Collections.singletonList(7011L), TaxTaskGuideViewHelper.loadTaxData(task, categoryTab, billList, true).stream()
                .map(data -> data.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void aClosedPageGivesAnEmptyTask() {
        // A null view stands for a closed page.
        BaseResult<TaxTaskEntity> result = TaxTaskGuideViewHelper.getTaxTask(null);

        assertFalse(result.isSuccess());
        assertEquals("页面非正常关闭。", result.getMessage());
        assertTrue(result.getData().taxUnitIds().isEmpty());
    }
}
