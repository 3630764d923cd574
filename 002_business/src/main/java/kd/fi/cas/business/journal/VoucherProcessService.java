/*
 * Callback for handling one batch of vouchers; being functional, a lambda can implement it.
 */
package kd.fi.cas.business.journal;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 凭证插账、反插账时对一批凭证的处理
 */
@FunctionalInterface
public interface VoucherProcessService {

    void process(DynamicObjectCollection vouchers);
}
