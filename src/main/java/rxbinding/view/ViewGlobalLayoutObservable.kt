/*
 * Observable that emits Unit on every global layout pass of the view's tree. Its listener is both
 * the ViewTreeObserver callback and the Disposable handed to the observer, and subscribing must
 * happen on the main thread.
 */
package rxbinding.view

import android.view.View
import android.view.ViewTreeObserver
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable
import rxbinding.internal.MainThreadChecker

internal class ViewGlobalLayoutObservable(private val view: View) : Observable<Unit>() {
    override fun subscribeActual(observer: Observer<in Unit>) {
        if (!MainThreadChecker.checkMainThread(observer)) {
            return
        }

        val listener = GlobalLayoutListener(view, observer)
        observer.onSubscribe(listener)
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private class GlobalLayoutListener(
            private val view: View,
            private val observer: Observer<in Unit>
    ) : MainThreadDisposable(), ViewTreeObserver.OnGlobalLayoutListener {

        override fun onDispose() {
            // Removes the listener from the view's current ViewTreeObserver; onGlobalLayout also
            // checks isDisposed, so a callback arriving after disposal emits nothing.
            view.viewTreeObserver.removeGlobalOnLayoutListener(this)
        }

        override fun onGlobalLayout() {
            if (!isDisposed) {
                observer.onNext(Unit)
            }
        }
    }
}
