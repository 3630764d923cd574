package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.host.Services;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the Cosmic platform's eventual-consistency session: a registered step (a service bound by name in the
 * settings file, extending EventualConsistencyService) runs once the current transaction commits, at once where
 * there is none; a step that fails is logged, as the platform retries it later. Session details are kept per thread.
 */
public class ECGlobalSession {

    private static final Log logger = LogFactory.getLog(ECGlobalSession.class);

    private static final ThreadLocal<Session> CURRENT = ThreadLocal.withInitial(Session::new);

    /** What a session was begun with; for messages. */
    public static final class Session {
        private String name;
        private String businessType;
        private List<String> businessInfo = new ArrayList<>();
        private boolean async;

        public String getName() {
            return name;
        }

        public String getBusinessType() {
            return businessType;
        }

        public List<String> getBusinessInfo() {
            return businessInfo;
        }

        public boolean isAsync() {
            return async;
        }
    }

    public static void begin(String name, DBRoute route, boolean withTx) {
        Session s = new Session();
        s.name = name;
        CURRENT.set(s);
    }

    public static void begin(String name, DBRoute route) {
        begin(name, route, true);
    }

    public static Session current() {
        return CURRENT.get();
    }

    public static void setBusinessType(String businessType) {
        CURRENT.get().businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        CURRENT.get().businessInfo = businessInfo == null ? new ArrayList<>() : new ArrayList<>(businessInfo);
    }

    public static void setAsync(boolean async) {
        CURRENT.get().async = async;
    }

    public static void register(String cloud, String app, String service, Object param) {
        register(cloud, app, service, param, null, "");
    }

    public static void register(String cloud, String app, String service, Object param, Object callbackParam,
            String callbackService) {
        final String sessionName = CURRENT.get().name;
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                try {
                    EventualConsistencyService step =
                            (EventualConsistencyService) Services.create(cloud, app, service);
                    step.execute(param, callbackParam);
                } catch (Exception e) {
                    logger.error("eventual-consistency step " + service + " of " + sessionName + " failed", e);
                }
            }
        });
    }
}
