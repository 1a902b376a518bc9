/*
 * Calls the app's own Retrofit client, as built by buildApiClient, against the stub server and
 * checks the login replies the server derives from its seed data. The login helper sends the
 * password as a lowercase SHA-1 and waits on the main looper until the asynchronous reply arrives.
 */
package com.obvaria.sbt_integration

import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.hashString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiClientTest : AppTest() {

    private fun login(user: String, password: String): Response<Login> {
        var reply: Response<Login>? = null
        // Hashes the password the way the server stores it, as lowercase SHA-1 hex, and passes the
        // build's idSchool.
        buildApiClient(RuntimeEnvironment.getApplication())!!
            .postLogin(user, hashString("SHA-1", password).toLowerCase(), "not_valid", "android", BuildConfig.idSchool)
            .enqueue(object : Callback<Login> {
                override fun onResponse(call: Call<Login>, response: Response<Login>) { reply = response }
                // Rethrows a transport failure instead of leaving reply null until the wait times
                // out.
                override fun onFailure(call: Call<Login>, t: Throwable) = throw t
            })
        // enqueue answers asynchronously, so the main looper is idled until the callback has
        // stored the reply.
        waitFor("the login reply") { reply != null }
        return reply!!
    }

    @Test
    fun loginIsAnsweredFromTheServersData() {
        val login = login("parent@oakfield.example", "1234").body()!!
        assertEquals("Laura", login.name)
        assertEquals("user", login.permission)
        assertEquals("Oakfield School", login.schools[0].school)
    }

    @Test
    fun wrongPasswordOrUnvalidatedAccountIsRefused() {
        assertEquals(401, login("parent@oakfield.example", "4321").code())
        // The server answers an unknown user with the same 401 as a wrong password.
        assertEquals(401, login("nobody@oakfield.example", "1234").code())
        assertEquals(411, login("pending@oakfield.example", "1234").code())
    }
}
