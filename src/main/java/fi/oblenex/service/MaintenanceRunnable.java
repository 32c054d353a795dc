package fi.oblenex.service;

import fi.oblenex.service.common.Util;

/**
 * Runs a maintenance session with a resource (access with maintenance data), like
 * BleMaintenanceRunnable but through accessResource.
 */
class MaintenanceRunnable implements Runnable {
    final OblenexService service;
    final OblenexResource resource;
    final OblenexService.BLEResourceMaintenanceCallback callback;

    /* package */ MaintenanceRunnable(OblenexService service, OblenexResource resource, OblenexService.BLEResourceMaintenanceCallback callback) {
        this.service = service;
        this.resource = resource;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            service.accessResource(resource, callback);
        } catch (OblenexException e) {
            Util.log("OblenexService", e.getMessage(), e);
            OblenexService.getCallbackHandler().post(new MaintenanceErrorRunnable(this, e));
        }
    }
}
