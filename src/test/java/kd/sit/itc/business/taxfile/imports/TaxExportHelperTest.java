/*
 * Checks TaxExportHelper in two areas. The first is the import template built from query entity
 * itc_taxfileimportquery, together with the stored template file. The second is the per-user cache
 * of imported file names. The template info lists each target entity with its save operation, its
 * relations and its ordered fields, and drop-down values come only from enabled base data.
 */
package kd.sit.itc.business.taxfile.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.DateProp;
import kd.bos.host.Files;
import kd.bos.host.Seeds;
import kd.sit.itc.business.taxfile.imports.entity.ImportEntity;
import kd.sit.itc.business.taxfile.imports.entity.ImportField;

class TaxExportHelperTest {

    @Test
    void theTemplateInfoFollowsTheQueryEntityAndTheFileHasNoLayout() throws Exception {
        // Type 23 is disabled, so only 21 and 22 should appear as drop-down values.
        Seeds.load("{'itc_emptype': [{'id': 21, 'name': '雇员', 'enable': '1', 'status': 'C'},"
                + " {'id': 22, 'name': '退休返聘', 'enable': '1', 'status': 'C'}, {'id': 23, 'name': '停用类型', 'enable': '0', 'status': 'C'}]}");

        List<ImportEntity> entities = TaxExportHelper.getTemplateInfo("itc_taxfileimportquery", false);
        String url = TaxExportHelper.getImportTemplate("itc_taxfileimportquery");

        assertEquals(Arrays.asList("itc_taxfile", "itc_employment"), entities.stream().map(ImportEntity::getEntityCode).collect(Collectors.toList()));
        // The file entity is saved with apisave, and the employment entity links back to it
        // through its taxfile field.
        assertEquals("apisave", entities.get(0).getEntityOp());
        assertEquals(Collections.singletonMap("taxfile", "itc_taxfile"), entities.get(1).getEntityRelations());
        List<ImportField> fileFields = entities.get(0).getImportFieldList();
        assertEquals(Arrays.asList("itc_taxfile.number", "itc_taxfile.person.name", "itc_taxfile.taxstatus"),
                fileFields.stream().map(ImportField::getFieldCode).collect(Collectors.toList()));
        assertTrue(fileFields.get(1).isBaseData());
        assertTrue(fileFields.get(2).isDropDown());
        ImportField empType = entities.get(1).getImportFieldList().get(0);
        // Columns are numbered across entities. The three file fields take columns 0 to 2, so the
        // first employment field lands in column 3.
        assertEquals(3, (int) empType.getColNum());
        // A base-data name field gets a language suffix in both its code and its caption, here
        // zh_CN and that language's display name.
        assertEquals("itc_employment.emptype.name.zh_CN", empType.getFieldCode());
        assertEquals("任职受雇从业类型.简体中文", empType.getFieldName());
        assertEquals(Arrays.asList("雇员", "退休返聘"), empType.getDropDownVals());
        assertTrue(entities.get(1).getImportFieldList().get(1).getProperty() instanceof DateProp);
        // The template file is named with the import title and today's date in yyyyMMdd form.
        assertEquals("人员个税档案导入_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx",
                Paths.get(URI.create(url)).getFileName().toString());
        try (InputStream in = Files.open(url); Workbook workbook = new XSSFWorkbook(in)) {
            // The stored workbook has no sheets, so the field layout lives only in the returned
            // template info.
            assertEquals(0, workbook.getNumberOfSheets());
        }
    }

    @Test
    void removingAnImportedFileForgetsItAndTheLastOneTheUser() {
        String userId = RequestContext.get().getUserId();
        // The itc_import cache holds, per user id, names formed from the entity code, an
        // underscore and the file's base name.
        AppCache.get("itc_import").put(userId, new HashSet<>(Arrays.asList("itc_taxfilebill_a.xlsx", "itc_taxfilebill_b.xlsx")));

        // Only the file name part of the URL counts, so /tmp/x/a.xlsx removes
        // itc_taxfilebill_a.xlsx.
        TaxExportHelper.removeImportCache("itc_taxfilebill", "file:/tmp/x/a.xlsx");
        // The set is copied between the two removals so that the assertion sees the intermediate
        // state.
        Set<?> left = new HashSet<>(AppCache.get("itc_import").get(userId, Set.class));
        TaxExportHelper.removeImportCache("itc_taxfilebill", "file:/tmp/y/b.xlsx");

        assertEquals(Collections.singleton("itc_taxfilebill_b.xlsx"), left);
        // Removing the last name drops the user's entry, so the lookup returns null rather than an
        // empty set.
        assertNull(AppCache.get("itc_import").get(userId, Set.class));
    }
}
