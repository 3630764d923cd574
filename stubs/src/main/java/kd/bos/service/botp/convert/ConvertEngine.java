package kd.bos.service.botp.convert;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Conversions;

/**
 * Stand-in for the Cosmic platform's conversion engine (see kd.bos.host.Conversions).
 */
public class ConvertEngine {

    public ConvertOperationResult push(PushArgs args) {
        return Conversions.push(args, new ConvertOperationResult());
    }
}
