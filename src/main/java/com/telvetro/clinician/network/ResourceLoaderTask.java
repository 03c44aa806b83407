package com.telvetro.clinician.network;

import com.telvetro.core.network.ApiCall;

import retrofit2.Response;

import java.util.Set;

/**
 * Tracks one load through WAITING, IN_FLIGHT, COMPLETE or CANCELLED. A new task starts as WAITING.
 */
public abstract class ResourceLoaderTask<T> implements Cloneable {
    private Status _status = Status.WAITING;

    /**
     * Each status setter overwrites whatever state was there. Cancelling after completion, or
     * completing after a cancel, simply replaces the old state.
     */
    public void cancel() {
        _status = Status.CANCELLED;
    }

    public Status getStatus() {
        return _status;
    }

    public boolean isCancelled() {
        return _status == Status.CANCELLED;
    }

    public boolean isComplete() {
        return _status == Status.COMPLETE;
    }

    public boolean isInFlight() {
        return _status == Status.IN_FLIGHT;
    }

    public boolean isWaiting() {
        return _status == Status.WAITING;
    }

    public void markAsComplete() {
        _status = Status.COMPLETE;
    }

    public void markAsInFlight() {
        _status = Status.IN_FLIGHT;
    }

    /**
     * Creates a copy of this task.
     *
     * @return A new instance of this task.
     */
    abstract protected ResourceLoaderTask<T> cloneTask();

    /**
     * Performs the "completion" actions for this task with the server response.
     *
     * @param response A "Response" object representing the loaded resource.
     * @return A set of tasks resulting from the completion.
     */
    public abstract Set<ResourceLoaderTask> completeTask(Response<T> response);

    /**
     * Returns the request for loading this resource.
     *
     * @param apiConnector The connector used to build the request.
     * @return An {@link ApiCall} for this resource.
     */
    public abstract ApiCall<T> getTaskRequest(MedBridgeClinicianService.ClinicianServiceConnector apiConnector);

    /**
     * The enum is package-private, so code outside this package can call getStatus but cannot name
     * the type. Use the isX checks there instead.
     */
    enum Status {
        WAITING, IN_FLIGHT, COMPLETE, CANCELLED
    }
}
