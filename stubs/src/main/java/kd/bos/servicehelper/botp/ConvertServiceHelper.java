package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Conversions;

/**
 * Stand-in for the Cosmic platform's conversion service (see kd.bos.host.Conversions).
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        return Conversions.push(args, new ConvertOperationResult());
    }

    public static ConvertOperationResult draw(DrawArgs args) {
        ConvertOperationResult result = Conversions.push(args, new ConvertOperationResult());
        if (result.isSuccess() && args.getTargetPageId() != null) {
            result.getCachePageIds().add(args.getTargetPageId());
        }
        return result;
    }

    public static ConvertOperationResult beforeDraw(BeforeDrawArgs args) {
        return Conversions.push(args, new BeforeDrawOpResult());
    }
}
