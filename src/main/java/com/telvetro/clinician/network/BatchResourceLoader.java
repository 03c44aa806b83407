/*
 * Runs a queue of resource-loading requests against the clinician service on its own manager
 * thread, keeping up to 64 requests in flight and reporting when everything has loaded or loading
 * has failed. Callers queue tasks, and the thread started by the constructor takes them in FIFO
 * order, sends each request with a ResourceLoaderCallbacks and waits on _lock when it cannot send
 * more. A finished task may queue follow-up tasks; once the queue and the in-flight set are both
 * empty, loadingComplete fires and the loader finishes. An unauthenticated response pauses
 * dispatch, requeues clones of in-flight tasks and logs in again through ReAuthCallbacks, which
 * resumes the thread on success. _lock guards all shared state, and finish() clears and nulls it.
 */
package com.telvetro.clinician.network;

import android.util.Log;

import com.google.gson.Gson;
import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.R;
import com.telvetro.clinician.model.User;
import com.telvetro.clinician.network.json.v2.Login;
import com.telvetro.core.etc.FormatUtils;
import com.telvetro.core.network.ErrorLoggingCallback;

import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Response;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class BatchResourceLoader {
    private static final String TAG = FormatUtils.buildLogTag(BatchResourceLoader.class.getSimpleName());
    /**
     * Upper bound on requests sent but not yet answered; with 64 in flight the manager thread
     * waits until a completion notifies _lock.
     */
    private static final int MAX_INFLIGHT_TASKS = 64;
    /**
     * Number of re-login attempts allowed for the loader's whole life; successful loads do not
     * reset the count.
     */
    private static final int MAX_RECOVERABLE_ERRORS = 8;

    private MedBridgeClinicianService.ClinicianServiceConnector _service;
    private BatchLoadCallbacks _callbacks;

    private Set<ResourceLoaderTask> _inFlightTasks;
    private Queue<ResourceLoaderTask> _todoTasks;
    /**
     * Counts unauthenticated responses that started a re-login.
     */
    private int _numErrors;

    private ManagerThread _thread;

    private final Object _lock;

    /**
     * The manager thread starts here, so tasks added at any later time are picked up without a
     * separate start call.
     */
    public BatchResourceLoader(MedBridgeClinicianService.ClinicianServiceConnector service, BatchLoadCallbacks callbacks) {
        _service = service;
        _callbacks = callbacks;

        _lock = new Object();
        _numErrors = 0;
        _todoTasks = new LinkedList<>();
        _inFlightTasks = new HashSet<>();

        _thread = new ManagerThread();
        _thread.start();
    }

    // region: Public API

    public void addAllLoadingTasks(Collection<ResourceLoaderTask> c) {
        // The notify wakes the manager thread if it is waiting on an empty queue.
        synchronized(_lock) {
            _todoTasks.addAll(c);
            logLoad();
            _lock.notify();
        }
    }

    public void addLoadingTask(ResourceLoaderTask task) {
        synchronized(_lock) {
            _todoTasks.add(task);
            logLoad();
            _lock.notify();
        }
    }

    /**
     * Signal finished so loader stops working and no callbacks are made.
     * acquires _lock
     */
    public void finish() {
        synchronized(_lock) {
            _thread.kill();
            _thread = null;
            // Wakes the manager thread if it is waiting, so that it sees the kill and ends.
            _lock.notify();

            _todoTasks.clear();
            _todoTasks = null;

            _inFlightTasks.clear();
            _inFlightTasks = null;

            _service = null;
        }
    }

    // endregion

    // region: re-authentication callback


    private class ReAuthCallbacks extends ErrorLoggingCallback<HashMap<String, Object>>{

        @Override
        public void genericError(ErrorType type, String error) {
            super.genericError(type, error);

            // The lock is reentrant, so calling finish() while holding it is allowed.
            synchronized(_lock) {
                finish();
                _callbacks.unrecoverableError(type);
            }
        }

        @Override
        public void success(Response<HashMap<String, Object>> response) {
            synchronized(_lock) {

                // The "status" value is unboxed straight to boolean, so the login reply must carry
                // it.
                if ((boolean) response.body().get("status")) {  // login response is valid
                    // Round-trips the untyped "msg" map through JSON to build a typed Login.Data.
                    String jsonData = new Gson().toJson(response.body().get("msg"));
                    Login.Data data = new Gson().fromJson(jsonData, Login.Data.class);
                    User u = new User(data);
                    ClinicianApp.setFilterState(u.getState());
                    ClinicianApp.setFilterDiscipline(u.getDiscipline());
                    ClinicianApp.getAppData().getUser().refresh(u);
                    // Unpausing alone is not enough; the notify wakes the manager thread, which is
                    // waiting on _lock while paused.
                    _thread.unpause();
                    _lock.notify();
                } else {  // login response not valid
                    // A rejected login becomes an HTTP 401 response whose plain-text body is the
                    // reply's "err" value, handed to this callback's own unauthenticated handler.
                    unauthenticated(Response.error(HttpURLConnection.HTTP_UNAUTHORIZED, ResponseBody.create(MediaType.parse("text/plain"), String.valueOf(response.body().get("err")))));
                }
            }
        }
    }

    // endregion

    // region: Task-specific callbacks

    private class ResourceLoaderCallbacks<T> extends ErrorLoggingCallback<T> {

        /**
         * One callback object per task, so each response can be matched to the task that sent it.
         */
        ResourceLoaderTask<T> _task;

        public ResourceLoaderCallbacks(ResourceLoaderTask<T> task) {
            _task = task;
        }

        private void handleCompletedTask(Response<T> response) {
            synchronized(_lock) {

                // Responses for tasks cancelled by a failure or a re-login are dropped, so a stale
                // reply cannot change the queues or fire callbacks.
                if (_task.isCancelled()) {
                    return;
                }

                _task.markAsComplete();
                _inFlightTasks.remove(_task);
                logLoad();

                // completeTask may return follow-up tasks; they go to the back of the queue and
                // keep the batch open.
                Collection<ResourceLoaderTask> newTasks = _task.completeTask(response);
                if (_todoTasks.addAll(newTasks)) {
                    logLoad();
                }

                // Only reached once nothing is queued and nothing is in flight, e.g. the last of
                // three parallel tasks finishing with no follow-ups.
                if (_todoTasks.size() == 0 && _inFlightTasks.size() == 0) {
                    _callbacks.loadingComplete();
                    finish();
                }

                _lock.notify();  // represents task complete.  Notify threads waiting to make a request.
            }
        }

        @Override
        public void genericError(ErrorType type, String error) {
            synchronized(_lock) {

                if (_task.isCancelled()) {
                    return;
                }

                Log.e(TAG, "Resource Loading Task Failure - " + type + " (" + error + ")");

                // One failure ends the whole batch: every outstanding request is cancelled so its
                // later response is ignored.
                for (ResourceLoaderTask t : _inFlightTasks) {
                    t.cancel();
                }
                 _inFlightTasks.clear();

                finish();

                _callbacks.unrecoverableError(type, error);
            }
        }

        @Override
        public void success(Response<T> response) {
            handleCompletedTask(response);
        }

        @Override
        public void unauthenticated(Response<?> response) {
            synchronized(_lock) {
                if (_task.isCancelled()) {
                    return;
                }


                // don't thrash auth server with constant login attempts if password is bad.
                if (_numErrors < MAX_RECOVERABLE_ERRORS) {

                    // Pausing first keeps the manager thread from sending more requests with stale
                    // credentials while the login runs.
                    _thread.pause();

                    // Worked limit: attempts 1 through 8 re-login; the 9th unauthenticated
                    // response goes to genericError instead.
                    _numErrors++;

                    // Cancel requests, put cloned tasks back on to-do queue.
                    for (ResourceLoaderTask t : _inFlightTasks) {
                        t.cancel();
                        _todoTasks.add(t.cloneTask());
                    }
                    _inFlightTasks.clear();
                    logLoad();


                    // get user's credentials
                    User user = ClinicianApp.getAppData().getUser();
                    // The stored email, password and access code are reused, so re-login needs no
                    // user input.
                    if (user != null) {
                        _service.secureLogin(new Login.Request(user.getEmail(), user.getPassword(), user.getAccessCode())).enqueue(new ReAuthCallbacks());
                    } else {  // no logged-in user to re-authenticate
                        // genericError would ignore this task, which the loop above cancelled.
                        finish();
                        _callbacks.unrecoverableError(ErrorType.AUTH, ClinicianApp.getStringResource(R.string.error_not_logged_in));
                    }
                } else {
                    // Past the limit the response is treated as a client failure, which cancels
                    // everything and reports it.
                    genericError(ErrorType.CLIENT, ClinicianApp.getStringResource(R.string.error_failure_limit_reached));
                }
            }
        }

        @Override
        public void unexpectedError(Throwable t) {
            Log.e(TAG, "Exception loading resource: " + t.getMessage(), t);
            super.unexpectedError(t);
        }
    }

    // endregion

    // region: Worker Thread

    private void logLoad() {
    }


    private class ManagerThread extends Thread {

        /**
         * Written by other threads through kill, pause and unpause, and read by run while it holds
         * _lock.
         */
        private boolean _running;
        private boolean _paused;

        {
            _running = true;
            _paused = false;
        }

        public void kill() {
            _running = false;
        }

        public void pause() {
            _paused = true;
        }

        public void unpause() {
            _paused = false;
        }

        @Override
        public void run() {
            // After kill the loop ends on its next check, once finish's notify has woken the wait.
            while (_running) {
                synchronized(_lock) {
                    // A request is sent only when one is queued, the in-flight cap is not reached
                    // and no re-login is pending; otherwise the thread waits.
                    if (_todoTasks.size() > 0 && _inFlightTasks.size() < MAX_INFLIGHT_TASKS && !_paused) {
                        ResourceLoaderTask<?> t = _todoTasks.poll();
                        // _lock is still held, so the response handler blocks on it until the task
                        // is marked in flight and added to the set it will be removed from.
                        t.getTaskRequest(_service).enqueue(new ResourceLoaderCallbacks(t));
                        t.markAsInFlight();
                        _inFlightTasks.add(t);
                        logLoad();
                    } else {
                        try {
                            // Woken by new tasks, completions, unpause or finish; an interrupt
                            // just re-runs the loop check.
                            _lock.wait();  // implicitly releases _lock

                        } catch (InterruptedException e) {
                            // do nothing - just go back to top of loop
                        }
                    }
                }
            }
        }
    }
    // endregion

    // region: Callback
    public interface BatchLoadCallbacks {

        /**
         * Sent once, after every task and follow-up task has completed; the loader has already
         * finished itself.
         */
        void loadingComplete();

        /**
         * Sent when re-login itself fails, with no message text.
         */
        void unrecoverableError(ErrorLoggingCallback.ErrorType type);

        /**
         * Sent for request failures, a missing logged-in user or too many re-logins, with a
         * message.
         */
        void unrecoverableError(ErrorLoggingCallback.ErrorType type, String error);
    }

    // endregion
}
