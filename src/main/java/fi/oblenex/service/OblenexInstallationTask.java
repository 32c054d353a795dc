package fi.oblenex.service;

/**
 * {@link OblenexInstallationTask} is a object that holds all the information
 * needed to perform an action. It is composed with a {@link OblenexResource}
 * <tt>and</tt> {@link OblenexInstallationRequest}.
 *
 * Create an {@link OblenexInstallationTask} object by using the inner
 * {@link OblenexInstallationTask.Builder}-class. Callbacks for different
 * phases of the task can be set during building.
 *
 * Once the {@link OblenexInstallationTask} is ready, it can be installed,
 * finalized and cancelled depending on the current state of the object.
 * See the methods of this class for details.
 *
 * {@link OblenexInstallationTask} can be attached to only one
 * {@link OblenexService} instance.
 *
 */
public class OblenexInstallationTask {
    /**
     * As a result of task {@link #cancel()} call, the task was cancelled.
     */
    public static final int STATUS_INSTALLATION_CANCELLED = 3;

    /**
     * During {@link #install()}, something went wrong.
     */
    public static final int STATUS_INSTALLATION_FAILED = 4;

    /**
     * {@link #install()} was called and the task is currently running.
     */
    public static final int STATUS_INSTALLATION_ONGOING = 2;

    /**
     * {@link #install()} is waiting to be called.
     */
    public static final int STATUS_INSTALLATION_PENDING = 1;

    /**
     * {@link #install()} succeeded.
     */
    public static final int STATUS_INSTALLATION_SUCCESSFUL = 5;

    /**
     * {@link #finalize(OnFinalizedCallback)} failed.
     */
    public static final int STATUS_FINALIZATION_FAILED = 6;

    /**
     * {@link #finalize(OnFinalizedCallback)} succeeded.
     */
    public static final int STATUS_FINALIZATION_SUCCESSFUL = 7;

    /**
     * Shared no-op defaults let the task invoke listeners and callbacks without null checks,
     * unless a setter is explicitly given null.
     */
    private static ProgressListener noopProgressListener = new ProgressListener() {
        @Override
        public void onProgressChange(OblenexInstallationTask task, int step, int status) {
        }
    };

    private static OnFailureCallback noopFailureCallback = new OnFailureCallback() {
        @Override
        public void onFailure(OblenexInstallationTask task, int reason) {
        }
    };

    private static OnSuccessCallback noopSuccessCallback = new OnSuccessCallback() {
        @Override
        public void onSuccess(OblenexInstallationTask task) {
        }
    };

    private static OnFinalizedCallback noopFinalizedCallback = new OnFinalizedCallback() {
        @Override
        public void onSuccess(OblenexInstallationTask task) {
        }
    };

    private OblenexInstallationRequest installationRequest;
    private OnFailureCallback failureCallback;
    private OblenexResource resource;
    private OblenexService service;
    private ProgressListener progressListener;
    /**
     * Statuses 1–5 cover installation and 6–7 cover finalization. A new task starts as pending.
     * The value changes only through setStatus, which performs no transition check.
     */
    private int status = STATUS_INSTALLATION_PENDING;
    private OnSuccessCallback successCallback;

    /**
     * Private, so tasks are created only through Builder.build.
     */
    private OblenexInstallationTask(OblenexService service,
                                  OblenexResource resource,
                                  OblenexInstallationRequest installationRequest,
                                  ProgressListener listener,
                                  OnSuccessCallback successCallback,
                                  OnFailureCallback failureCallback) {
        this.service = service;
        this.resource = resource;
        this.installationRequest = installationRequest;
        this.progressListener = listener;
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
    }

    /**
     * Get a reference to the {@link OblenexInstallationTask} object that is
     * active in the application now.
     *
     * @return {@link OblenexInstallationTask} instance, or null if there is no current service
     */
    public static OblenexInstallationTask getActiveTask() {
        // Returns null when no service instance is current. Otherwise it returns whatever task
        // that service holds, which may itself be null.
        OblenexService service = OblenexService.getCurrentInstance();
        return service == null ? null : service.getInstallationTask();
    }

    /**
     * The resource can be replaced after building, so getOblenexResource may return a different
     * object than the one given to the builder.
     */
    protected void setResource(OblenexResource resource) {
        this.resource = resource;
    }

    protected OnSuccessCallback getSuccessCallback() {
        return this.successCallback;
    }

    /**
     * The listener receives a step from the ProgressListener MODE_ constants (2–7) and a status
     * from its STATUS_ constants (1–3). Those numbers overlap the task's own STATUS_ values, so
     * the two sets must not be mixed.
     */
    protected ProgressListener getProgressListener() {
        return this.progressListener;
    }

    /**
     * Cancel the installation task.
     *
     * @throws OblenexException in case the task cancellation was not possible
     */
    public void cancel() throws OblenexException {
        // Cancel, install and finalize all delegate to the service given at build time. That
        // service decides whether the current status allows the action and throws if not. A task
        // built with a null service fails here with NullPointerException.
        this.service.cancelInstallationTask(this);
    }

    /**
     * Finalize the installation task.
     *
     * @param onFinalizedCallback callback for reporting result of the finalization
     * @throws OblenexException in case the task finalization was not possible
     */
    public void finalize(OnFinalizedCallback onFinalizedCallback) throws OblenexException {
        // This takes a parameter, so it overloads rather than overrides Object.finalize(), and the
        // garbage collector never calls it.
        this.service.finalizeInstallationTask(this, onFinalizedCallback);
    }

    /**
     * Gets the installation request information
     *
     */
    public OblenexInstallationRequest getOblenexInstallationRequest() {
        return this.installationRequest;
    }

    /**
     * Gets the resource information
     *
     */
    public OblenexResource getOblenexResource() {
        return this.resource;
    }

    /**
     * Get the state of the task
     *
     * @return status of the task
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Perform the installation task.
     *
     * @throws OblenexException in case the task was not in a state which would allow it to start
     */
    public void install() throws OblenexException {
        this.service.processInstallationTask(this);
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    protected OnFailureCallback getFailureCallback() {
        return this.failureCallback;
    }

    /**
     * Builder for {@link OblenexInstallationTask}
     *
     */
    public static class Builder {
        private OnFailureCallback failureCallback;
        private OblenexResource resource;
        private ProgressListener progressListener;
        private OblenexInstallationRequest installationRequest;
        private OnSuccessCallback successCallback;

        /**
         * Creates a new {@link OblenexInstallationTask.Builder} object for creating new
         * task object for given {@link OblenexInstallationRequest}.
         *
         * @param installationRequest the installation request that is associated with the
         *                            {@link OblenexInstallationTask}
         */
        public Builder(OblenexInstallationRequest installationRequest) {
            // The final state is the given request, no resource until setOblenexResource, and
            // no-op callbacks. Callers therefore need to set only the callbacks they care about.
            this.resource = null;
            this.installationRequest = null;
            this.progressListener = OblenexInstallationTask.noopProgressListener;
            this.successCallback = OblenexInstallationTask.noopSuccessCallback;
            this.failureCallback = OblenexInstallationTask.noopFailureCallback;
            this.installationRequest = installationRequest;
        }

        /**
         * Builds {@link OblenexInstallationTask} initialized according to the parameters set
         * to the {@link OblenexInstallationTask.Builder}
         *
         * @param service {@link OblenexService} to which this {@link OblenexInstallationTask}
         *                will be attached.
         * @return a new {@link OblenexInstallationTask} configured according to the builder
         * setters.
         */
        public OblenexInstallationTask build(OblenexService service) {
            // The service is not kept by the builder. One builder can build several tasks that
            // share the same callback instances.
            return new OblenexInstallationTask(service,
                    this.resource,
                    this.installationRequest,
                    this.progressListener,
                    this.successCallback,
                    this.failureCallback);
        }

        /**
         * Sets the callback which will be called when resource's progress listener
         * is invoked.
         *
         * @param listener the listener for resource's progress reports
         * @return this builder
         */
        public Builder setProgressListener(ProgressListener listener) {
            // Passing null replaces the no-op default and leaves the task with a null listener.
            this.progressListener = listener;
            return this;
        }

        /**
         * Sets the resource to which the task will be associated with.
         *
         * @param oblenexResource {@link OblenexResource} the resource negotiating the installation
         *                         task
         * @return this builder
         */
        public Builder setOblenexResource(OblenexResource oblenexResource) {
            this.resource = oblenexResource;
            return this;
        }

        /**
         * Sets the success callback for task. Will be called in case task was successful.
         *
         * @param callback the success callback
         * @return this builder
         */
        public Builder setOnSuccessCallback(OnSuccessCallback callback) {
            this.successCallback = callback;
            return this;
        }

        /**
         * Sets the failure callback for task. Will be called in case task was not successful.
         *
         * @param callback the failure callback
         * @return this builder
         */
        public Builder setOnFailureCallback(OnFailureCallback callback) {
            this.failureCallback = callback;
            return this;
        }
    }

    public interface OnFailureCallback {
        void onFailure(OblenexInstallationTask task, int reason);
    }

    /**
     * Callback for for reporting progress of various steps happening during
     * the lifetime of the {@link OblenexInstallationTask}.
     *
     * The callback does not provide information about the tasks progress as a
     * whole but rather the progress of certain sub-task
     */
    public interface ProgressListener {
        /**
         * Configuration of the desfire card on the resource.
         */
        public static final int MODE_DESFIRE_CONFIG = 4;

        /**
         * Configuration of the BLE device on the resource
         */
        public static final int MODE_BLE_CONFIG = 5;

        /**
         * Configuration of the remaining resource (other than card/BLE)
         */
        public static final int MODE_RESOURCE_CONFIG = 6;

        /**
         * Communication with the remote server.
         */
        public static final int MODE_SERVER_COMMUNICATION = 7;

        /**
         * The step for which the advancement is reported is starting
         */
        public static final int STATUS_STARTED = 1;

        /**
         * The step for which the advancement is reported is a success
         */
        public static final int STATUS_SUCCESS = 2;

        /**
         * The step for which the advancement is reported has failed
         */
        public static final int STATUS_FAILURE = 3;

        /**
         * Step of key update.
         */
        public static final int MODE_KEY_UPDATE = 2;

        /**
         * Step of setting the time on the resource.
         */
        public static final int MODE_SET_TIME = 3;

        /**
         * Invoked when there's a change in task's progress.
         *
         * @param task the installation task performing this step
         * @param step number indicating the step of the progress that is reported
         * @param status number indicating the status of the progress
         */
        void onProgressChange(OblenexInstallationTask task, int step, int status);
    }

    /**
     * Callback for reporting that {@link #finalize(OnFinalizedCallback)} has
     * terminated.
     */
    public interface OnFinalizedCallback {
        /**
         * There is no failure method. A finalization the service refuses is reported by finalize
         * throwing OblenexException.
         */
        void onSuccess(OblenexInstallationTask task);
    }

    /**
     * Callback for reporting successful completion of the {@link OblenexInstallationTask}
     *
     */
    public interface OnSuccessCallback {
        void onSuccess(OblenexInstallationTask task);
    }

}
