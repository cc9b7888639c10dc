/*
 * Lets Nimbus JOSE fetch a URL through a shared Ktor HttpClient by blocking on the suspending GET
 * and returning the body text and content type as a Resource.
 */
package com.jetbrains.app.daemon.auth.oauth.impl

import com.nimbusds.jose.util.Resource
import com.nimbusds.jose.util.ResourceRetriever
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.net.URL

internal class KtorClientResourceRetriever(private val httpClient: HttpClient) : ResourceRetriever {
    override fun retrieveResource(url: URL): Resource {
        try {
            // runBlocking links the synchronous ResourceRetriever contract to Ktor's suspending
            // calls and holds the calling thread until the body is read.
            return runBlocking {
                val response = httpClient.get(url)
                val body = response.bodyAsText()
                val contentType = response.contentType()
                Resource(body, contentType?.contentType)
            }
        } catch (t: Throwable) {
            // Every failure is rethrown as IOException, which is what the interface declares.
            throw IOException(t)
        }
    }
}
