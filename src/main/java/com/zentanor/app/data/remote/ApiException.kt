package com.zentanor.app.data.remote

/** A failed request or a server error; statusCode is the HTTP status, or 0 when there was none. */
class ApiException(message: String, val statusCode: Int = 0) : Exception(message)
