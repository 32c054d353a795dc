package fi.oblenex.service;

/**
 *
 * Class represents a resource update task which can be either cancelled or finalized.
 *
 */

public class OblenexResourceUpdateTask {
    /**
     * No-op defaults let every listener and callback be invoked without a null check. A builder
     * setter given null replaces the default with null.
     */
    private static ProgressListener defaultProgressListener = new ProgressListener() {
        @Override
        public void onProgressChange(OblenexResourceUpdateTask task, int mode, int status) {
        }
    };

    private static OnSuccessCallback defaultSuccessCallback = new OnSuccessCallback() {
        @Override
        public void onSuccess(OblenexResourceUpdateTask task) {
        }
    };

    private static OnFailureCallback defaultFailureCallback = new OnFailureCallback() {
        @Override
        public void onFailure(OblenexResourceUpdateTask task, int errorCode) {
        }
    };

    private static OnFinalizedCallback defaultFinalizedCallback = new OnFinalizedCallback() {
        @Override
        public void onSuccess(OblenexResourceUpdateTask task) {
        }
    };

    /**
     * Returns the active update task if any or null.
     * @return ActiveUpdateTask
     */
    public static OblenexResourceUpdateTask getActiveTask() {
        // Returns null when no service instance exists, as well as when the service has no active
        // task.
        OblenexService service = OblenexService.getCurrentInstance();
        if (service != null) return service.getActiveUpdateTask();
        return null;
    }

    /**
     * Values reported by getStatus. Only setStatus changes them; this class never moves a task
     * between them on its own.
     */
    public static final int STATUS_UPDATE_PENDING = 1;
    public static final int STATUS_UPDATE_ONGOING = 2;
    public static final int STATUS_UPDATE_CANCELLED = 3;
    public static final int STATUS_UPDATE_FAILED = 4;
    public static final int STATUS_UPDATE_SUCCESSFUL = 5;
    public static final int STATUS_UPDATE_FINALIZATION_FAILED = 6;
    public static final int STATUS_UPDATE_FINALIZATION_SUCCESSFUL = 7;

    /**
     * Default (optional) listener for progress notifications.
     */
    public interface ProgressListener {
        int MODE_KEY_UPDATE = 2;
        int MODE_SET_TIME = 3;
        int MODE_DESFIRE_CONFIG = 4;
        int MODE_BLE_CONFIG = 5;
        int MODE_RESOURCE_CONFIG = 6;
        int MODE_SERVER_COMMUNICATION = 7;

        int STATUS_STARTED = 1;
        int STATUS_SUCCESS = 2;
        int STATUS_FAILURE = 3;

        /**
         *
         * @param mode id for the operation for which the progress changes
         * @param status id the status for the operation:
         *               STATUS_STARTED = 1; // start the progress
         *               STATUS_SUCCESS = 2; // complete the progress successfully
         *               STATUS_FAILURE = 3; // complete the progress with failure
         */
        void onProgressChange(OblenexResourceUpdateTask task, int mode, int status);
    }

    /**
     * Default (optional) callback listener for successful finalize completion.
     */
    public interface OnFinalizedCallback {
        void onSuccess(OblenexResourceUpdateTask task);
    }

    /**
     * Default (optional) callback listener for successful update completion.
     */
    public interface OnSuccessCallback {
        void onSuccess(OblenexResourceUpdateTask task);
    }

    /**
     * Default (optional) callback listener for failed update.
     */
    public interface OnFailureCallback {
        void onFailure(OblenexResourceUpdateTask task, int errorCode);
    }

    /**
     * Collects the parts of a task. Only the update request is required up front, and callbacks
     * left unset keep the no-op defaults.
     */
    public static class Builder {

        /**
         * Stays null unless setOblenexResource is called.
         */
        private OblenexResource oblenexResource = null;
        private OblenexResourceUpdateService.ResourceUpdateRequest resourceUpdateRequest = null;
        private ProgressListener progressListener = defaultProgressListener;
        private OnSuccessCallback successCallback = defaultSuccessCallback;
        private OnFailureCallback failureCallback = defaultFailureCallback;

        public Builder(OblenexResourceUpdateService.ResourceUpdateRequest resourceUpdateRequest) {
            this.resourceUpdateRequest = resourceUpdateRequest;
        }

        /**
         * Provide the oblenex resource to identify resources to be updated.
         * @param oblenexResource the resource to be updated
         * @return OblenexResourceUpdateTask.Builder
         */
        public Builder setOblenexResource(OblenexResource oblenexResource) {
            this.oblenexResource = oblenexResource;
            return this;
        }

        /**
         * Set failure callback to this update task
         * @param failureCallback the callback function to be invoked when update complete unsuccessfully
         * @return OblenexResourceUpdateTask.Builder
         */
        public Builder setOnFailureCallback(OnFailureCallback failureCallback) {
            this.failureCallback = failureCallback;
            return this;
        }

        /**
         * set success callback to this update task
         * @param successCallback the callback function to be invoked when update complete successfully
         * @return OblenexResourceUpdateTask.Builder
         */
        public Builder setOnSuccessCallback(OnSuccessCallback successCallback) {
            this.successCallback = successCallback;
            return this;
        }

        /**
         * Set progress listener to this update task.
         */
        public Builder setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        /**
         * build the update task.
         * @return the OblenexResourceUpdateTask
         */
        public  OblenexResourceUpdateTask build(OblenexService service) {
            // The given service receives every later cancel, finalize and update call, so a null
            // service makes those calls throw NullPointerException. Each build creates a new task
            // in STATUS_UPDATE_PENDING.
            return new OblenexResourceUpdateTask(service, oblenexResource, resourceUpdateRequest,
                    progressListener, successCallback, failureCallback);
        }
    }

    private OblenexService service;
    private OblenexResource oblenexResource;
    private OblenexResourceUpdateService.ResourceUpdateRequest resourceUpdateRequest;
    private ProgressListener progressListener;
    private OnSuccessCallback successCallback;
    private OnFailureCallback failureCallback;

    private int status = STATUS_UPDATE_PENDING;

    /**
     * Private, so tasks can only be made through Builder.
     */
    private OblenexResourceUpdateTask(OblenexService service, OblenexResource oblenexResource,
                                       OblenexResourceUpdateService.ResourceUpdateRequest resourceUpdateRequest,
                                       ProgressListener progressListener, OnSuccessCallback successCallback,
                                       OnFailureCallback failureCallback) {
        this.service = service;
        this.oblenexResource = oblenexResource;
        this.resourceUpdateRequest = resourceUpdateRequest;
        this.progressListener = progressListener;
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
    }

    /**
     * Cancels the current active update task
     * @return void
     * @throws OblenexException if not allowed
     */
    public void cancel() throws OblenexException {
        // The service decides whether cancelling is allowed and throws OblenexException when it
        // is not.
        service.cancelResourceUpdateTask(this);
    }

    /**
     * Finalizes the current active update task
     * @return void
     * @throws OblenexException if not allowed
     */
    public void finalize(OnFinalizedCallback callback) throws OblenexException {
        // This overloads Object.finalize() rather than overriding it, because it takes a
        // parameter, so the garbage collector never calls it. The service decides whether
        // finalizing is allowed.
        service.finalizeResourceUpdateTask(this, callback);
    }

    protected OnSuccessCallback getSuccessCallback() {
        return successCallback;
    }

    public OblenexResource getOblenexResource() {
        return oblenexResource;
    }

    protected ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Replaces the resource after construction. Apart from the builder, this is its only mutator.
     */
    protected void setOblenexResource(OblenexResource oblenexResource) {
        this.oblenexResource = oblenexResource;
    }

    /**
     * Get resource update request
     * @return ResourceUpdateRequest
     */
    public OblenexResourceUpdateService.ResourceUpdateRequest getResourceUpdateRequest() {
        return resourceUpdateRequest;
    }

    /**
     * Get status of the update task
     * @return int Status
     */
    public int getStatus() {
        return status;
    }

    protected OnFailureCallback getFailureCallback() {
        return failureCallback;
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    public void update() throws OblenexException {
        // Processing is delegated to the service given at build time.
        service.processResourceUpdateTask(this);
    }
}
