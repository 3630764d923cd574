/*
 * Holds one bank check flag string for a journal's check-flag entry row; JournalInfo creates one
 * of these per non-blank flag it receives.
 */
package kd.fi.cas.business.journal;

/**
 * 日记账银行对账标识分录信息
 */
public class JournalBankCheckFlagEntryInfo {

    /**
     * 银行对账标识码
     */
    private String eBankCheckFlag;

    public JournalBankCheckFlagEntryInfo() {
    }

    /**
     * The flag is stored exactly as given, without trimming.
     */
    public JournalBankCheckFlagEntryInfo(String eBankCheckFlag) {
        this.eBankCheckFlag = eBankCheckFlag;
    }

    public String getEBankCheckFlag() {
        return eBankCheckFlag;
    }

    public void setEBankCheckFlag(String eBankCheckFlag) {
        this.eBankCheckFlag = eBankCheckFlag;
    }
}
