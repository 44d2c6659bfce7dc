// Stand-in for the SDK's TaxDataQueryService: the tax data queries the itc app offers to SDK callers.
package kd.sdk.sit.itc.business.tax.data;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface TaxDataQueryService {

    DynamicObjectCollection queryTaxDataList(Collection<String> selectProperties, Collection<QFilter> filters, String orderBy,
                                             boolean originalQuery);

    DynamicObjectCollection queryTaxDataListById(Collection<String> selectProperties, Collection<Long> taxDataIds,
                                                 String orderBy, boolean originalQuery);

    Map<Long, Map<Long, String>> queryTaxDataItems(Collection<Long> taxDataIds, Collection<Long> taxItems, boolean queryItemValue);

    Map<Long, Map<String, Object>> queryHisPersonInfos(Collection<Long> taxDataIds, Collection<String> selectProperties);

    Map<Long, Map<String, Object>> queryCurrentPersonInfos(Collection<Long> taxFileIds, Collection<String> selectProperties);
}
