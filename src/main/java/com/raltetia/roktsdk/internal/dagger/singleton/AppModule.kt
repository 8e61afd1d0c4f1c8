/*
 * Supplies the SDK's root dependencies from a base URL and an app config passed in at
 * construction, and pulls in the binding and network modules. The OkHttpClient built here is
 * created once per component. It stamps every request with JSON and device headers before any
 * debug interceptor runs. NetworkModule then turns that client and the base URL into the API.
 */
package com.raltetia.roktsdk.internal.dagger.singleton

import android.content.Context
import android.os.Build

import com.google.gson.Gson
import com.raltetia.roktsdk.internal.util.DebugUtils
import com.raltetia.roktsdk.internal.util.Logger
import com.raltetia.roktsdk.internal.util.Utils

import dagger.Module
import dagger.Provides

import java.io.IOException
import java.util.concurrent.TimeUnit

import javax.inject.Named
import javax.inject.Singleton

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Dagger Module
 */
@Module(includes = [BindingModule::class, NetworkModule::class])
class AppModule(private val baseUrl: String, private val appConfig: RoktAppConfig) {

    @Provides
    fun context(): Context {
        return appConfig.application
    }

    @Provides
    @Named("BaseUrl")
    fun provideBaseUrl(): String {
        return baseUrl
    }

    @Provides
    fun provideRoktAppConfig(): RoktAppConfig {
        return appConfig
    }

    @Singleton
    @Provides
    fun provideNetworkClient(debugUtils: DebugUtils, logger: Logger): OkHttpClient {
        val builder = OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .cache(null)
                .addInterceptor(getRequestHeaderInterceptor(logger))

        // Debug interceptors are added after the header interceptor, so each one sees the request
        // with the headers already set.
        for (networkInterceptor in debugUtils.getNetworkInterceptors())
            builder.addInterceptor(networkInterceptor)

        return builder.build()
    }


    /**
     * Rebuilds each outgoing request with fixed JSON and SDK headers, plus values read from the
     * device and config at call time, then passes it down the chain.
     */
    private fun getRequestHeaderInterceptor(logger: Logger): Interceptor {
        return object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                logger.log("NETWORK", "LAUNCHING REQUEST")

                val request = chain.request()
                        .newBuilder()
                        .apply {
                            addHeader("Accept", "application/json")
                            addHeader("Content-Type", "application/json")
                            addHeader("rokt-sdk-version", "3.9.1")
                            addHeader("rokt-os-type", "Android")
                            addHeader("rokt-os-version", Build.VERSION.RELEASE)
                            // A null device name is sent as N/A.
                            addHeader("rokt-device-model", Utils.getDeviceName() ?: "N/A")
                            addHeader("rokt-package-name", appConfig.clientPackageName)
                            addHeader("rokt-package-version", appConfig.appVersion)
                            addHeader("rokt-tag-id", appConfig.roktTagId)
                            // API 24 and up read the first entry of the locale list; older
                            // versions read the single locale field.
                            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                appConfig.application.resources.configuration.locales[0]
                            } else {
                                appConfig.application.resources.configuration.locale
                            }
                            addHeader("rokt-ui-locale", locale.toString())
                        }.build()
                return chain.proceed(request)
            }
        }
    }


    @Provides
    @Named("DebugBuild")
    @Singleton
    fun provideDebugBuildStatus(): Boolean {
        return false
    }

    /**
     * Not scoped, so every injection calls this method and gets 9000.
     */
    @Provides
    @Named("RequestTimeoutMillis")
    fun provideRequestTimeoutMillis(): Long {
        return 9000L
    }

    companion object {
        /**
         * Created once with the class and shared by every caller.
         */
        val gson: Gson = Gson()
    }
}
