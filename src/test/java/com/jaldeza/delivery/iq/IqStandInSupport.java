package com.jaldeza.delivery.iq;

import com.jaldeza.delivery.iq.api.common.EntityFieldType;
import com.jaldeza.delivery.iq.index.models.BaseIndexEntity;
import com.jaldeza.delivery.iq.index.models.ContentField;
import com.jaldeza.delivery.iq.index.models.IndexField;
import com.jaldeza.delivery.iq.standin.IqServiceStandIn;

import java.io.IOException;
import java.util.Locale;

/**
 * Starts the index and query service stand-in once per JVM on a free port and points
 * udp-search-conf.xml at it; call {@link #start()} before the clients read their configuration.
 */
public final class IqStandInSupport {

    private static IqServiceStandIn service;

    private IqStandInSupport() {
    }

    public static synchronized void start() throws IOException {
        if (service == null) {
            service = IqServiceStandIn.start("127.0.0.1", 0);
            String base = "http://127.0.0.1:" + service.getPort();
            System.setProperty("IQ_INDEX_SERVICE_URI", base + "/index.svc");
            System.setProperty("IQ_QUERY_SERVICE_URI", base + "/search.svc");
        }
    }

    /**
     * Stops the service and starts an empty one on the same port.
     */
    public static synchronized void restart(Runnable whileStopped) throws IOException {
        int port = service.getPort();
        service.stop();
        try {
            whileStopped.run();
        } finally {
            service = IqServiceStandIn.start("127.0.0.1", port);
        }
    }

    public static BaseIndexEntity page(String id, String language, Locale locale, String content, int year) {
        BaseIndexEntity page = new BaseIndexEntity();
        page.setId(id);
        page.setItemType("Page");
        page.setPublicationId(5);
        page.setLocale(locale);
        page.setRawContent("{\"id\":\"" + id + "\"}");
        page.setContent(new ContentField(language, content));
        IndexField yearField = new IndexField("year", year);
        yearField.setFieldType(EntityFieldType.INTEGER);
        yearField.setIsDynamicFieldInIndex(true);
        page.addField(yearField);
        return page;
    }
}
