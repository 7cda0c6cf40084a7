/*
 * Retrofit calls that take a full request URL; Gson fills responses by field name and leaves
 * user_data_custom null when the JSON lacks it.
 */
package com.velrotor.reader.base.authenticate

import retrofit2.http.GET
import retrofit2.http.Url

interface AuthenticateApi {

    @GET
    suspend fun authenticate(@Url url: String): AuthenticateResponseKt

    @GET
    suspend fun validateUser(@Url url: String): ValidateUserResponse
}

data class AuthenticateResponseKt(val valid: Boolean, val user_data_custom: Map<String, String>?)

data class ValidateUserResponse(val valid: Boolean)
