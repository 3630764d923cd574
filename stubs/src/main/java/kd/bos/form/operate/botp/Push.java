package kd.bos.form.operate.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.form.IFormView;

/**
 * Stand-in for the Cosmic platform's push operation UI: shows a conversion's failure on the view.
 */
public class Push {

    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (SourceBillReport r : result.getBillReports()) {
            if (!r.isSuccess()) {
                sb.append(sb.length() == 0 ? "" : "; ").append(r.getFailMessage());
            }
        }
        view.showErrorNotification(sb.toString());
    }
}
