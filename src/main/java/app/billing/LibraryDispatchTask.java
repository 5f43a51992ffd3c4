/*
 * Runs one job picked by kind on whatever thread executes the task. The jobs are: default-host
 * billing failures answered to a listener, cancelling a future, delivering connection and sign-in
 * results, a billing override read from a finished future, and completion callbacks. Each kind
 * reads target and payload through its own casts, and the two constructors differ only in argument
 * order, so a caller must match both the order and the kind's expected types. Nothing is kept
 * between runs, but several kinds change the shared objects they are handed, such as a
 * ConnectionRequest's connected flag and stored accessor.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiActivity;
import com.google.android.gms.internal.play_billing.a0_2;
import com.google.android.gms.internal.play_billing.c1_2;
import com.google.android.gms.internal.play_billing.f1_2;
import com.google.android.gms.internal.play_billing.s_2;
import com.google.android.gms.internal.play_billing.u_2;
import com.google.android.gms.internal.play_billing.v_2;
import com.garsanix.vr_desktop.Applications.PromptApplication;

import app.account.AccountAccessor;
import app.gms.bridge.AccountAccessorParcel;
import app.gms.bridge.AccountAccessorProxy;
import app.account.AccountAccessorStub;
import app.client.SignInClientBuilder;
import app.common.ConnectionResult;
import app.connection.ConnectionCallback;
import app.connection.ConnectionRequest;
import app.connection.ResolutionHelper;
import app.connection.ResolveResult;
import app.connection.SignInCoordinator;
import ui.support.MultiRoleDelegate;
import app.jobs.InputEventHandler;
import app.signin.SignInResponse;
import app.store.StoreListener;
import app.tasks.CompletionDispatcher;
import app.tasks.Listener;
import app.tasks.PendingTask;
import app.text.TextFormat;
import app.touch.SettingsStore;
import app.input.KeyboardInputController;
import app.transport.CctBackendTask;
import app.ui.MainLoop;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The Play Billing and GMS library kinds (0 to 10) of DispatchTask, split off: nothing in the app
 * builds them. Runs one of several unrelated jobs chosen by kind; target and payload are cast to whatever that
 * kind expects, so a kind paired with the wrong objects fails with ClassCastException.
 */
public final class LibraryDispatchTask implements Runnable {
    /**
     * Picks the branch in run(); any value other than 0 to 10 makes run() return at once.
     */
    public final int kind;
    /**
     * By kind: a Manager (0, 1, 2, 4), a Future (3), a holder whose l field is the Manager (5), a
     * ConnectionResult (6), a SignInResponse (7), a ResolveResult (8), a c1_2 future (9) or a
     * PendingTask (10).
     */
    public final Object target;
    /**
     * By kind: the listener or handler to answer (0, 2, 4), a PageHost (1, 5), a Runnable (3), a
     * ConnectionRequest (6), a SignInCoordinator (7), a ResolutionHelper (8), a callback object
     * (9) or a CompletionDispatcher (10).
     */
    public final Object payload;

    /**
     * Arguments are in the order kind, target, payload.
     */
    public LibraryDispatchTask(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        // Kinds 0 to 10 are handled explicitly; any other value takes the tutorial-dismissal path
        // at the end.
        switch (this.kind) {
            // The default-host kinds log with different first numbers (9 here, 3 for kind 2, 7 for
            // kind 4), and the last number is always 24 in this class. The same default host is
            // both logged and handed to the listener.
            case 0: {
                Manager manager = (Manager) this.target;
                CctBackendTask listener = (CctBackendTask) this.payload;
                PageHost result = BillingDefaults.defaultHost;
                // Logs a failure with the default host before the listener is answered, so the log
                // entry always comes first.
                manager.logFailure(9, result, 24);
                // Static read kept for its class initialization; the value is unused.
                s_2 ignored = v_2.c;
                // The listener always gets the default host together with an empty list, never
                // null.
                listener.onResponse(result, a0_2.f);
                return;
            }
            case 1: {
                Manager manager = (Manager) this.target;
                // The PageHost is passed on unchanged, with null as the second argument of
                // onUpdate.
                PageHost result = (PageHost) this.payload;
                // With no listener registered the update is dropped.
                if (manager.updateReceiver.listener != null) {
                    ((StoreListener) manager.updateReceiver.listener).onUpdate(result, null);
                } else {
                    int ignored = u_2.a;
                }
                return;
            }
            // Same order as kind 0: log first, then answer. Here the answer tells the
            // InputEventHandler to drop every pending item, with the default host as the result.
            case 2: {
                Manager manager = (Manager) this.target;
                InputEventHandler listener2 = (InputEventHandler) this.payload;
                PageHost result = BillingDefaults.defaultHost;
                manager.logFailure(3, result, 24);
                listener2.removeAllPending(result);
                return;
            }
            case 3: {
                Future future = (Future) this.target;
                Runnable runnable = (Runnable) this.payload;
                // A future that has already finished is left alone and the runnable is not run.
                if (future.isDone() || future.isCancelled()) {
                    return;
                }
                // Cancels with interruption; the runnable runs only after a cancel actually
                // happened.
                future.cancel(true);
                int ignored = u_2.a;
                // The runnable is optional; a null one just skips the follow-up step after the
                // cancel.
                if (runnable != null) {
                    runnable.run();
                }
                return;
            }
            // The listener is cast to StoreListener at the call, so a ResultListener that is not
            // also a StoreListener throws ClassCastException. The holder is of kind 4 and carries
            // the same empty list twice.
            case 4: {
                Manager manager = (Manager) this.target;
                ResultListener listener3 = (ResultListener) this.payload;
                PageHost result = BillingDefaults.defaultHost;
                manager.logFailure(7, result, 24);
                s_2 ignored = v_2.c;
                a0_2 emptyList = a0_2.f;
                ((StoreListener) listener3).onQueryComplete(result, new androidx.fragment.app.MultiRoleHolder(4, emptyList, emptyList));
                return;
            }
            // The cast to Manager sits inside the try, so a holder whose l field is the wrong type
            // is swallowed just like a failure inside deliver.
            case 5: {
                androidx.fragment.app.MultiRoleHolder pair = (androidx.fragment.app.MultiRoleHolder) this.target;
                PageHost result = (PageHost) this.payload;
                // Anything thrown by the handler is swallowed so it cannot escape this task.
                try {
                    ((Manager) pair.l).responseHandler.deliver(result);
                } catch (Throwable th) {
                    int ignored = u_2.a;
                }
                return;
            }
            // target is the result of a connection attempt and payload is the request that made
            // it. The callback is looked up by the request's key in the manager's connections map.
            case 6: {
                ConnectionRequest connectionRequest = (ConnectionRequest) this.payload;
                // A callback that is no longer registered under the key means the request has
                // gone, so the result is ignored.
                ConnectionCallback callback = (ConnectionCallback) connectionRequest.manager.connections.get(connectionRequest.key);
                if (callback != null) {
                    ConnectionResult connectionResult = (ConnectionResult) this.target;
                    // Status 0 is success. Any other status is passed to the callback unchanged,
                    // and the request's connected flag is left as it was.
                    if (connectionResult.statusCode == 0) {
                        // Set before either branch runs, so a later sign-in result (kind 7) sees
                        // the request as connected and can connect the service itself.
                        connectionRequest.connected = true;
                        // An already-connected client reuses the accessor and scopes stored during
                        // sign-in, and only if sign-in has supplied them.
                        if (connectionRequest.client.isConnected()) {
                            if (connectionRequest.connected && connectionRequest.accountAccessor != null) {
                                connectionRequest.client.connectService(connectionRequest.accountAccessor, connectionRequest.scopes);
                            }
                        } else {
                            try {
                                // A client that is not yet connected is asked to connect with no
                                // accessor, using the scopes the client itself requires rather
                                // than any stored on the request.
                                connectionRequest.client.connectService(null, connectionRequest.client.requiredScopes());
                                return;
                            } catch (SecurityException unused) {
                                // A SecurityException disconnects the client and reports status 10
                                // to the callback.
                                connectionRequest.client.disconnect("Failed to get service from broker.");
                                callback.onConnectionFailed(new ConnectionResult(10, null, null), null);
                                return;
                            }
                        }
                    } else {
                        callback.onConnectionFailed(connectionResult, null);
                    }
                }
                return;
            }
            // Example: an outer status of 0 with an inner parcel status of 8 logs a wtf entry and
            // fails the request with that inner result (status 8). The outer failure path skips
            // the log. Both end by releasing the sign-in client.
            case 7: {
                SignInCoordinator signInCoordinator = (SignInCoordinator) this.payload;
                SignInResponse signInResponse = (SignInResponse) this.target;
                SignInClientBuilder clientBuilder = SignInCoordinator.clientBuilder;
                ConnectionResult connectionResult2 = signInResponse.connectionResult;
                // Both the outer response and the inner accessor result must have status 0 before
                // any accessor is used.
                if (connectionResult2.statusCode == 0) {
                    AccountAccessorParcel accountAccessorParcel = signInResponse.accessorParcel;
                    Checks.notNull(accountAccessorParcel);
                    ConnectionResult connectionResult3 = accountAccessorParcel.result;
                    if (connectionResult3.statusCode == 0) {
                        ConnectionRequest request = signInCoordinator.request;
                        IBinder iBinder = accountAccessorParcel.binder;
                        AccountAccessor accessor;
                        // A binder in the same process is used directly; otherwise calls go
                        // through a proxy.
                        if (iBinder == null) {
                            accessor = null;
                        } else {
                            int ignored = AccountAccessorStub.version;
                            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                            if (localInterface instanceof AccountAccessor) {
                                accessor = (AccountAccessor) localInterface;
                            } else {
                                accessor = new AccountAccessorProxy(iBinder);
                            }
                        }
                        // Dereferences request, so a coordinator without one fails here with
                        // NullPointerException before any accessor or scopes are stored.
                        request.getClass();
                        Set set2;
                        // A null accessor or null scopes is reported as failure status 4.
                        if (accessor == null || (set2 = signInCoordinator.scopes) == null) {
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                            request.onFailure(new ConnectionResult(4, null, null));
                        } else {
                            // Stored even when not yet connected, so that the connect path can use
                            // them later.
                            request.accountAccessor = accessor;
                            request.scopes = set2;
                            // Connects now only if the connection attempt already succeeded (kind
                            // 6 set connected). Otherwise the stored accessor and scopes wait for
                            // that path.
                            if (request.connected) {
                                request.client.connectService(accessor, set2);
                            }
                        }
                    } else {
                        String status = String.valueOf(connectionResult3);
                        Exception exception = new Exception();
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(status), exception);
                        signInCoordinator.request.onFailure(connectionResult3);
                    }
                } else {
                    // An outer failure goes to the request as is, without a log entry, unlike the
                    // inner failure above.
                    signInCoordinator.request.onFailure(connectionResult2);
                }
                // The sign-in client is released on every outcome, success or failure.
                signInCoordinator.signInClient.release();
                return;
            }
            case 8: {
                // Results that arrive after the helper has stopped are ignored.
                if (!((ResolutionHelper) this.payload).started) {
                    return;
                }
                // The result and the clientId are read from the ResolveResult in target. The
                // clientId is used only on the resolution path.
                ConnectionResult connectionResult4 = ((ResolveResult) this.target).result;
                // Only a failure that carries a resolution PendingIntent builds the intent for
                // GoogleApiActivity. Status 0, or a failure with no resolution, takes the path
                // below.
                if (connectionResult4.statusCode != 0 && connectionResult4.resolution != null) {
                    ResolutionHelper helper = (ResolutionHelper) this.payload;
                    Activity activity2 = helper.getActivity();
                    PendingIntent pendingIntent2 = connectionResult4.resolution;
                    Checks.notNull(pendingIntent2);
                    int clientId = ((ResolveResult) this.target).clientId;
                    int activityFlag = GoogleApiActivity.b;
                    Intent intent2 = new Intent(activity2, GoogleApiActivity.class);
                    intent2.putExtra("pending_intent", pendingIntent2);
                    intent2.putExtra("failing_client_id", clientId);
                    intent2.putExtra("notify_manager", false);
                    throw null;
                }
                ResolutionHelper helper = (ResolutionHelper) this.payload;
                helper.getActivity();
                int errorCode = connectionResult4.statusCode;
                throw null;
            }
            // target must be a finished future whose value is an Integer. Every error path hands
            // the Throwable to billingCallback.d and returns without reading the value.
            case 9: {
                Future future = (c1_2) this.target;
                androidx.activity.result.c billingCallback = (androidx.activity.result.c) this.payload;
                // A failure already recorded on the future is passed on without calling get().
                if (future instanceof f1_2) {
                    Throwable th2 = ((f1_2) future).b();
                    if (th2 != null) {
                        billingCallback.d(th2);
                        return;
                    }
                }
                Object value;
                try {
                    // Only called for a finished future; an unfinished one is reported to the
                    // callback as an IllegalStateException.
                    if (!future.isDone()) {
                        throw new IllegalStateException(TextFormat.format("Future was expected to be done: %s", future));
                    }
                    // Waits without giving up on interrupts, then restores the interrupt flag.
                    boolean interrupted = false;
                    try {
                        while (true) {
                            try {
                                value = future.get();
                                break;
                            } catch (InterruptedException th3) {
                                interrupted = true;
                            }
                        }
                    } finally {
                        // Runs on every exit from the loop, including an ExecutionException from
                        // get(), so an interrupt seen while waiting is never lost.
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                } catch (ExecutionException executionException) {
                    // The callback receives the underlying cause rather than the wrapping
                    // ExecutionException.
                    billingCallback.d(executionException.getCause());
                    return;
                } catch (Throwable th4) {
                    billingCallback.d(th4);
                    return;
                }

                // Unboxing happens outside the try. A null value throws NullPointerException and a
                // non-Integer throws ClassCastException, and neither reaches the callback.
                Integer integer = (Integer) value;
                int intValue = integer;
                MainHandler handler = (MainHandler) billingCallback.d;
                // A positive value overrides the normal flow with a result carrying that code;
                // zero or below runs the callback's continuation instead.
                if (intValue > 0) {
                    int eventCode = billingCallback.a;
                    // Dereferences the handler so that a null one fails before the override result
                    // is built or reported.
                    handler.getClass();
                    // Example: a value of 7 gives a result with code 7 and the tester message.
                    // That result is reported with the callback's event code and 93, then
                    // delivered by delegate kind, and the Runnable is not run.
                    PageHost result = BillingDefaults.createResult(intValue, "Billing override value was set by a license tester.");
                    handler.reportResult(eventCode, result, 93);
                    MultiRoleDelegate listenerResultPair = (MultiRoleDelegate) billingCallback.b;
                    // The delegate's kind decides how the override result is delivered: kind 6
                    // gets two empty lists, kind 7 clears pending items, and every other kind gets
                    // the result directly.
                    switch (listenerResultPair.kind) {
                        case 6: {
                            // Two separate new lists, whereas kind 4 passes one shared empty list
                            // twice.
                            ArrayList list = new ArrayList<>();
                            ArrayList list1 = new ArrayList<>();
                            ((StoreListener) listenerResultPair.delegate).onQueryComplete(result, new androidx.fragment.app.MultiRoleHolder(4, list, list1));
                            break;
                        }
                        case 7:
                            ((InputEventHandler) listenerResultPair.delegate).removeAllPending(result);
                            break;
                        default:
                            ((MainHandler) listenerResultPair.delegate).deliverResult(result);
                            break;
                    }
                    return;
                }
                ((Runnable) billingCallback.c).run();
                return;
            }
            case 10:
                // Holding the dispatcher's lock keeps the listener from being swapped or cleared
                // while it is being called.
                synchronized (((CompletionDispatcher) this.payload).lock) {
                    Listener eventListener = ((CompletionDispatcher) this.payload).listener;
                    // With no listener registered, the completion is dropped silently while the
                    // lock is held.
                    if (eventListener != null) {
                        eventListener.onComplete((PendingTask) this.target);
                    }
                }
                return;
            default:
                // The app's kind (touch-mode tutorial) is in DispatchTask.
                return;
        }
    }

    @Override
    public final String toString() {
        // Every kind except 9 falls back to Object.toString, which gives the class name and hash
        // code.
        switch (this.kind) {
            case 9: {
                // Only kind 9 gets a custom description, which includes the callback.
                androidx.lifecycle.g0_2 helper = new androidx.lifecycle.g0_2(LibraryDispatchTask.class.getSimpleName());
                androidx.activity.result.c billingCallback = (androidx.activity.result.c) this.payload;
                androidx.fragment.app.MultiRoleHolder valueHolder = new androidx.fragment.app.MultiRoleHolder((androidx.fragment.app.g) null);
                ((androidx.fragment.app.MultiRoleHolder) helper.m).l = valueHolder;
                helper.m = valueHolder;
                valueHolder.k = billingCallback;
                return helper.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Arguments are in the order payload, target, kind, the reverse of the other constructor.
     */
    public LibraryDispatchTask(Object obj, Object obj2, int i) {
        this.kind = i;
        this.payload = obj;
        this.target = obj2;
    }
}
