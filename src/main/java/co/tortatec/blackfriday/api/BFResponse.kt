package co.tortatec.blackfriday.api

/**
 * Any answer of the API; the body of a call whose answer the caller does not read.
 */
open class BFResponse

/**
 * An answer of the form {"result": {…}}.
 */
open class BFObjectResponse<T> : BFResponse() {
    var result: T? = null
}

/**
 * An answer of the form {"results": […]}.
 */
open class BFArrayResponse<T> : BFResponse() {
    var results: Array<T>? = null
}
