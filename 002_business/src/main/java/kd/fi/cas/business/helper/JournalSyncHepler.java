/*
 * Holds static lookups used when booking vouchers into journals: which voucher source types may be
 * booked mixed, and which bank check field and extra fields each source bill type supplies. It
 * also tells whether a source bill has been submitted for bank-enterprise direct connection. Both
 * maps are built once in the static block and handed out as unmodifiable views.
 */
package kd.fi.cas.business.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭证登账时同步来源单据（收付款单、代发单、外币兑换单）的信息
 */
public class JournalSyncHepler {

    /**
     * 允许混合登账的凭证来源类型：1-手工凭证，3-模式凭证，4-外部导入，5-扫描生成
     */
    private static final Set<String> MIX_BOOK_SOURCE_TYPES = new HashSet<>(Arrays.asList("1", "3", "4", "5"));

    /**
     * All four supported source bill types use the same bankcheckflag field.
     */
    private static final Map<String, String> CONFIG_MAP;

    private static final Map<String, String> FIELDS;

    static {
        Map<String, String> config = new HashMap<>(4);
        config.put("cas_paybill", "bankcheckflag");
        config.put("cas_recbill", "bankcheckflag");
        config.put("cas_agentpaybill", "bankcheckflag");
        config.put("cas_exchangebill", "bankcheckflag");
        CONFIG_MAP = Collections.unmodifiableMap(config);

        Map<String, String> fields = new HashMap<>(4);
        fields.put("cas_paybill", ",org,settletype,payeracctbank,payeracctcash,payerbank,payeename,payeebanknum,"
                + "payeebank,payeebankname,iscommitbe,paymentchannel");
        fields.put("cas_recbill", ",org,settletype,accountbank,accountcash,payeebank,payername,payeracctbanknum,"
                + "f7_payerbank,payerbankname");
        fields.put("cas_agentpaybill", ",org,iscommitbe,paymentchannel");
        fields.put("cas_exchangebill", ",org");
        FIELDS = Collections.unmodifiableMap(fields);
    }

    /**
     * 凭证来源类型是否允许混合登账
     */
    public static boolean isCheckVoucherMixBook(String sourceType) {
        // A null source type is rejected before the set lookup.
        return sourceType != null && MIX_BOOK_SOURCE_TYPES.contains(sourceType);
    }

    /**
     * 来源单据标识 -> 来源单据上的银行对账标识字段
     */
    public static Map<String, String> getConfigMap() {
        return CONFIG_MAP;
    }

    /**
     * 来源单据标识 -> 登账需要的来源单据字段（以逗号开头，接在基本字段后）
     */
    public static Map<String, String> getFields() {
        return FIELDS;
    }

    /**
     * 来源单据是否已提交银企互联（银行流水会同步，日记账不需要再勾对同步）
     */
    public static boolean isCommitbe(DynamicObject bill, String billType) {
        // Only payment bills and agent payment bills reach the iscommitbe read, the two field
        // lists that include it. Receipt bills, exchange bills, unknown types and a null bill all
        // give false.
        if (bill == null || !FIELDS.containsKey(billType) || "cas_exchangebill".equals(billType)
                || "cas_recbill".equals(billType)) {
            return false;
        }
        return bill.getBoolean("iscommitbe");
    }
}
