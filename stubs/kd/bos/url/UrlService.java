package kd.bos.url;

/** Stand-in for the platform (kd.bos): the domain URL, from the system property domain.contextUrl. */
public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080");
    }
}
