package kd.bos.url;

/**
 * Stand-in for the Cosmic platform's URL service: the site address (settings "domainUrl", else a local one).
 */
public class UrlService {

    public static String getDomainContextUrl() {
        Object url = kd.bos.host.HostSettings.get().get("domainUrl");
        return url == null ? "http://localhost:8080/ierp" : url.toString();
    }
}
