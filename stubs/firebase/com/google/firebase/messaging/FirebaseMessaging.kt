// Stand-in for Firebase Messaging (Google Play services and Google's push server can't be had
// here): issues a push token for this install and keeps the topics it is asked to subscribe to.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations

class FirebaseMessaging private constructor() {
    val topics: MutableSet<String> = LinkedHashSet()

    /** The push token of this install, made from its installation id. */
    val token: Task<String>
        get() = Tasks.forResult("push-" + FirebaseInstallations.getInstance().id.result)

    fun subscribeToTopic(topic: String): Task<Void?> {
        synchronized(topics) { topics.add(topic) }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
