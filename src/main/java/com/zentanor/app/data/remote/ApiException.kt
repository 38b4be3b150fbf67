package com.zentanor.app.data.remote

/** 封装服务器返回的错误 */
class ApiException(message: String, val statusCode: Int = 0) : Exception(message)
