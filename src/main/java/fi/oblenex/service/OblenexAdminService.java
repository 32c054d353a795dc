/*
 * Gives out a lazily created singleton that loads the company NFC URL list through OblenexLogic.
 * Each String[] row becomes one CompanyNfcUrls, and a JsonFailureException is rethrown as
 * OblenexException. The async variant runs that same synchronous lookup on a named background
 * handler and then posts the result or the error to the main handler.
 */
package fi.oblenex.service;

import app.logic.OblenexLogic;
import app.logic.JsonFailureException;

import fi.oblenex.service.common.Util;

import java.util.LinkedList;
import java.util.List;

public class OblenexAdminService {
    /**
     * Holds one company row; it can only be constructed inside OblenexAdminService, and it has
     * getters but no setters.
     */
    public static class CompanyNfcUrls {
        private String customBaseUrl;
        private String httpsBaseUrl;
        private String name;

        private CompanyNfcUrls(String name, String httpsBaseUrl, String customBaseUrl) {
            this.name = name;
            this.httpsBaseUrl = httpsBaseUrl;
            this.customBaseUrl = customBaseUrl;
        }

        public String getCustomBaseUrl() {
            return this.customBaseUrl;
        }

        public String getHttpsBaseUrl() {
            return this.httpsBaseUrl;
        }

        public String getName() {
            return this.name;
        }
    }

    public interface OblenexAdminCallback {
        void onError(OblenexException oblenexException);

        void onSuccess(Object result);
    }

    private static OblenexAdminService instance;
    private OblenexService oblenexService;

    private OblenexAdminService(OblenexService oblenexService) {
        this.oblenexService = oblenexService;
    }

    /**
     * The service passed on the first call is kept; arguments given on any later call are ignored.
     */
    public static OblenexAdminService getInstance(OblenexService service) {
        if (instance == null) {
            instance = new OblenexAdminService(service);
        }
        return instance;
    }

    public List<CompanyNfcUrls> getCompanyNfcUrlsList() throws OblenexException {
        try {
            // Rows are read by position: index 0 is the name, 1 the https base URL and 2 the
            // custom base URL, so a row {a, b, c} becomes name a, https b, custom c.
            List<String[]> nfcUrls = OblenexLogic.getNfcUrls();
            // Keeps the order OblenexLogic returned; an empty source list gives an empty result
            // rather than null.
            List linkedList = new LinkedList();
            for (String[] urls : nfcUrls) {
                linkedList.add(new CompanyNfcUrls(urls[0], urls[1], urls[2]));
            }
            return linkedList;
        } catch (JsonFailureException e) {
            // Keeps both the original message and the cause, so callers can still reach the JSON
            // failure.
            throw new OblenexException(e.getMessage(), e);
        }
    }

    /**
     * Returns at once and does the lookup on the handler named OBLENEX_ADMIN_SERVICE. Exactly one
     * of onSuccess or onError is posted to the main handler. Only OblenexException is routed to
     * onError.
     */
    public void getCompanyNfcUrlsListAsync(OblenexAdminCallback oblenexAdminCallback) {
        Util.getHandler("OBLENEX_ADMIN_SERVICE").post(() -> {
            try {
                List companyNfcUrlsList = OblenexAdminService.this.getCompanyNfcUrlsList();
                // The list is captured in a local so the main-handler lambda delivers the value
                // computed on the background handler.
                Util.getMainHandler().post(() -> oblenexAdminCallback.onSuccess(companyNfcUrlsList));
            } catch (OblenexException e) {
                Util.getMainHandler().post(() -> oblenexAdminCallback.onError(e));
            }
        });
    }
}
