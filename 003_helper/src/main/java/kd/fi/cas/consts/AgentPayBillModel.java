/*
 * Agent pay bill constants: payee-name endings that mark an organisation rather than an
 * individual. The private constructor keeps the class from being instantiated.
 */
package kd.fi.cas.consts;

/**
 * 代发单模型常量
 */
public class AgentPayBillModel {

    /** 收款人名称以这些词结尾时视为单位而非个人 */
    public static final String[] NAME_ARR = {"公司", "集团", "企业", "工厂", "厂", "中心", "银行", "医院", "学校", "大学",
            "学院", "研究院", "研究所", "事务所", "合作社", "协会", "商行", "商店", "门市部", "经营部", "委员会", "局", "办事处"};

    private AgentPayBillModel() {
    }
}
