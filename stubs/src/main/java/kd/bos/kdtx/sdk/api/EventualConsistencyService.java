package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the Cosmic platform's eventual-consistency service: one step run after the registering transaction
 * commits (see kd.bos.kdtx.sdk.session.ec.ECGlobalSession).
 */
public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object callbackParam) throws Exception;
}
