package fi.oblenex.service;

import fi.oblenex.service.common.Util;

class BleMaintenanceRunnable implements Runnable {
    final OblenexService service;
    final OblenexResource resource;
    final OblenexService.BLEResourceMaintenanceCallback callback;

    /* package */ BleMaintenanceRunnable(OblenexService service, OblenexResource resource, OblenexService.BLEResourceMaintenanceCallback callback) {
        this.service = service;
        this.resource = resource;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Only OblenexException is caught. It is logged and the error is posted to the callback
        // handler, so onError runs there rather than on this thread.
        try {
            service.connectForMaintenance(resource, callback, true);
        } catch (OblenexException e) {
            Util.log("OblenexService", e.getMessage(), e);
            OblenexService.getCallbackHandler().post(new BleMaintenanceErrorRunnable(this, e));
        }
    }
}
