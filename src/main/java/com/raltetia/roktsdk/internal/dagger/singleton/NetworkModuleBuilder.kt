/*
 * Builds the Retrofit implementation of RoktAPI. Requests go through the given client to the base
 * URL, bodies are converted with Gson, and calls can be returned as RxJava 2 types.
 */
package com.raltetia.roktsdk.internal.dagger.singleton

import com.raltetia.roktsdk.internal.api.RoktAPI

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal object NetworkModuleBuilder {

    fun createRoktApi(okHttpClient: OkHttpClient, baseUrl: String): RoktAPI {
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RoktAPI::class.java)
    }
}
