/*
 * Keeps a list of initialization and anti-initialization records for balances. Each record holds
 * org, bank or cash account, currency, amount, a direction flag, period, form type and creation
 * time. Callers add records one at a time and can then sort the list in place by creation time.
 * Records are equal when their creation times match to the millisecond.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BalanceInitOrAnti {
    private static final Log logger = LogFactory.getLog(BalanceInitOrAnti.class);
    List<BalanceInitOrAntiInit> balanceInitOrAntiInitList;

    public BalanceInitOrAnti(){
        balanceInitOrAntiInitList = new ArrayList<BalanceInitOrAntiInit>(32);
    }

    /**
     * Appends without any null or duplicate check, so equal records can both stay in the list.
     */
    public  void addBalanceInitOrAnti(BalanceInitOrAntiInit balanceInitOrAntiInit) {
        balanceInitOrAntiInitList.add((balanceInitOrAntiInit));
    }

    /**
     * Returns the live list, so the sort below reorders what callers hold.
     */
    public List<BalanceInitOrAntiInit> getBalanceInitOrAntiInitList() {
        return this.balanceInitOrAntiInitList;
    }

    /**
     * Sorts by creation time, earliest first. For example, records created at times 300, 100 and
     * 200 end up in the order 100, 200, 300.
     */
    public void orderBalanceInitOrAntiDESC() {
        if (balanceInitOrAntiInitList.size() == 0) {
            return;
        }
        Collections.sort(balanceInitOrAntiInitList, new Comparator<BalanceInitOrAntiInit>() {
            @Override
            public int compare(BalanceInitOrAntiInit b1, BalanceInitOrAntiInit b2) {
                try {
                    return Long.compare(b1.getCreateDate().getTime(), b2.getCreateDate().getTime());
                } catch (Exception e) {
                    // A null creation date makes getTime throw. The error is logged and the pair
                    // counts as equal.
                    logger.error("error:",e);
                }
                return 0;
            }
        });
    }

    /**
     * One record of either kind. The form type tells initialization apart from
     * anti-initialization, and the balance type says whether the amount is a bank or a cash
     * balance.
     */
    public static class BalanceInitOrAntiInit {
        //Id
        private Long id;
        //组织
        private DynamicObject org;
        //银行账号
        private DynamicObject bankAcct;
        //现金账号
        private DynamicObject cashAcct;
        //币别
        private DynamicObject currency;
        //金额
        private BigDecimal amount;
        //方向
        private boolean isDo;
        //余额类型 银行余额或现金余额
        private String balanceType;
        //会计期间
        private DynamicObject period;
        //类型  初始化或反初始化
        private String formType;
        //创建时间
        private Date createDate;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public DynamicObject getOrg() {
            return org;
        }

        public void setOrg(DynamicObject org) {
            this.org = org;
        }

        public DynamicObject getBankAcct() {
            return bankAcct;
        }

        public void setBankAcct(DynamicObject bankAcct) {
            this.bankAcct = bankAcct;
        }

        public DynamicObject getCashAcct() {
            return cashAcct;
        }

        public void setCashAcct(DynamicObject cashAcct) {
            this.cashAcct = cashAcct;
        }

        public DynamicObject getCurrency() {
            return currency;
        }

        public void setCurrency(DynamicObject currency) {
            this.currency = currency;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        /**
         * Primitive flag, so it reads false until setDo is called.
         */
        public boolean isDo() {
            return isDo;
        }

        public void setDo(boolean aDo) {
            isDo = aDo;
        }

        public String getBalanceType() {
            return balanceType;
        }

        public void setBalanceType(String balanceType) {
            this.balanceType = balanceType;
        }

        public DynamicObject getPeriod() {
            return period;
        }

        public void setPeriod(DynamicObject period) {
            this.period = period;
        }

        public String getFormType() {
            return formType;
        }

        public void setFormType(String formType) {
            this.formType = formType;
        }

        public Date getCreateDate() {
            return createDate;
        }

        public void setCreateDate(Date createDate) {
            this.createDate = createDate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BalanceInitOrAntiInit)) return false;
            BalanceInitOrAntiInit that = (BalanceInitOrAntiInit) o;
            // Compares only creation times. A null createDate on either record throws
            // NullPointerException.
            return createDate.getTime() == that.createDate.getTime();
        }

        @Override
        public int hashCode() {
            // Date.hashCode derives from getTime, so equal creation times give equal hashes. A
            // null createDate hashes without throwing.
            return Objects.hash(createDate);
        }
    }
}
