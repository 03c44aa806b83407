package rxbinding.view

import android.view.View
import io.reactivex.Observable

/**
 * Observable of global layouts from view
 * */
fun View.globalLayouts(): Observable<Unit> {
    // Emits on every global layout until disposed; subscribe on the main thread.
    return ViewGlobalLayoutObservable(this)
}
