/*
 * Rewrites bill-number filters on payment bills as an id filter, and loads payment bills by the
 * source ids found in the entries of chosen bills. enhanceNumFilterToIdFilter picks top-level
 * filters that are plain, touch a single main field, and match billno with =, in, like, ftlike or
 * match, either directly or in one of their nests. It removes those filters from the list, queries
 * the matching cas_paybill primary keys, and appends a single id-in filter, so the caller's list
 * is changed in place.
 */
package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentQueryHelper {

    private static final Log LOGGER = LogFactory.getLog(PaymentQueryHelper.class);
    // 分录前缀
    private static final String ENTRIES_PREFIX = "entry.";
    // 单属性过滤条件（即传统的查询条件，不考虑过滤结构体及业务对象列表）
    private static final Predicate<QFilter> IS_SINGLE_Q_FILTER = (x) -> {
        // Accepts only plain property filters, excluding join, exists, expression, meta-join and
        // SQL-join kinds.
        return null != x && !x.isJoinFilter() && !x.isExistsFilter() && !x.isExpressValue() &&
                !x.isParseExistsValue() && !x.isOnMetaJoinPropertyFilter() && !x.isJoinSQLFilter();
    };

    /**
     * 将“单据编号”的过滤条件，“增强”为“id”的过滤条件
     *
     * @param filterList 过滤条件的数组集合
     */
    public static void enhanceNumFilterToIdFilter(List<QFilter> filterList) {
        Predicate<QFilter> noFilter = (x) -> x.getProperty().equalsIgnoreCase("billno") && ("=".equalsIgnoreCase(x.getCP()) ||
                "in".equalsIgnoreCase(x.getCP()) || "like".equalsIgnoreCase(x.getCP()) || "ftlike".equalsIgnoreCase(x.getCP())
                || "match".equalsIgnoreCase(x.getCP()));
        List<QFilter> numFilterList = getFilterMatchOrNestsAnyMatchFilterList(filterList, noFilter);
        LOGGER.info("pay_filter_enhance pay num filter is : " + numFilterList);
        if (!numFilterList.isEmpty()) {
            filterList.removeAll(numFilterList);
            // The removed number filters are applied together in one primary-key query; when
            // nothing matches, the appended id-in filter carries an empty list.
            List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("cas_paybill", numFilterList.toArray(new QFilter[0]), null, -1);
            QFilter idFilter = new QFilter("id", "in", pkList);
            LOGGER.info("pay_filter_enhance pay num to id filter is : " + idFilter);
            filterList.add(idFilter);
        }

    }

    /**
     * 获取过滤条件里符合或满足指定断言条件的QFilter集合
     *
     * @param filterList     原始的过滤条件集合
     * @param matchCondition 过滤的断言条件
     * @return 过滤之后的QFilter集合
     */
    private static List<QFilter> getFilterMatchOrNestsAnyMatchFilterList(List<QFilter> filterList, Predicate<QFilter> matchCondition) {
        return filterList.stream().filter(Objects::nonNull).filter(IS_SINGLE_Q_FILTER).filter(PaymentQueryHelper::isSameFieldFilter)
                .filter(x -> isFilterMatchOrNestsAnyMatch(x, matchCondition)).collect(Collectors.toList());

    }

    /**
     * 判定QFilter是否本身，或者组合QFilter的嵌套节点中的任一某个QFilter，是否满足指定断言条件
     *
     * @param filter         待判定的QFilter
     * @param matchCondition 断言条件
     * @return 本身，或者组合QFilter的嵌套节点中的任一某个QFilter，是否满足指定断言条件
     */
    private static boolean isFilterMatchOrNestsAnyMatch(QFilter filter, Predicate<QFilter> matchCondition) {
        if (matchCondition.test(filter)) {
            return true;
        }
        // Nests are fetched with getNests(true); a single matching nest is enough.
        return filter.getNests(true).stream().anyMatch((x) -> matchCondition.test(x.getFilter()));
    }


    /**
     * 判断过滤条件是不是同一字段下的过滤条件（避免因不同字段的组合条件导致的性能或数据准确性问题）
     *
     * @param filter 待判定的QFilter
     * @return 是同一字段下的过滤条件，返回true；否则，返回false
     */
    private static boolean isSameFieldFilter(QFilter filter) {
        // 为空，则不通过
        if (filter == null) {
            return false;
        }
        // Collects the main field of the filter and all its nests; billno OR billno gives one
        // field and passes, billno OR entry.e_x gives two and is rejected.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        // 没有嵌套过滤结构体，则默认满足条件
        if (nests.isEmpty()) {
            return true;
        }
        Set<String> fieldSet = nests.stream().map(x -> getFilterMainProp(x.getFilter().getProperty())).collect(Collectors.toSet());
        fieldSet.add(getFilterMainProp(filter.getProperty()));
        return fieldSet.size() <= 1;
    }

    /**
     * 获取过滤条件的主过滤字段（即分录，或者单据头，不考虑分录内多级属性引用）
     *
     * @param property 过滤字段
     * @return
     */
    private static String getFilterMainProp(String property) {
        // Every entry field collapses to one key: "entry.e_amount" gives "entry.entry", while
        // "billno" gives "billno".
        String[] split = property.split("\\.");
        if (property.startsWith(ENTRIES_PREFIX)) {
            return ENTRIES_PREFIX + split[0];
        }
        return split[0];
    }


    /**
     * 根据所选付款单分录上的源单id，加载对应的付款单
     *
     * @param ids
     * @return
     */

    public static DynamicObject[] querySourceBills(Long[] ids) {
        // Empty input returns an empty array without loading anything.
        if (EmptyUtil.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        DynamicObject[] selectPayBills = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        // The set removes repeated source ids so each source bill is loaded once.
        Set<Long> sourceIds = new HashSet<>(16);
        for (DynamicObject selectPayBill : selectPayBills) {
            DynamicObjectCollection entries = selectPayBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long sourceId = entry.getLong("e_sourcebillid");
                sourceIds.add(sourceId);
            }
        }
        if (sourceIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Loads the full cas_paybill objects whose ids are the collected source ids.
        DynamicObject[] payBillsBySourceIds = BusinessDataServiceHelper.load(sourceIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_paybill"));
        return payBillsBySourceIds;
    }
}
