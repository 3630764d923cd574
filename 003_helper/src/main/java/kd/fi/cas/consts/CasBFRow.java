/*
 * Immutable record of one bill link row: a row id, the source bill and its table id, and the
 * target table and bill id. All five values are Long and are set only through the constructor. Its
 * argument order (source bill, source table, target table, target bill) must be kept, because the
 * compiler cannot catch a swap.
 */
package kd.fi.cas.consts;

/**
 * 单据关联关系（BOTP 关系表）的一行：源单表、源单，目标单表、目标单
 */
public class CasBFRow {

    private Long id;
    private Long sBillid;
    private Long sTableId;
    private Long tTableId;
    private Long tbillId;

    public CasBFRow(Long id, Long sBillid, Long sTableId, Long tTableId, Long tbillId) {
        this.id = id;
        this.sBillid = sBillid;
        this.sTableId = sTableId;
        this.tTableId = tTableId;
        this.tbillId = tbillId;
    }

    public Long getId() {
        return id;
    }

    public Long getsBillid() {
        return sBillid;
    }

    public Long getsTableId() {
        return sTableId;
    }

    public Long gettTableId() {
        return tTableId;
    }

    public Long getTbillId() {
        return tbillId;
    }
}
