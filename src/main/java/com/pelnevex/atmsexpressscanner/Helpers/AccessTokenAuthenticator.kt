/*
 * Renews an expired access token when OkHttp gets an authentication challenge, then retries the
 * request with the new token. authenticate refreshes under the instance lock and reuses a token
 * that another thread has already stored. Otherwise it fetches one through ScannerApi.getJwt with
 * the stored organization credentials. It returns null when the request had no Authorization
 * header, was retried too often or the refresh failed.
 */
package com.pelnevex.atmsexpressscanner.Helpers

import com.pelnevex.atmsexpressscanner.Api.ScannerApi

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import org.json.JSONObject

class AccessTokenAuthenticator(val preferences: PreferenceHelper) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Read before taking the lock: if it differs from the value read inside, another thread
        // refreshed the token while this one waited, and that token is reused without a second
        // refresh.
        val accessToken = preferences.accessToken

        synchronized(this) {
            val currentToken = preferences.accessToken
            if (response.request.header("Authorization") != null) {
                if (responseCount(response) > 2) {
                    // abort this request and stop retrying
                    return null
                }

                if (currentToken != accessToken) {
                    return response.request.newBuilder()
                        .removeHeader("Authorization")
                        .addHeader("Authorization", "Bearer $currentToken")
                        .build()
                }

                try {
                    val refreshResponse = ScannerApi.getJwt(
                        preferences.organizationApiUrl,
                        preferences.organizationUsername,
                        preferences.organizationPassword
                    )

                    if (refreshResponse.isSuccessful) {
                        val infoResponse = refreshResponse.body?.string() ?: "{}"
                        val jsonObject = JSONObject(infoResponse)
                        val newAccessToken = jsonObject["access_token"].toString()

                        preferences.accessToken = newAccessToken

                        return response.request.newBuilder()
                            .removeHeader("Authorization")
                            .addHeader("Authorization", "Bearer $newAccessToken")
                            .build()
                    }
                } catch (exception: Exception) {
                    print(exception.message)
                }
            }

            // abort this request and stop retrying
            return null
        }
    }

    /**
     * Counts this response and each earlier one in its retry chain: a first challenge gives 1,
     * after one retry 2, and after two retries 3, which authenticate rejects.
     */
    private fun responseCount(response: Response?): Int {
        var r = response
        var result = 1

        while (r?.priorResponse != null) {
            r = r.priorResponse
            result++
        }
        return result
    }
}
