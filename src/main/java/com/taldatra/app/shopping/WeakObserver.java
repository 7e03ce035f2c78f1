/*
 * An RxJava Observer that holds its target only through a weak reference and forwards each event,
 * together with that target, to a delegate action. Each callback looks the target up when the
 * event arrives; if it has been garbage-collected, or the matching action is null, the event is
 * dropped without error. A long-running subscription therefore does not keep its target reachable.
 */
package com.taldatra.app.shopping;

import java.lang.ref.WeakReference;

import rx.Observer;
import rx.functions.Action1;
import rx.functions.Action2;

public final class WeakObserver<TARGET, RESPONSE> implements Observer<RESPONSE> {
    private final WeakReference<TARGET> targetRef;
    private final Action2<TARGET, RESPONSE> onNextDelegateAction;
    private final Action2<TARGET, Throwable> onErrorDelegateAction;
    private final Action1<TARGET> onCompleteDelegateAction;

    /**
     * Leaves the completion action null, so onCompleted does nothing for observers built this way.
     */
    public WeakObserver(TARGET target,
                        Action2<TARGET, RESPONSE> onNextDelegateAction,
                        Action2<TARGET, Throwable> onErrorDelegateAction) {
        this.targetRef = new WeakReference<>(target);
        this.onNextDelegateAction = onNextDelegateAction;
        this.onErrorDelegateAction = onErrorDelegateAction;
        this.onCompleteDelegateAction = null;
    }

    public WeakObserver(TARGET target,
                        Action2<TARGET, RESPONSE> onNextDelegateAction,
                        Action2<TARGET, Throwable> onErrorDelegateAction,
                        Action1<TARGET> onCompleteDelegateAction) {
        this.targetRef = new WeakReference<>(target);
        this.onNextDelegateAction = onNextDelegateAction;
        this.onErrorDelegateAction = onErrorDelegateAction;
        this.onCompleteDelegateAction = onCompleteDelegateAction;
    }

    @Override
    public void onNext(RESPONSE response) {
        // Fetched once per event so the null check and the call use the same strong reference.
        TARGET target = targetRef.get();
        if (target != null && onNextDelegateAction != null) {
            onNextDelegateAction.call(target, response);
        }
    }

    @Override
    public void onError(Throwable t) {
        TARGET target = targetRef.get();
        if (target != null && onErrorDelegateAction != null) {
            onErrorDelegateAction.call(target, t);
        }
    }

    @Override
    public void onCompleted() {
        TARGET target = targetRef.get();
        if (target != null && onCompleteDelegateAction != null) {
            onCompleteDelegateAction.call(target);
        }
    }
}
