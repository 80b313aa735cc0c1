// Stand-in for Firebase instance ids (push), which no registry here serves. There is no push
// service here: the listener gets a token only once one has been set.
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    var token: String? = null

    fun getInstanceId() = InstanceIdTask(token?.let { InstanceIdResult(it) })

    companion object {
        private val instance = FirebaseInstanceId()

        fun getInstance() = instance
    }
}

class InstanceIdResult(val token: String)

class InstanceIdTask(private val result: InstanceIdResult?) {
    fun addOnSuccessListener(listener: (InstanceIdResult) -> Unit): InstanceIdTask {
        result?.let(listener)
        return this
    }
}
