/*
 * Observable that emits Unit each time a view is attached to its window, or detached from it,
 * depending on the attached flag. Subscribing must happen on the main thread. The listener also
 * serves as the Disposable, and disposing it unregisters it from the view.
 */
package rxbinding.view

import android.view.View
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable
import rxbinding.internal.MainThreadChecker

@Suppress("DEPRECATION")
internal class ViewAttachObservable(private val view: View, private val attached: Boolean) : Observable<Unit>() {
    override fun subscribeActual(observer: Observer<in Unit>) {
        if (!MainThreadChecker.checkMainThread(observer)) {
            return
        }

        val listener = AttachListener(view, attached, observer)
        // onSubscribe runs before registration, so the observer holds the disposable before any
        // event can arrive.
        observer.onSubscribe(listener)
        view.addOnAttachStateChangeListener(listener)
    }

    private class AttachListener(
        private val view: View,
        private val attached: Boolean,
        private val observer: Observer<in Unit>
    ) : MainThreadDisposable(), View.OnAttachStateChangeListener {

        override fun onDispose() {
            view.removeOnAttachStateChangeListener(this)
        }

        override fun onViewAttachedToWindow(v: View) {
            if (attached && !isDisposed) {
                observer.onNext(Unit)
            }
        }

        override fun onViewDetachedFromWindow(v: View) {
            if (!attached && !isDisposed) {
                observer.onNext(Unit)
            }
        }
    }
}
