package rxbinding

import io.reactivex.Observable
import io.reactivex.Observer

/**
 * Observable that emits an initial value right after its listener has been subscribed.
 */
internal abstract class InitialValueObservable<T> : Observable<T>() {

    protected abstract fun subscribeListener(observer: Observer<in T>)
    protected abstract fun getInitialValue(): T

    override fun subscribeActual(observer: Observer<in T>) {
        // The listener is registered before the initial value is sent, so a change in between is
        // not lost.
        this.subscribeListener(observer)

        observer.onNext(this.getInitialValue())
    }
}
