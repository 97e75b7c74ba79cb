package listeners

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

/**
 * Logs a failed task at the given priority, such as Log.DEBUG.
 */
class TaskFailureListener(private val priority: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.println(priority, "TaskFailureListener", e.toString())
    }
}
