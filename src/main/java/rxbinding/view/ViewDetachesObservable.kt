package rxbinding.view

import android.view.View
import io.reactivex.Observable

/**
 * Observable of detach events from view
 * */
fun View.detaches(): Observable<Unit> {
    // false selects detach events; true would emit on attach instead.
    return ViewAttachObservable(this, false)
}
